/*
 * Plain stand-in of the engine: access to the scenario store.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.ProcessScenarioReader;

public interface PersistenceService
{
  ProcessScenarioReader getProcessScenarioReader(String processScenarioID);

  <T> PersistenceProvider<T> getPersistenceProvider(Class<T> type);
}
