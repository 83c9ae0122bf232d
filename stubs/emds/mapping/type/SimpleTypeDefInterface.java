/*
 * Plain stand-in of the engine: the simple content of an element, a built-in base type with
 * facets.
 */
package emds.mapping.type;

import emds.util.type.SimpleType;

import java.util.List;

public interface SimpleTypeDefInterface
{
  SimpleType<?> getBaseType();

  List<Restriction> getRestrictions();

  /**
   * The facet with the tag name, null when there is none.
   */
  Restriction lookupRestriction(String name);
}
