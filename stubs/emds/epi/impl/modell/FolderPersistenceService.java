/*
 * Plain stand-in of the engine: the scenario store over folders; a scenario's id is its folder's
 * path.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;

public class FolderPersistenceService implements PersistenceService
{
  public ProcessScenarioReader getProcessScenarioReader(String processScenarioID)
  {
    return new ScenarioFolder(processScenarioID);
  }

  public <T> PersistenceProvider<T> getPersistenceProvider(Class<T> type)
  {
    return new PersistenceProvider<T>()
    {
      public T loadElementByID(Reference<T> reference)
      {
        return new ScenarioFolder(reference.getProcessScenarioID()).load(reference);
      }
    };
  }
}
