/*
 * Plain stand-in of the engine: the root of a message type's content tree, with the type's target
 * namespace and element form. writeXMLMessageDocument writes the tree as the XSD that
 * MappingTypeDecoder reads (the convention is described there).
 */
package emds.mapping.type;

import emds.epi.decl.modell.MessageFormat;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class RootElementDef extends XMLElementDef
{
  private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

  private final String targetNamespace;
  private boolean elementFormQualified;
  private BasicNamespaceContext namespaceContext;

  /**
   * The flags are the engine's; this stand-in keeps no use for them.
   */
  public RootElementDef(String targetNamespace, boolean flag, boolean otherFlag)
  {
    super(null, 0, flag);
    this.targetNamespace = targetNamespace;
  }

  public void init(String name, String id)
  {
    init(name, id, 1, "1");
  }

  public String getTargetNamespace()
  {
    return targetNamespace;
  }

  public boolean isElementFormQualified()
  {
    return elementFormQualified;
  }

  public void setElementFormQualified(boolean elementFormQualified)
  {
    this.elementFormQualified = elementFormQualified;
  }

  /**
   * The child definition with the name, null when there is none.
   */
  public XMLElementDef lookupChildDef(QName name)
  {
    for (BaseContentDef child : getChildDefs())
    {
      if (((XMLElementDef) child).getName().equals(name))
        return (XMLElementDef) child;
    }
    return null;
  }

  /**
   * The prefixes of a message of this type: with qualified element form the target namespace is
   * the default namespace, else it has the prefix that the schema gave it, or "tns".
   */
  public BasicNamespaceContext getNamespaceContext()
  {
    if (namespaceContext == null)
    {
      namespaceContext = new BasicNamespaceContext();
      if (targetNamespace != null && !targetNamespace.isEmpty())
      {
        if (elementFormQualified)
          namespaceContext.setDefaultNamespace(targetNamespace);
        else
          namespaceContext.addNamespace("tns", targetNamespace);
      }
    }
    return namespaceContext;
  }

  public void setNamespaceContext(BasicNamespaceContext namespaceContext)
  {
    this.namespaceContext = namespaceContext;
  }

  /**
   * Kept as the root's app-info "defaultFormat".
   */
  public void setDefaultFormat(MessageFormat format)
  {
    setOrchestraAppInfo("defaultFormat", format.name());
  }

  /**
   * Writes the type as an XSD document. The flag is the engine's; this stand-in keeps no use for
   * it.
   */
  public void writeXMLMessageDocument(String encoding, XMLStreamWriter writer, boolean flag)
      throws XMLStreamException
  {
    writer.writeStartDocument(encoding, "1.0");
    writer.writeStartElement("xs", "schema", XS);
    writer.writeNamespace("xs", XS);
    if (targetNamespace != null && !targetNamespace.isEmpty())
      writer.writeAttribute("targetNamespace", targetNamespace);
    if (elementFormQualified)
      writer.writeAttribute("elementFormDefault", "qualified");
    writeElement(writer, this);
    writer.writeEndElement();
    writer.writeEndDocument();
  }

  private void writeElement(XMLStreamWriter writer, XMLElementDef def) throws XMLStreamException
  {
    writer.writeStartElement("xs", "element", XS);
    writer.writeAttribute("name", def.getSimpleName());
    if (def.getId() != null)
      writer.writeAttribute("id", def.getId());
    SimpleTypeDefInterface content = def.getContentType();
    if (content != null && content.getRestrictions().isEmpty())
      writer.writeAttribute("type", "xs:" + content.getBaseType().getTypename());
    if (def != this)
    {
      if (def.getCardinality().getMinOccurs() != 1)
        writer.writeAttribute("minOccurs", Integer.toString(def.getCardinality().getMinOccurs()));
      if (!"1".equals(def.getCardinality().getMaxOccurs()))
        writer.writeAttribute("maxOccurs", def.getCardinality().getMaxOccurs());
    }
    if (def.getDefaultValue() != null)
      writer.writeAttribute("default", def.getDefaultValue().toString());
    XMLSchemaAnnotation annotation = def.getAnnotation();
    if (annotation != null)
    {
      writer.writeStartElement("xs", "annotation", XS);
      if (annotation.getDocumentation() != null)
      {
        writer.writeStartElement("xs", "documentation", XS);
        writer.writeCharacters(annotation.getDocumentation());
        writer.writeEndElement();
      }
      if (!annotation.getAppInfos().isEmpty())
      {
        writer.writeStartElement("xs", "appinfo", XS);
        for (AppInfo info : annotation.getAppInfos())
        {
          writer.writeStartElement(info.getKey());
          writer.writeCharacters(info.getContent());
          writer.writeEndElement();
        }
        writer.writeEndElement();
      }
      writer.writeEndElement();
    }
    if (content == null)
    {
      writer.writeStartElement("xs", "complexType", XS);
      writer.writeStartElement("xs", "sequence", XS);
      for (BaseContentDef child : def.getChildDefs())
        writeElement(writer, (XMLElementDef) child);
      writer.writeEndElement();
      writer.writeEndElement();
    }
    else if (!content.getRestrictions().isEmpty())
    {
      writer.writeStartElement("xs", "simpleType", XS);
      writer.writeStartElement("xs", "restriction", XS);
      writer.writeAttribute("base", "xs:" + content.getBaseType().getTypename());
      for (Restriction restriction : content.getRestrictions())
      {
        writer.writeEmptyElement("xs", restriction.getTagname(), XS);
        writer.writeAttribute("value", restriction.getTextValue());
      }
      writer.writeEndElement();
      writer.writeEndElement();
    }
    writer.writeEndElement();
  }
}
