/*
 * Plain stand-in of the engine: writes a DOM element with its attributes, text and descendants as
 * XML text. Each namespace is declared on the first element that needs it. With the default
 * namespace used, elements of the given default namespace are written without a prefix, under an
 * xmlns="..."; other elements keep their own prefix.
 */
package emds.epi.impl.util;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DomSerializer
{
  private boolean useDefaultNamespace;

  public void setUseDefaultNamespace(boolean useDefaultNamespace)
  {
    this.useDefaultNamespace = useDefaultNamespace;
  }

  /**
   * Writes the element, preceded by one tab for each level; its content is written as it is.
   */
  public void writeFragment(Writer out, Element element, String defaultNamespace, int level) throws IOException
  {
    for (int i = 0; i < level; i++)
      out.write('\t');
    Map<String, String> scope = new HashMap<String, String>();
    scope.put("", "");
    writeElement(out, element, useDefaultNamespace ? defaultNamespace : null, scope);
  }

  private void writeElement(Writer out, Element element, String defaultNamespace, Map<String, String> inScope)
      throws IOException
  {
    Map<String, String> scope = new HashMap<String, String>(inScope);
    StringBuilder declarations = new StringBuilder();
    String namespace = element.getNamespaceURI() == null ? "" : element.getNamespaceURI();
    String name = element.getNodeName();
    if (namespace.equals(defaultNamespace) || element.getPrefix() == null)
    {
      name = localName(element);
      declare("", namespace, scope, declarations);
    }
    else
      declare(element.getPrefix(), namespace, scope, declarations);
    out.write('<');
    out.write(name);
    StringBuilder attributes = new StringBuilder();
    NamedNodeMap map = element.getAttributes();
    for (int i = 0; i < map.getLength(); i++)
    {
      Attr attr = (Attr) map.item(i);
      if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
        continue;
      if (attr.getPrefix() != null)
        declare(attr.getPrefix(), attr.getNamespaceURI(), scope, declarations);
      attributes.append(' ').append(attr.getName()).append("=\"").append(escape(attr.getValue(), true)).append('"');
    }
    out.write(declarations.toString());
    out.write(attributes.toString());
    if (element.getFirstChild() == null)
    {
      out.write("/>");
      return;
    }
    out.write('>');
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child instanceof Element)
        writeElement(out, (Element) child, defaultNamespace, scope);
      else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        out.write(escape(child.getNodeValue(), false));
    }
    out.write("</");
    out.write(name);
    out.write('>');
  }

  private static String localName(Node node)
  {
    return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
  }

  /**
   * Declares the prefix ("" for the default namespace) of the namespace unless it is bound so in
   * scope already.
   */
  private static void declare(String prefix, String namespace, Map<String, String> scope, StringBuilder declarations)
  {
    if (namespace.equals(scope.get(prefix)) || "xml".equals(prefix))
      return;
    scope.put(prefix, namespace);
    declarations.append(prefix.isEmpty() ? " xmlns" : " xmlns:" + prefix).append("=\"").append(escape(namespace, true)).append('"');
  }

  private static String escape(String text, boolean attribute)
  {
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '&')
        escaped.append("&amp;");
      else if (c == '<')
        escaped.append("&lt;");
      else if (c == '>')
        escaped.append("&gt;");
      else if (attribute && c == '"')
        escaped.append("&quot;");
      else
        escaped.append(c);
    }
    return escaped.toString();
  }
}
