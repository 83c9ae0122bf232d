/*
 * Plain stand-in of the engine: an XML schema of a scenario as SchemaParser read it, its global
 * declarations by local name.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.modell.XMLSchema;

import java.util.HashMap;
import java.util.Map;

public class ParsedSchema
{
  private final XMLSchema xmlSchema;
  private final String targetNamespace;
  private final String elementFormDefault;
  final Map<String, ElementDef> elements = new HashMap<String, ElementDef>();
  final Map<String, ElementGroupDef> groups = new HashMap<String, ElementGroupDef>();
  final Map<String, TypeDefinition> complexTypes = new HashMap<String, TypeDefinition>();
  final Map<String, TypeDefinition> simpleTypes = new HashMap<String, TypeDefinition>();
  final Map<String, AttributeDef> attributes = new HashMap<String, AttributeDef>();
  final Map<String, AttributeGroup> attributeGroups = new HashMap<String, AttributeGroup>();

  ParsedSchema(XMLSchema xmlSchema, String targetNamespace, String elementFormDefault)
  {
    this.xmlSchema = xmlSchema;
    this.targetNamespace = targetNamespace;
    this.elementFormDefault = elementFormDefault;
  }

  public XMLSchema getXMLSchema()
  {
    return xmlSchema;
  }

  /**
   * "" when the schema has none.
   */
  public String getTargetNamespace()
  {
    return targetNamespace;
  }

  /**
   * The xs:schema's elementFormDefault, null when it has none.
   */
  public String getElementFormDefault()
  {
    return elementFormDefault;
  }

  // The lookups give null when the schema has no such global declaration.

  public ElementDef lookupElementDef(String name)
  {
    return elements.get(name);
  }

  public ElementGroupDef lookupElementGroup(String name)
  {
    return groups.get(name);
  }

  public TypeDefinition lookupComplexTypeDef(String name)
  {
    return complexTypes.get(name);
  }

  public TypeDefinition lookupSimpleType(String name)
  {
    return simpleTypes.get(name);
  }

  /**
   * The complex type of the name, else the simple type.
   */
  public ContentDef lookupTypeDef(String name)
  {
    ContentDef type = complexTypes.get(name);
    return type != null ? type : simpleTypes.get(name);
  }

  public AttributeDef lookupAttributeDef(String name)
  {
    return attributes.get(name);
  }

  public AttributeGroup lookupAttributeGroup(String name)
  {
    return attributeGroups.get(name);
  }
}
