/*
 * Plain stand-in of the engine: resolves the alias of a named reference to the element it stands
 * for. In this stand-in an alias stands for the element that it was chosen for.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public final class AliasResolver
{
  private AliasResolver()
  {
  }

  /**
   * Adds the element that the alias stands for to the list; a null alias adds nothing.
   */
  public static <T> void resolveAlias(ProcessScenarioReader scenario, Class<T> type, NamedReference<T> alias,
      List<Reference<?>> referenceList)
  {
    if (alias != null)
      referenceList.add(alias.getReference());
  }
}
