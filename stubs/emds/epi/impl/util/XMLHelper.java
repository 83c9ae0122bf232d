/*
 * Plain stand-in of the engine: DOM and XML-name helpers.
 */
package emds.epi.impl.util;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class XMLHelper
{
  private XMLHelper()
  {
  }

  /**
   * The text as an XML 1.1 name without a prefix: each character that the name cannot hold
   * (':' included) becomes '_', and a name that cannot start with its first character gets a
   * leading '_'; e.g. "1st name" gives "_1st_name", "" gives "_".
   */
  public static String makeXML11Name(String text)
  {
    StringBuilder name = new StringBuilder(text.length() + 1);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      name.append(c != ':' && isXML11NameChar(c) ? c : '_');
    }
    if (name.length() == 0 || !isXML11NameStartChar(name.charAt(0)))
      name.insert(0, '_');
    return name.toString();
  }

  /**
   * XML 1.1's NameStartChar; a surrogate stands for a character of #x10000-#xEFFFF.
   */
  private static boolean isXML11NameStartChar(char c)
  {
    return c == ':' || c == '_' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= 0xC0 && c <= 0xD6)
        || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) || (c >= 0x370 && c <= 0x37D)
        || (c >= 0x37F && c <= 0x1FFF) || c == 0x200C || c == 0x200D || (c >= 0x2070 && c <= 0x218F)
        || (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xDFFF) || (c >= 0xF900 && c <= 0xFDCF)
        || (c >= 0xFDF0 && c <= 0xFFFD);
  }

  private static boolean isXML11NameChar(char c)
  {
    return isXML11NameStartChar(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7
        || (c >= 0x300 && c <= 0x36F) || c == 0x203F || c == 0x2040;
  }

  private static String localName(Node node)
  {
    return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
  }

  private static Element nextElement(Node node, String name)
  {
    for (; node != null; node = node.getNextSibling())
    {
      if (node instanceof Element && ("*".equals(name) || name.equals(localName(node))))
        return (Element) node;
    }
    return null;
  }

  /**
   * The first child element with the local name, "*" for any; null when there is none.
   */
  public static Element getFirstChildElement(Element parent, String name)
  {
    return nextElement(parent.getFirstChild(), name);
  }

  /**
   * The next sibling element with the local name, "*" for any; null when there is none.
   */
  public static Element getNextSiblingElement(Element element, String name)
  {
    return nextElement(element.getNextSibling(), name);
  }

  /**
   * True when the element has the name's local name and namespace (no namespace: null or "").
   */
  public static boolean isEqualToQName(QName name, Element element)
  {
    String namespace = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
    return name.getLocalPart().equals(localName(element)) && name.getNamespaceURI().equals(namespace);
  }

  /**
   * True when the element has a child element.
   */
  public static boolean isComplexElement(Element element)
  {
    return getFirstChildElement(element, "*") != null;
  }

  /**
   * The text of the element and all its descendants.
   */
  public static String getTextContent(Element element)
  {
    return element.getTextContent();
  }

  /**
   * A namespace-aware document builder, validating when asked.
   */
  public static DocumentBuilder getDocumentBuilder(boolean validating) throws ParserConfigurationException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setValidating(validating);
    return factory.newDocumentBuilder();
  }

  /**
   * True when XML 1.0 allows the character in a document: tab, newline, carriage return, and from
   * 0x20 up to 0xFFFD (a surrogate is half of a character above 0xFFFF, which XML allows).
   */
  public static boolean isValidXMLChar(char c)
  {
    return c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xFFFD);
  }
}
