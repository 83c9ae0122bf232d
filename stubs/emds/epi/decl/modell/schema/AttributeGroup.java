/*
 * Plain stand-in of the engine: the attributes of a type, or a named attribute group (global
 * xs:attributeGroup name="..."), in document order.
 */
package emds.epi.decl.modell.schema;

import java.util.ArrayList;
import java.util.List;

public class AttributeGroup
{
  private final List<AttributeGroupMember> members = new ArrayList<AttributeGroupMember>();

  public List<AttributeGroupMember> getMembers()
  {
    return members;
  }
}
