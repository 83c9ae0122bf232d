/*
 * Plain stand-in of the engine: a node of a message type's content tree, with its child
 * definitions in document order.
 */
package emds.mapping.type;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContentDef
{
  private final List<BaseContentDef> childDefs = new ArrayList<BaseContentDef>();

  public List<BaseContentDef> getChildDefs()
  {
    return childDefs;
  }

  public int getChildDefCount()
  {
    return childDefs.size();
  }

  public abstract String getDisplayName();
}
