/*
 * Plain stand-in of the engine: the adapter or channel of a scenario that owns a stream step.
 */
package emds.epi.decl.modell;

public class ScenarioElement
{
  private final String processScenarioID;
  private final String name;

  public ScenarioElement(String processScenarioID, String name)
  {
    this.processScenarioID = processScenarioID;
    this.name = name;
  }

  public String getProcessScenarioID()
  {
    return processScenarioID;
  }

  public String getName()
  {
    return name;
  }

  public Reference<ScenarioElement> getReference()
  {
    return new Reference<ScenarioElement>(processScenarioID, ScenarioElement.class, name);
  }
}
