/*
 * Plain stand-in of the engine: the archive of a scenario's deployed classes. A scenario is a
 * folder; its classes are the class files in it (in package folders) or in a jar in it.
 */
package emds.epi.decl.server.baseservices;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

public class ArchiveService
{
  private final Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

  /**
   * The class loader over the scenario folder's classes, one per scenario; the engine's classes
   * are seen through its parent.
   */
  public synchronized ClassLoader getScenarioClassLoader(String scenarioId)
  {
    ClassLoader loader = loaders.get(scenarioId);
    if (loader == null)
    {
      loader = new URLClassLoader(new URL[] { toURL(new File(scenarioId)) }, ArchiveService.class.getClassLoader());
      loaders.put(scenarioId, loader);
    }
    return loader;
  }

  /**
   * The class loader over the jar of that name in the scenario folder, or over the scenario
   * folder's classes when the name is null.
   */
  public ClassLoader getClassLoaderFromJar(String scenarioId, String jarName)
  {
    if (jarName == null)
      return getScenarioClassLoader(scenarioId);
    return new URLClassLoader(new URL[] { toURL(new File(scenarioId, jarName)) }, getScenarioClassLoader(scenarioId));
  }

  private static URL toURL(File file)
  {
    try
    {
      return file.getAbsoluteFile().toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
