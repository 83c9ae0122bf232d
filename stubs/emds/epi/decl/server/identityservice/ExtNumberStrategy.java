/*
 * Plain stand-in of the engine: a strategy that draws numbers from a sequence of an external
 * database, one sequence per category.
 */
package emds.epi.decl.server.identityservice;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

public interface ExtNumberStrategy
{
  /**
   * The next number of the category's sequence in the database of the connection.
   */
  long getExternalNextNumber(Connection connection, String category) throws EpiBaseException;
}
