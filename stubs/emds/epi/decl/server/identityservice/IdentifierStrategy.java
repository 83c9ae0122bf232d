/*
 * Plain stand-in of the engine: a strategy that gives identifiers, one sequence per category.
 */
package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

public interface IdentifierStrategy
{
  /**
   * The next identifier of the category, after the prefix (null: none).
   */
  String getStringIdentifier(String category, String prefix) throws EpiBaseException;
}
