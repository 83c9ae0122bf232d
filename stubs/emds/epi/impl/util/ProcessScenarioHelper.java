/*
 * Plain stand-in of the engine: finds the elements of one type in a scenario by their names.
 */
package emds.epi.impl.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.util.LocalizedStringRepository;

import java.util.HashMap;
import java.util.Map;

public final class ProcessScenarioHelper
{
  private ProcessScenarioHelper()
  {
  }

  /**
   * The scenario's elements of the type (e.g. MessageType), by name.
   */
  @SuppressWarnings("unchecked")
  public static <T> Map<String, Reference<T>> createElementMapForType(String scenarioId, Class<T> type)
      throws EpiBaseException
  {
    PersistenceService persistence = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
    Map<String, Reference<T>> elements = new HashMap<String, Reference<T>>();
    for (Object info : persistence.getProcessScenarioReader(scenarioId).getInfos(type.getSimpleName()))
    {
      Reference<T> reference = ((ScenarioElementInfo<T>) info).getReference();
      elements.put(reference.getName(), reference);
    }
    return elements;
  }

  /**
   * @throws ConfigurationException when the scenario has no element of the type with the name
   */
  public static <T> Reference<T> findScenarioElement(String scenarioId, Class<T> type, String name)
      throws EpiBaseException
  {
    Reference<T> reference = createElementMapForType(scenarioId, type).get(name);
    if (reference == null)
      throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_available_in_the_repository",
          name));
    return reference;
  }
}
