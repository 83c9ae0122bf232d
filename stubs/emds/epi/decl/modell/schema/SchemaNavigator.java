/*
 * Plain stand-in of the engine: finds the parsed schema of a namespace among the schemas
 * registered with it (parsed, or by location: an "orch:" URI of an XML schema of a scenario, see
 * ReferenceConverter, parsed on first use), else through its resolver; and maps XSD simple types
 * to the engine's simple types. The collector class is the engine's; this stand-in collects no
 * child elements itself.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.type.Restriction;
import emds.mapping.type.SimpleTypeDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

public class SchemaNavigator
{
  private static final String ORCH = "orch:";

  private final AbstractSchemaResolver resolver;
  private final Map<String, ParsedSchema> schemas = new HashMap<String, ParsedSchema>();
  private final Map<String, String> locations = new HashMap<String, String>();

  public SchemaNavigator(AbstractSchemaResolver resolver, Class<?> collectorType)
  {
    this.resolver = resolver;
  }

  private static String namespace(String namespace)
  {
    return namespace == null ? "" : namespace;
  }

  public void registerSchema(String namespace, ParsedSchema schema)
  {
    schemas.put(namespace(namespace), schema);
  }

  public void registerSchema(String namespace, String location)
  {
    locations.put(namespace(namespace), location);
  }

  /**
   * The schema of the namespace (no namespace: null or ""); null when none is registered and the
   * resolver knows none.
   */
  public ParsedSchema getSchema(String namespace, ParsedSchema referrer) throws EpiBaseException
  {
    namespace = namespace(namespace);
    ParsedSchema schema = schemas.get(namespace);
    if (schema == null && locations.containsKey(namespace))
    {
      schema = parse(locations.get(namespace));
      schemas.put(namespace, schema);
    }
    return schema != null ? schema : resolver.resolveSchema(namespace, referrer);
  }

  private static ParsedSchema parse(String location) throws EpiBaseException
  {
    if (!location.startsWith(ORCH))
      throw new ConfigurationException("unsupported schema location " + location);
    XMLSchema schema;
    try
    {
      schema = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class)
          .getPersistenceProvider(XMLSchema.class)
          .loadElementByID(ReferenceConverter.unmarshal(location.substring(ORCH.length()), XMLSchema.class));
    }
    catch (IllegalArgumentException e)
    {
      throw new ConfigurationException(e.getMessage(), e);
    }
    if (schema == null)
      throw new ConfigurationException("no XML schema at " + location);
    return new SchemaParser(schema).parseSchemaDefinition();
  }

  /**
   * The built-in type that the simple content derives from, through named simple types of this or
   * another schema, with the facets of the whole chain, base facets first; a list, a union or a
   * missing type gives string.
   */
  public SimpleTypeDefInterface inferSimpleContent(ParsedSchema schema, ContentDef content) throws EpiBaseException
  {
    List<Restriction> restrictions = new ArrayList<Restriction>();
    QName base = content.getBaseName();
    if (base == null)
      return new SimpleTypeDef(SimpleTypes.STRING, new ArrayList<Restriction>(content.restrictions));
    SimpleTypeDefInterface baseType;
    if (XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(base.getNamespaceURI()))
      baseType = translateSimpleType(base.getLocalPart());
    else
    {
      ParsedSchema baseSchema = getSchema(base.getNamespaceURI(), schema);
      ContentDef baseContent = baseSchema == null ? null : baseSchema.lookupTypeDef(base.getLocalPart());
      if (baseContent == null)
        throw new ConfigurationException("no XML schema type " + base);
      baseType = inferSimpleContent(baseSchema, baseContent);
    }
    restrictions.addAll(baseType.getRestrictions());
    restrictions.addAll(content.restrictions);
    return new SimpleTypeDef(baseType.getBaseType(), restrictions);
  }

  /**
   * The simple type of a built-in XSD type name, without facets (see SimpleTypes.forName).
   */
  public static SimpleTypeDefInterface translateSimpleType(String xsdLocalName)
  {
    return new SimpleTypeDef(SimpleTypes.forName(xsdLocalName), new ArrayList<Restriction>());
  }
}
