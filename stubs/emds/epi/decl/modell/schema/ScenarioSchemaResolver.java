/*
 * Plain stand-in of the engine: resolves a namespace to the XML schema of the scenario whose
 * targetNamespace it is, parsed once.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.XMLSchema;

import java.util.HashMap;
import java.util.Map;

public class ScenarioSchemaResolver extends AbstractSchemaResolver
{
  private final ProcessScenarioReader scenario;
  private final Map<String, ParsedSchema> parsed = new HashMap<String, ParsedSchema>();

  public ScenarioSchemaResolver(ProcessScenarioReader scenario)
  {
    this.scenario = scenario;
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public ParsedSchema resolveSchema(String namespace, ParsedSchema referrer) throws EpiBaseException
  {
    if (referrer != null && referrer.getTargetNamespace().equals(namespace))
      return referrer;
    if (!parsed.containsKey(namespace))
    {
      for (ScenarioElementInfo info : scenario.getInfos("XMLSchema"))
      {
        if (namespace.equals(info.getProperty("targetNamespace")))
        {
          parsed.put(namespace, new SchemaParser((XMLSchema) scenario.load(info.getReference())).parseSchemaDefinition());
          break;
        }
      }
    }
    return parsed.get(namespace);
  }
}
