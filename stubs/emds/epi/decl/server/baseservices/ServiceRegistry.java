/*
 * Plain stand-in of the engine: the lookup of the engine's services by name. Each service is
 * created on first use.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.impl.baseservice.ScenarioInfoServiceImpl;
import emds.epi.impl.identityservice.IdentityServiceImpl;
import emds.epi.impl.landscapedirectory.LandscapeDirectoryImpl;
import emds.epi.impl.messagestore.MessageStoreImpl;
import emds.epi.impl.modell.FolderPersistenceService;

import java.util.HashMap;
import java.util.Map;

public final class ServiceRegistry
{
  private static final Map<String, Object> services = new HashMap<String, Object>();

  private ServiceRegistry()
  {
  }

  private static Object create(String name)
  {
    switch (name)
    {
      case "PersistenceService":
        return new FolderPersistenceService();
      case "MessageStore":
        return new MessageStoreImpl();
      case "IdentityService":
        return new IdentityServiceImpl();
      case "LandscapeDirectory":
        return new LandscapeDirectoryImpl();
      case "ScenarioInfoService":
        return new ScenarioInfoServiceImpl();
      case "ArchiveService":
        return new ArchiveService();
      default:
        throw new IllegalArgumentException("no service named " + name);
    }
  }

  public static synchronized <T> T getServiceInstance(String name, Class<T> type)
  {
    Object service = services.get(name);
    if (service == null)
    {
      service = create(name);
      services.put(name, service);
    }
    return type.cast(service);
  }
}
