/*
 * Plain stand-in of the engine: the master data of a scenario, as monitoring shows it.
 */
package emds.epi.decl.server.baseservices.data;

public class MonitorScenarioInfo
{
  private final String name;

  public MonitorScenarioInfo(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
