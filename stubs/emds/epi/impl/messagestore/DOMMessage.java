/*
 * Plain stand-in of the engine: a message whose content is one DOM tree; the DOMRepresentation
 * and the StructuredValue that getContent gives are views of that tree.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Document;

public class DOMMessage implements Message
{
  private final String messageID;
  private final Document document;
  private final Map<String, String> properties;

  public DOMMessage(Document document, Map<String, String> properties)
  {
    this.messageID = UUID.randomUUID().toString();
    this.document = document;
    this.properties = properties == null ? new HashMap<String, String>() : properties;
  }

  public String getMessageID()
  {
    return messageID;
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }

  public <T> T getContent(Class<T> representation) throws EpiBaseException
  {
    if (representation == DOMRepresentation.class)
    {
      return representation.cast(new DOMRepresentation()
      {
        public Document getDocument()
        {
          return document;
        }

        public void close()
        {
        }
      });
    }
    if (representation == StructuredValue.class)
    {
      return representation.cast(new StructuredValue()
      {
        public StructuredNode getRoot()
        {
          return new DOMStructuredNode(document.getDocumentElement());
        }

        public String getRepresentationName()
        {
          return "StructuredValue.DOM";
        }

        public void close()
        {
        }
      });
    }
    throw new ConfigurationException("unknown content representation " + representation.getName());
  }
}
