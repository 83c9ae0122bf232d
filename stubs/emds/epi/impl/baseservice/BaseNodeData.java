/*
 * Plain stand-in of the engine: the key of a node of the engine's tree (here: a scenario).
 */
package emds.epi.impl.baseservice;

public class BaseNodeData
{
  private final String id;

  private BaseNodeData(String id)
  {
    this.id = id;
  }

  public static BaseNodeData createScenarioIdentifier(String scenarioId)
  {
    return new BaseNodeData(scenarioId);
  }

  public String getId()
  {
    return id;
  }
}
