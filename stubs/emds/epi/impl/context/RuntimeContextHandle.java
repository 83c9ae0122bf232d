/*
 * Plain stand-in of the engine: the handle of a context opened by RuntimeContext.createContext. It
 * commits or rolls back the context's transaction, and closing it closes the context's connections
 * and makes the enclosing context the thread's current one again.
 */
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuntimeContextHandle
{
  private final RuntimeContext context;

  RuntimeContextHandle(RuntimeContext context)
  {
    this.context = context;
  }

  public void commit() throws EpiBaseException
  {
    try
    {
      for (Connection connection : context.connections.values())
        connection.commit();
    }
    catch (SQLException e)
    {
      throw new TechnicalException(e, true);
    }
  }

  public void rollback()
  {
    for (Connection connection : context.connections.values())
    {
      try
      {
        connection.rollback();
      }
      catch (SQLException e)
      {
        Logger.getLogger(RuntimeContextHandle.class.getName()).log(Level.WARNING, "rollback failed", e);
      }
    }
  }

  /**
   * Closes the context; what was not committed is rolled back.
   */
  public void close()
  {
    for (Connection connection : context.connections.values())
    {
      try
      {
        connection.close();
      }
      catch (SQLException e)
      {
        Logger.getLogger(RuntimeContextHandle.class.getName()).log(Level.WARNING, "close failed", e);
      }
    }
    context.connections.clear();
    RuntimeContext.restore(context.enclosing);
  }
}
