/*
 * Plain stand-in of the engine: expands a global element of a parsed XML schema into the content
 * tree of a message type, the way MappingTypeDecoder builds one from a message type's XSD: model
 * groups are flattened in document order, element references and named types, groups and base
 * types are followed (into the schema of their namespace, through the resolver), the value type of
 * a simple element comes from its built-in base (SimpleTypes.forName; none gives string) with the
 * facets of the whole derivation chain, base facets first, and default="..." gives the default
 * value. A complex type derived by extension has its base's children first; attributes are not
 * read. The names' namespaces come from the target RootElementDef.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.AppInfo;
import emds.mapping.type.Restriction;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.type.SimpleTypes;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public class TypeExpander
{
  private final RootElementDef target;
  private final ParsedSchema schema;
  private final ScenarioSchemaResolver resolver;

  public TypeExpander(RootElementDef target, ParsedSchema schema, ScenarioSchemaResolver resolver)
  {
    this.target = target;
    this.schema = schema;
    this.resolver = resolver;
  }

  /**
   * Fills the target with the global element of the namespace. The number is the engine's; this
   * stand-in expands the whole tree.
   */
  public void expandRoot(String namespace, String elementName, int number) throws EpiBaseException
  {
    ParsedSchema elementSchema = schemaOf(namespace);
    ElementDef decl = elementSchema.lookupElementDef(elementName);
    if (decl == null)
      throw new ConfigurationException("XML schema " + elementSchema.getXMLSchema().getName() + " has no element " + elementName);
    target.init(elementName, null);
    annotate(target, decl);
    expandType(target, decl, elementSchema);
  }

  private ParsedSchema schemaOf(String namespace) throws EpiBaseException
  {
    ParsedSchema found = resolver.resolveSchema(namespace, schema);
    if (found == null)
      throw new ConfigurationException("no XML schema for namespace " + namespace);
    return found;
  }

  private static void annotate(XMLElementDef def, ElementDef decl)
  {
    XMLSchemaAnnotation annotation = decl.getAnnotation();
    if (annotation == null)
      return;
    if (annotation.getDocumentation() != null)
      def.setDocumentation(annotation.getDocumentation());
    for (AppInfo info : annotation.getAppInfos())
      def.setOrchestraAppInfo(info.getKey(), info.getContent());
  }

  private static boolean isBuiltIn(QName name)
  {
    return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(name.getNamespaceURI());
  }

  private void expandType(XMLElementDef def, ElementDef decl, ParsedSchema declSchema) throws EpiBaseException
  {
    QName typeName = decl.getTypeName();
    if (decl.getTypeDef() != null)
      expandContent(def, decl.getTypeDef(), declSchema);
    else if (typeName != null && isBuiltIn(typeName))
      def.setValueType(SimpleTypes.forName(typeName.getLocalPart()));
    else if (typeName != null)
    {
      ParsedSchema typeSchema = schemaOf(typeName.getNamespaceURI());
      expandContent(def, need(typeSchema.lookupTypeDef(typeName.getLocalPart()), typeName), typeSchema);
    }
    if (decl.defaultValue != null)
      def.setDefaultValue(def.getValueType().cast(decl.defaultValue));
  }

  private static ContentDef need(ContentDef type, QName name) throws ConfigurationException
  {
    if (type == null)
      throw new ConfigurationException("no XML schema declaration " + name);
    return type;
  }

  private void expandContent(XMLElementDef def, ContentDef type, ParsedSchema typeSchema) throws EpiBaseException
  {
    QName base = type.getBaseName();
    if (base != null && isBuiltIn(base) && type.isSimpleContent())
      def.setValueType(SimpleTypes.forName(base.getLocalPart()));
    else if (base != null && !isBuiltIn(base) && (type.isSimpleContent() || "extension".equals(type.derivation)))
    {
      ParsedSchema baseSchema = schemaOf(base.getNamespaceURI());
      expandContent(def, need(baseSchema.lookupTypeDef(base.getLocalPart()), base), baseSchema);
    }
    for (Restriction restriction : type.restrictions)
      def.addRestriction(restriction);
    if (type.getElementGroup() != null)
      expandGroup(def, type.getElementGroup(), typeSchema);
  }

  private void expandGroup(XMLElementDef parent, AbstractElementGroup group, ParsedSchema groupSchema) throws EpiBaseException
  {
    if (group instanceof ElementGroupDef)
      expandGroup(parent, ((ElementGroupDef) group).getGroup(), groupSchema);
    else if (group instanceof ElementGroupRef)
    {
      QName name = ((ElementGroupRef) group).getQName();
      ParsedSchema refSchema = schemaOf(name.getNamespaceURI());
      ElementGroupDef def = refSchema.lookupElementGroup(name.getLocalPart());
      if (def == null)
        throw new ConfigurationException("no XML schema group " + name);
      expandGroup(parent, def, refSchema);
    }
    else if (group instanceof ElementGroup)
    {
      for (ElementGroupMember member : ((ElementGroup) group).getMembers())
      {
        if (member instanceof AbstractElement)
          expandElement(parent, (AbstractElement) member, groupSchema);
        else
          expandGroup(parent, (AbstractElementGroup) member, groupSchema);
      }
    }
  }

  private void expandElement(XMLElementDef parent, AbstractElement member, ParsedSchema memberSchema) throws EpiBaseException
  {
    ElementDef decl;
    ParsedSchema declSchema = memberSchema;
    if (member instanceof ElementRef)
    {
      declSchema = schemaOf(member.getQName().getNamespaceURI());
      decl = declSchema.lookupElementDef(member.getQName().getLocalPart());
      if (decl == null)
        throw new ConfigurationException("no XML schema element " + member.getQName());
    }
    else
      decl = (ElementDef) member;
    XMLElementDef child = new XMLElementDef(parent, parent.getChildDefCount(), true);
    child.init(decl.getName(), null, member.getMinOccurs(), member.getMaxOccurs());
    annotate(child, decl);
    expandType(child, decl, declSchema);
  }
}
