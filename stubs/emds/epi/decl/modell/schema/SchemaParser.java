/*
 * Plain stand-in of the engine: reads an XML schema of a scenario (its XSD file, through the JDK's
 * DOM) into a ParsedSchema: the global xs:element, xs:complexType, xs:simpleType, xs:group,
 * xs:attribute and xs:attributeGroup declarations, with their model groups (xs:sequence,
 * xs:choice, xs:all, nested, xs:group ref), element declarations and references, attributes,
 * xs:complexContent and xs:simpleContent derivations, simple type restrictions with their facets,
 * and the xs:annotation of each xs:element (documentation, and each child of xs:appinfo as one
 * app-info entry, as in MappingTypeDecoder). Names in type, ref and base attributes are resolved
 * through the namespace prefixes in scope. xs:import and xs:include are not followed here; the
 * schema resolver finds the schema of another namespace.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.XMLSchema;
import emds.mapping.type.Restriction;
import emds.mapping.type.XMLSchemaAnnotation;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SchemaParser
{
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private final XMLSchema schema;
  private String targetNamespace;
  private boolean elementsQualified;
  private boolean attributesQualified;

  public SchemaParser(XMLSchema schema)
  {
    this.schema = schema;
  }

  public ParsedSchema parseSchemaDefinition() throws EpiBaseException
  {
    Element root;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(schema.getFile()).getDocumentElement();
    }
    catch (IOException | SAXException | ParserConfigurationException e)
    {
      throw new ConfigurationException("cannot read XML schema " + schema.getName() + ": " + e.getMessage(), e);
    }
    if (!isXs(root, "schema"))
      throw new ConfigurationException("XML schema " + schema.getName() + " is no xs:schema");
    targetNamespace = root.getAttribute("targetNamespace");
    elementsQualified = "qualified".equals(root.getAttribute("elementFormDefault"));
    attributesQualified = "qualified".equals(root.getAttribute("attributeFormDefault"));
    ParsedSchema parsed = new ParsedSchema(schema, targetNamespace, attribute(root, "elementFormDefault"));
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
        continue;
      Element decl = (Element) n;
      String name = decl.getAttribute("name");
      if (isXs(decl, "element"))
        parsed.elements.put(name, (ElementDef) elementDecl(decl, true));
      else if (isXs(decl, "complexType"))
        parsed.complexTypes.put(name, (TypeDefinition) complexType(decl, new TypeDefinition()));
      else if (isXs(decl, "simpleType"))
        parsed.simpleTypes.put(name, (TypeDefinition) simpleType(decl, new TypeDefinition()));
      else if (isXs(decl, "group"))
        parsed.groups.put(name, new ElementGroupDef(firstGroup(decl)));
      else if (isXs(decl, "attribute"))
        parsed.attributes.put(name, (AttributeDef) attributeDecl(decl, true));
      else if (isXs(decl, "attributeGroup"))
        parsed.attributeGroups.put(name, attributes(decl, new AttributeGroup()));
    }
    return parsed;
  }

  private static boolean isXs(Node node, String localName)
  {
    return node instanceof Element && XS.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName());
  }

  private static String attribute(Element element, String name)
  {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  /**
   * The QName of a prefixed or unprefixed name in the attribute, null when there is none.
   */
  private static QName qName(Element element, String name)
  {
    String value = attribute(element, name);
    if (value == null)
      return null;
    value = value.trim();
    int colon = value.indexOf(':');
    String namespace = element.lookupNamespaceURI(colon < 0 ? null : value.substring(0, colon));
    return new QName(namespace == null ? "" : namespace, value.substring(colon + 1));
  }

  private static int minOccurs(Element particle)
  {
    String value = attribute(particle, "minOccurs");
    return value == null ? 1 : Integer.parseInt(value.trim());
  }

  private static String maxOccurs(Element particle)
  {
    String value = attribute(particle, "maxOccurs");
    return value == null ? "1" : value.trim();
  }

  private static XMLSchemaAnnotation annotation(Element decl)
  {
    XMLSchemaAnnotation annotation = null;
    for (Node a = decl.getFirstChild(); a != null; a = a.getNextSibling())
    {
      for (Node n = isXs(a, "annotation") ? a.getFirstChild() : null; n != null; n = n.getNextSibling())
      {
        if (annotation == null && (isXs(n, "documentation") || isXs(n, "appinfo")))
          annotation = new XMLSchemaAnnotation();
        if (isXs(n, "documentation"))
          annotation.setDocumentation(n.getTextContent().trim());
        for (Node entry = isXs(n, "appinfo") ? n.getFirstChild() : null; entry != null; entry = entry.getNextSibling())
        {
          if (entry instanceof Element)
            annotation.setOrchestraInfo(entry.getLocalName(), entry.getTextContent());
        }
      }
    }
    return annotation;
  }

  private AbstractElement elementDecl(Element decl, boolean global)
  {
    if (decl.hasAttribute("ref"))
      return new ElementRef(qName(decl, "ref"), minOccurs(decl), maxOccurs(decl), annotation(decl));
    String form = attribute(decl, "form");
    boolean qualified = global || (form == null ? elementsQualified : "qualified".equals(form));
    ContentDef typeDef = null;
    for (Node n = decl.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "complexType"))
        typeDef = complexType((Element) n, new ContentDef());
      else if (isXs(n, "simpleType"))
        typeDef = simpleType((Element) n, new ContentDef());
    }
    return new ElementDef(new QName(qualified ? targetNamespace : "", decl.getAttribute("name")),
        global ? 1 : minOccurs(decl), global ? "1" : maxOccurs(decl), annotation(decl), qName(decl, "type"), typeDef,
        attribute(decl, "default"));
  }

  private AbstractAttribute attributeDecl(Element decl, boolean global)
  {
    if (decl.hasAttribute("ref"))
      return new AttributeRef(qName(decl, "ref"));
    String form = attribute(decl, "form");
    boolean qualified = global || (form == null ? attributesQualified : "qualified".equals(form));
    ContentDef simpleTypeDef = null;
    for (Node n = decl.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "simpleType"))
        simpleTypeDef = simpleType((Element) n, new ContentDef());
    }
    return new AttributeDef(new QName(qualified ? targetNamespace : "", decl.getAttribute("name")), qName(decl, "type"),
        simpleTypeDef);
  }

  /**
   * Adds the xs:attribute and xs:attributeGroup ref children of the node.
   */
  private AttributeGroup attributes(Element node, AttributeGroup group)
  {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "attribute"))
        group.getMembers().add(attributeDecl((Element) n, false));
      else if (isXs(n, "attributeGroup"))
        group.getMembers().add(new AttributeGroupRef(qName((Element) n, "ref")));
    }
    return group;
  }

  /**
   * An xs:sequence, xs:choice or xs:all with its members.
   */
  private ElementGroup group(Element node)
  {
    ElementGroup group = new ElementGroup(node.getLocalName(), minOccurs(node), maxOccurs(node));
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "element"))
        group.getMembers().add(elementDecl((Element) n, false));
      else if (isXs(n, "group"))
        group.getMembers().add(new ElementGroupRef(qName((Element) n, "ref"), minOccurs((Element) n), maxOccurs((Element) n)));
      else if (isXs(n, "sequence") || isXs(n, "choice") || isXs(n, "all"))
        group.getMembers().add(group((Element) n));
    }
    return group;
  }

  /**
   * The first xs:sequence, xs:choice or xs:all child, null when there is none.
   */
  private ElementGroup firstGroup(Element node)
  {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "sequence") || isXs(n, "choice") || isXs(n, "all"))
        return group((Element) n);
    }
    return null;
  }

  /**
   * Reads the content of an xs:complexType, or of the xs:extension or xs:restriction of its
   * xs:complexContent or xs:simpleContent.
   */
  private ContentDef complexType(Element node, ContentDef type)
  {
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (isXs(n, "sequence") || isXs(n, "choice") || isXs(n, "all"))
        type.elementGroup = group((Element) n);
      else if (isXs(n, "group"))
      {
        type.elementGroup = new ElementGroup("sequence", 1, "1");
        type.elementGroup.getMembers().add(new ElementGroupRef(qName((Element) n, "ref"), minOccurs((Element) n), maxOccurs((Element) n)));
      }
      else if (isXs(n, "complexContent") || isXs(n, "simpleContent"))
      {
        type.simpleContent = isXs(n, "simpleContent");
        for (Node d = n.getFirstChild(); d != null; d = d.getNextSibling())
        {
          if (isXs(d, "extension") || isXs(d, "restriction"))
          {
            type.baseName = qName((Element) d, "base");
            type.derivation = d.getLocalName();
            complexType((Element) d, type);
            facets((Element) d, type);
          }
        }
      }
    }
    attributes(node, type.attributeGroup);
    return type;
  }

  /**
   * Reads an xs:simpleType: the base and the facets of its xs:restriction; an inline base type
   * comes first. A list or union has no base.
   */
  private ContentDef simpleType(Element node, ContentDef type)
  {
    type.simpleContent = true;
    for (Node r = node.getFirstChild(); r != null; r = r.getNextSibling())
    {
      if (!isXs(r, "restriction"))
        continue;
      type.derivation = "restriction";
      type.baseName = qName((Element) r, "base");
      for (Node n = r.getFirstChild(); n != null; n = n.getNextSibling())
      {
        if (isXs(n, "simpleType"))
          simpleType((Element) n, type);
      }
      facets((Element) r, type);
    }
    return type;
  }

  private static void facets(Element restriction, ContentDef type)
  {
    for (Node n = restriction.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n instanceof Element && XS.equals(n.getNamespaceURI()) && ((Element) n).hasAttribute("value"))
        type.restrictions.add(Restriction.create(n.getLocalName(), ((Element) n).getAttribute("value")));
    }
  }
}
