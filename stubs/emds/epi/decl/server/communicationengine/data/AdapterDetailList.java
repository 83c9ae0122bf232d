/*
 * Plain stand-in of the engine: collects the entries of an adapter's state.
 */
package emds.epi.decl.server.communicationengine.data;

import java.util.ArrayList;
import java.util.List;

public class AdapterDetailList
{
  private final List<AdapterDetailInfo> data = new ArrayList<AdapterDetailInfo>();

  public void addAdapterDetail(String group, String label, int value)
  {
    data.add(new AdapterDetailInfo(group, label, value));
  }

  public List<AdapterDetailInfo> getData()
  {
    return data;
  }
}
