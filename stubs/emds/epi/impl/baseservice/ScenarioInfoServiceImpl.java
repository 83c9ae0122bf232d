/*
 * Plain stand-in of the engine: the master data of a scenario; a scenario is a folder and its name
 * is the folder's name.
 */
package emds.epi.impl.baseservice;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;

import java.io.File;

public class ScenarioInfoServiceImpl implements ScenarioInfoService
{
  public MonitorScenarioInfo getScenarioInfo(BaseNodeData scenario) throws EpiBaseException
  {
    File folder = new File(scenario.getId()).getAbsoluteFile().toPath().normalize().toFile();
    if (!folder.isDirectory())
      throw new ConfigurationException("no scenario " + scenario.getId());
    return new MonitorScenarioInfo(folder.getName());
  }
}
