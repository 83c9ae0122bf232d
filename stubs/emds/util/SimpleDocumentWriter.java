/*
 * Plain stand-in of the engine: a message builder that writes the message as an XML document to a
 * stream instead of keeping it. writeHeader writes the XML declaration, writeRoot the root element
 * (named by setMessageType); createElement/closeElement and addSimpleElement write the elements
 * below it, and close ends the elements still open and the document. The stream is not closed.
 * It keeps no message: getMessage gives null.
 */
package emds.util;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SimpleDocumentWriter implements MessageConstructor
{
  private final XMLStreamWriter writer;
  private QName messageType;
  private BasicNamespaceContext namespaces = new BasicNamespaceContext();
  /**
   * The default namespace in force in each open element.
   */
  private final Deque<String> open = new ArrayDeque<String>();

  public SimpleDocumentWriter(OutputStream out, String encoding) throws EpiBaseException
  {
    try
    {
      writer = OrchestraFactoryLoader.newXMLOutputFactory().createXMLStreamWriter(out, encoding);
    }
    catch (XMLStreamException e)
    {
      throw new TechnicalException(e, false);
    }
  }

  public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier,
      QName messageType, Map<String, String> properties, QualityOfService qualityOfService, Date dueDate)
  {
    if (messageType != null)
      this.messageType = messageType;
  }

  public String getBuilderName()
  {
    return getClass().getName();
  }

  public void setMessageType(QName messageType)
  {
    this.messageType = messageType;
  }

  public void setNamespaceContext(BasicNamespaceContext namespaces)
  {
    this.namespaces = namespaces;
  }

  private static TechnicalException failed(XMLStreamException e)
  {
    return new TechnicalException(e, true);
  }

  public void writeHeader(String encoding, String version) throws EpiBaseException
  {
    try
    {
      writer.writeStartDocument(encoding, version);
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  public void writeRoot() throws EpiBaseException
  {
    try
    {
      start(messageType);
      for (Map.Entry<String, String> entry : namespaces.getNamespaces().entrySet())
      {
        if (!entry.getKey().isEmpty())
          writer.writeNamespace(entry.getKey(), entry.getValue());
      }
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  /**
   * Starts an element: prefixed when the namespace context has a prefix for its namespace, else
   * in the default namespace, declared where it changes.
   */
  private void start(QName name) throws XMLStreamException
  {
    String ns = name.getNamespaceURI();
    String inherited = open.isEmpty() ? "" : open.peek();
    String prefix = ns.isEmpty() ? null : namespaces.getRealPrefix(ns);
    if (prefix != null && !prefix.isEmpty())
    {
      writer.writeStartElement(prefix, name.getLocalPart(), ns);
      open.push(inherited);
      return;
    }
    writer.writeStartElement("", name.getLocalPart(), ns);
    if (!ns.equals(inherited))
      writer.writeDefaultNamespace(ns);
    open.push(ns);
  }

  private static String text(Object value)
  {
    if (value instanceof BigDecimal)
      return ((BigDecimal) value).toPlainString();
    if (value instanceof XMLGregorianCalendar)
      return ((XMLGregorianCalendar) value).toXMLFormat();
    return String.valueOf(value);
  }

  public void createElement(QName name, String value) throws EpiBaseException
  {
    try
    {
      start(name);
      if (value != null)
        writer.writeCharacters(value);
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  public void closeElement() throws EpiBaseException
  {
    try
    {
      writer.writeEndElement();
      open.pop();
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  public void addContent(Object value) throws EpiBaseException
  {
    try
    {
      if (value != null)
        writer.writeCharacters(text(value));
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  public void addSimpleElement(QName name, Object value) throws EpiBaseException
  {
    createElement(name, null);
    addContent(value);
    closeElement();
  }

  public void setAttribute(String name, Object value) throws EpiBaseException
  {
    try
    {
      writer.writeAttribute(name, text(value));
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  public void setAttribute(QName name, Object value) throws EpiBaseException
  {
    try
    {
      writer.writeAttribute(name.getNamespaceURI(), name.getLocalPart(), text(value));
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }

  public Message getMessage()
  {
    return null;
  }

  public void close() throws EpiBaseException
  {
    try
    {
      while (!open.isEmpty())
        closeElement();
      writer.writeEndDocument();
      writer.flush();
    }
    catch (XMLStreamException e)
    {
      throw failed(e);
    }
  }
}
