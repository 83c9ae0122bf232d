/*
 * Plain stand-in of the engine: the adapter or channel of a scenario that owns a stream step. In this
 * stand-in it is a channel, and its name, which identifies it in its scenario, is its alternate id.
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

  public String getAlternateID()
  {
    return name;
  }

  public ScenarioElementGroup getGroup()
  {
    return ScenarioElementGroup.CHANNEL;
  }

  public Reference<ScenarioElement> getReference()
  {
    return new Reference<ScenarioElement>(processScenarioID, ScenarioElement.class, name);
  }
}
