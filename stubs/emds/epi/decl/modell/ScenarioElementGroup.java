/*
 * Plain stand-in of the engine: the group of a scenario element. In this stand-in the elements that
 * own stream steps are channels.
 */
package emds.epi.decl.modell;

public enum ScenarioElementGroup
{
  CHANNEL("Channel");

  private final String typeName;

  ScenarioElementGroup(String typeName)
  {
    this.typeName = typeName;
  }

  public String getTypeName()
  {
    return typeName;
  }
}
