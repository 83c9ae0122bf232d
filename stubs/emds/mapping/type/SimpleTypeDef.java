/*
 * Plain stand-in of the engine: the simple content of an element definition.
 */
package emds.mapping.type;

import emds.util.type.SimpleType;

import java.util.List;

public class SimpleTypeDef implements SimpleTypeDefInterface
{
  private final SimpleType<?> baseType;
  private final List<Restriction> restrictions;

  public SimpleTypeDef(SimpleType<?> baseType, List<Restriction> restrictions)
  {
    this.baseType = baseType;
    this.restrictions = restrictions;
  }

  public SimpleType<?> getBaseType()
  {
    return baseType;
  }

  public List<Restriction> getRestrictions()
  {
    return restrictions;
  }

  public Restriction lookupRestriction(String name)
  {
    for (Restriction restriction : restrictions)
    {
      if (restriction.getTagname().equals(name))
        return restriction;
    }
    return null;
  }
}
