/*
 * Plain stand-in of the engine: the structured view of an XML document read from a stream (DOM
 * underneath); its root must have the given name.
 */
package emds.mapping.data;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.messagestore.DOMStructuredNode;

import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class XMLDocument implements StructuredValue
{
  private final String name;
  private final Element root;

  public XMLDocument(String name, QName rootName, InputStream in) throws EpiBaseException
  {
    this.name = name;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(in).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new ConfigurationException("cannot read the XML document " + name, e);
    }
    StructuredNode node = new DOMStructuredNode(root);
    if (!node.getName().equals(rootName))
      throw new ConfigurationException("the root of " + name + " is " + node.getName() + ", not " + rootName);
  }

  public StructuredNode getRoot()
  {
    return new DOMStructuredNode(root);
  }

  public String getRepresentationName()
  {
    return "StructuredValue.XMLDocument " + name;
  }

  public void close()
  {
  }
}
