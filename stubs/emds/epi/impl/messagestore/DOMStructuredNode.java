/*
 * Plain stand-in of the engine: a StructuredNode over an element of a message's DOM tree.
 */
package emds.epi.impl.messagestore;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DOMStructuredNode implements StructuredNode
{
  private final Element element;

  public DOMStructuredNode(Element element)
  {
    this.element = element;
  }

  public Element getElement()
  {
    return element;
  }

  static QName nameOf(Node node)
  {
    String ns = node.getNamespaceURI();
    String local = node.getLocalName() == null ? node.getNodeName() : node.getLocalName();
    return new QName(ns == null ? XMLConstants.NULL_NS_URI : ns, local);
  }

  public StructuredNode getParent()
  {
    Node parent = element.getParentNode();
    return parent instanceof Element ? new DOMStructuredNode((Element) parent) : null;
  }

  public QName getName()
  {
    return nameOf(element);
  }

  public boolean hasChildren()
  {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element)
        return true;
    }
    return false;
  }

  private NodeIterator elements(Node first, QName name)
  {
    List<StructuredNode> nodes = new ArrayList<StructuredNode>();
    for (Node n = first; n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && (name == null || name.equals(nameOf(n))))
        nodes.add(new DOMStructuredNode((Element) n));
    }
    final Iterator<StructuredNode> it = nodes.iterator();
    return new NodeIterator()
    {
      public boolean hasNext()
      {
        return it.hasNext();
      }

      public StructuredNode next()
      {
        return it.next();
      }

      public void close()
      {
      }
    };
  }

  public NodeIterator getChildren()
  {
    return elements(element.getFirstChild(), null);
  }

  public NodeIterator selectChildren(QName name)
  {
    return elements(element.getFirstChild(), name);
  }

  public NodeIterator selectNextSiblings(QName name)
  {
    return elements(element.getNextSibling(), name);
  }

  /**
   * Empty text is an absent value for every type but string.
   */
  private static <T> T valueOf(String text, SimpleType<T> valueType, T defaultValue)
  {
    if (text.isEmpty() && valueType != SimpleTypes.STRING)
      return defaultValue;
    return valueType.cast(text);
  }

  public <T> T getNodeValue(SimpleType<T> valueType, T defaultValue)
  {
    return valueOf(element.getTextContent(), valueType, defaultValue);
  }

  public <T> T getChildValue(QName name, SimpleType<T> valueType, T defaultValue)
  {
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && name.equals(nameOf(n)))
        return valueOf(n.getTextContent(), valueType, defaultValue);
    }
    return defaultValue;
  }

  public Collection<QName> getAttributeNames()
  {
    List<QName> names = new ArrayList<QName>();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
    {
      Attr attr = (Attr) attributes.item(i);
      if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
        names.add(nameOf(attr));
    }
    return names;
  }

  public <T> T getAttrValue(QName name, SimpleType<T> valueType, T defaultValue)
  {
    String ns = name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
    Attr attr = element.getAttributeNodeNS(ns, name.getLocalPart());
    return attr == null ? defaultValue : valueOf(attr.getValue(), valueType, defaultValue);
  }
}
