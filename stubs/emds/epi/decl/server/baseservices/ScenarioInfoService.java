/*
 * Plain stand-in of the engine: the master data of the scenarios.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.impl.baseservice.BaseNodeData;

public interface ScenarioInfoService
{
  MonitorScenarioInfo getScenarioInfo(BaseNodeData scenario) throws EpiBaseException;
}
