/*
 * Plain stand-in of the engine: reads a message type, an XSD document, from an XMLStreamReader
 * into a RootElementDef. The XSD convention of this stand-in (test and scenario XSDs follow it):
 *
 *   <xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:orders"
 *              elementFormDefault="qualified">
 *     <xs:element name="orders">                          the FIRST global xs:element is the root
 *       <xs:annotation>
 *         <xs:documentation>text</xs:documentation>
 *         <xs:appinfo><isCSVType>true</isCSVType><defaultFormat>XDT</defaultFormat></xs:appinfo>
 *       </xs:annotation>                                  each child of xs:appinfo is one app-info
 *       <xs:complexType><xs:sequence>                     entry: key = its local name, value = its
 *         <xs:element name="line" maxOccurs="unbounded">  text (fixedlen, match, formatType, ...)
 *           <xs:complexType><xs:sequence>
 *             <xs:element name="id" type="xs:int"/>
 *             <xs:element name="name" minOccurs="0" default="n/a">
 *               <xs:simpleType><xs:restriction base="xs:string">
 *                 <xs:maxLength value="10"/>
 *               </xs:restriction></xs:simpleType>
 *             </xs:element>
 *           </xs:sequence></xs:complexType>
 *         </xs:element>
 *       </xs:sequence></xs:complexType>
 *     </xs:element>
 *   </xs:schema>
 *
 * - Children come from the xs:complexType of an element (inline, or type="NAME" of a named
 *   xs:complexType of the same file); xs:sequence, xs:choice and xs:all are read in order and
 *   flattened into the child list; ref="NAME" takes a global xs:element of the file (minOccurs and
 *   maxOccurs from the referring element). Attributes, xs:group, xs:complexContent and
 *   xs:simpleContent are not read.
 * - minOccurs (default 1) and maxOccurs (default "1", or "unbounded") give the cardinality.
 * - The value type comes from type="xs:NAME" or from the base of an xs:restriction of an inline or
 *   named xs:simpleType (a named base is followed to its built-in base, its facets coming first);
 *   SimpleTypes.forName maps the XSD name; none gives string. Each facet of the xs:restriction
 *   (length, minLength, maxLength, totalDigits, fractionDigits, pattern, enumeration ...) becomes a
 *   Restriction of its tag name and value attribute. default="..." is the default value, cast to
 *   the value type.
 * - The xs:annotation of an xs:element gives its documentation and app-info; the xs:schema's
 *   targetNamespace and elementFormDefault="qualified" give the names' namespace. A message of the
 *   type has the target namespace as default namespace when qualified, else under the prefix that
 *   the xs:schema binds to it (xmlns:p="..."), or "tns".
 * The flag of the constructor is the engine's; this stand-in keeps no use for it.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleTypes;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stax.StAXSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MappingTypeDecoder extends AbstractDecoder
{
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private final XMLStreamReader reader;
  private Element schema;
  private Element rootDecl;

  public MappingTypeDecoder(XMLStreamReader reader, boolean flag)
  {
    this.reader = reader;
  }

  /**
   * The whole content tree of the type.
   */
  @Override
  public RootElementDef decode() throws EpiBaseException
  {
    RootElementDef root = decodeRoot();
    if (rootDecl == null)
      throw new ConfigurationException("the message type has no global element");
    readType(root, rootDecl);
    return root;
  }

  /**
   * The root alone: its name, namespace and annotation, without content; without a global element
   * the root has no name.
   */
  public RootElementDef decodeRoot() throws EpiBaseException
  {
    try
    {
      DOMResult result = new DOMResult();
      TransformerFactory.newInstance().newTransformer().transform(new StAXSource(reader), result);
      schema = ((Document) result.getNode()).getDocumentElement();
    }
    catch (TransformerException | IllegalArgumentException e)
    {
      throw new ConfigurationException("cannot read the message type: " + e.getMessage(), e);
    }
    if (!isXs(schema, "schema"))
      throw new ConfigurationException("the message type is no xs:schema");
    RootElementDef root = new RootElementDef(schema.getAttribute("targetNamespace"), true, false);
    root.setElementFormQualified("qualified".equals(schema.getAttribute("elementFormDefault")));
    String prefix = root.getTargetNamespace().isEmpty() ? null : schema.lookupPrefix(root.getTargetNamespace());
    if (!root.isElementFormQualified() && prefix != null)
    {
      root.setNamespaceContext(new BasicNamespaceContext());
      root.getNamespaceContext().addNamespace(prefix, root.getTargetNamespace());
    }
    rootDecl = child(schema, "element");
    if (rootDecl != null)
    {
      root.init(rootDecl.getAttribute("name"), attribute(rootDecl, "id"));
      readAnnotation(root, rootDecl);
    }
    return root;
  }

  private static boolean isXs(Node node, String localName)
  {
    return node instanceof Element && XS.equals(node.getNamespaceURI())
        && localName.equals(node.getLocalName());
  }

  private static Element child(Element parent, String localName)
  {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, localName))
        return (Element) n;
    }
    return null;
  }

  private static String attribute(Element element, String name)
  {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  private static String localPart(String qualifiedName)
  {
    return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
  }

  /**
   * True when the prefix of the type name is bound to the XML schema namespace.
   */
  private static boolean isBuiltIn(Element context, String typeName)
  {
    int colon = typeName.indexOf(':');
    return colon > 0 && XS.equals(context.lookupNamespaceURI(typeName.substring(0, colon)));
  }

  /**
   * The global declaration (element, complexType or simpleType) with the name, null when there is
   * none.
   */
  private Element global(String kind, String qualifiedName)
  {
    String name = localPart(qualifiedName);
    for (Node n = schema.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, kind) && name.equals(((Element) n).getAttribute("name")))
        return (Element) n;
    }
    return null;
  }

  private static Element need(Element declaration, String name) throws ConfigurationException
  {
    if (declaration == null)
      throw new ConfigurationException("the message type has no declaration " + name);
    return declaration;
  }

  private static void readAnnotation(XMLElementDef def, Element decl)
  {
    Element annotation = child(decl, "annotation");
    if (annotation == null)
      return;
    for (Node n = annotation.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "documentation"))
        def.setDocumentation(n.getTextContent().trim());
      else if (isXs(n, "appinfo"))
      {
        for (Node entry = n.getFirstChild(); entry != null; entry = entry.getNextSibling())
        {
          if (entry instanceof Element)
            def.setOrchestraAppInfo(entry.getLocalName(), entry.getTextContent());
        }
      }
    }
  }

  /**
   * Reads the type of an element declaration: its simple content or its children, and its
   * default value.
   */
  private void readType(XMLElementDef def, Element decl) throws ConfigurationException
  {
    String type = attribute(decl, "type");
    if (type != null && isBuiltIn(decl, type))
      def.setValueType(SimpleTypes.forName(localPart(type)));
    else if (type != null && global("complexType", type) != null)
      readChildren(def, global("complexType", type));
    else if (type != null)
      readSimpleType(def, need(global("simpleType", type), type));
    else if (child(decl, "complexType") != null)
      readChildren(def, child(decl, "complexType"));
    else if (child(decl, "simpleType") != null)
      readSimpleType(def, child(decl, "simpleType"));
    String defaultValue = attribute(decl, "default");
    if (defaultValue != null)
      def.setDefaultValue(def.getValueType().cast(defaultValue));
  }

  private void readSimpleType(XMLElementDef def, Element simpleType) throws ConfigurationException
  {
    Element restriction = child(simpleType, "restriction");
    if (restriction == null)
      return;
    String base = attribute(restriction, "base");
    if (base != null && isBuiltIn(restriction, base))
      def.setValueType(SimpleTypes.forName(localPart(base)));
    else if (base != null)
      readSimpleType(def, need(global("simpleType", base), base));
    else if (child(restriction, "simpleType") != null)
      readSimpleType(def, child(restriction, "simpleType"));
    for (Node n = restriction.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && !isXs(n, "annotation") && !isXs(n, "simpleType"))
        def.addRestriction(Restriction.create(n.getLocalName(), ((Element) n).getAttribute("value")));
    }
  }

  /**
   * Adds the element declarations of the model groups below the node, in document order.
   */
  private void readChildren(XMLElementDef parent, Element node) throws ConfigurationException
  {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "sequence") || isXs(n, "choice") || isXs(n, "all"))
        readChildren(parent, (Element) n);
      else if (isXs(n, "element"))
      {
        Element decl = (Element) n;
        String ref = attribute(decl, "ref");
        Element target = ref == null ? decl : need(global("element", ref), ref);
        String minOccurs = attribute(decl, "minOccurs");
        String maxOccurs = attribute(decl, "maxOccurs");
        XMLElementDef child = new XMLElementDef(parent, parent.getChildDefCount(), true);
        child.init(target.getAttribute("name"), attribute(target, "id"),
            minOccurs == null ? 1 : Integer.parseInt(minOccurs.trim()), maxOccurs == null ? "1" : maxOccurs.trim());
        readAnnotation(child, target);
        readType(child, target);
      }
    }
  }
}
