/*
 * Plain stand-in of the engine: one entry of an adapter's state.
 */
package emds.epi.decl.server.communicationengine.data;

public class AdapterDetailInfo
{
  private final String group;
  private final String label;
  private final int value;

  public AdapterDetailInfo(String group, String label, int value)
  {
    this.group = group;
    this.label = label;
    this.value = value;
  }
}
