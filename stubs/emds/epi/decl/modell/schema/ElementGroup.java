/*
 * Plain stand-in of the engine: an xs:sequence, xs:choice or xs:all with its members in document
 * order.
 */
package emds.epi.decl.modell.schema;

import java.util.ArrayList;
import java.util.List;

public class ElementGroup extends AbstractElementGroup implements ElementGroupMember
{
  private final String orderType;
  private final int minOccurs;
  private final String maxOccurs;
  private final List<ElementGroupMember> members = new ArrayList<ElementGroupMember>();

  ElementGroup(String orderType, int minOccurs, String maxOccurs)
  {
    this.orderType = orderType;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  /**
   * "sequence", "choice" or "all".
   */
  public String getOrderType()
  {
    return orderType;
  }

  public List<ElementGroupMember> getMembers()
  {
    return members;
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public String getMaxOccurs()
  {
    return maxOccurs;
  }
}
