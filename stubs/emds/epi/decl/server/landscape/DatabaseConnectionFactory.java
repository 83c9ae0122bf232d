/*
 * Plain stand-in of the engine: JDBC access to a database of the landscape.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;

import java.sql.Connection;

public interface DatabaseConnectionFactory
{
  /**
   * A connection to the database. A transactional one belongs to the current runtime context: the
   * context's handle commits, rolls back and closes it. Another one commits each statement and is
   * closed by the caller.
   */
  Connection getConnection(boolean transactional) throws EpiBaseException;
}
