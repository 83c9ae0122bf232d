/*
 * Plain stand-in of the engine: the runtime context of the current thread and the objects it holds,
 * by name; a context holds its LockingRequisition from the start. The stand-in keeps every message in
 * memory, so the engine's memory management (swapping large messages out) is only a flag here.
 * createContext opens a context of its own for the thread, with its own transaction over the JDBC
 * connections taken in it, until its handle is closed.
 */
package emds.epi.impl.context;

import emds.epi.decl.server.sync.LockingRequisition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RuntimeContext
{
  private static final ThreadLocal<RuntimeContext> current = ThreadLocal.withInitial(() -> new RuntimeContext(null));
  private final Map<String, Object> contextObjects = new HashMap<String, Object>();
  private boolean memoryManagement = true;
  /** the context that was the thread's current one before this was opened */
  final RuntimeContext enclosing;
  /** the connections of the context's transaction, by user and URL */
  final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();

  private RuntimeContext(RuntimeContext enclosing)
  {
    this.enclosing = enclosing;
    addContextObject(LockingRequisition.class.getName(), new LockingRequisition());
  }

  public static RuntimeContext obtainContext()
  {
    return current.get();
  }

  /**
   * Opens a new context for the current thread, with a transaction of its own, until the handle is
   * closed. With inherit, it starts with the objects of the current context.
   */
  public static RuntimeContextHandle createContext(boolean inherit)
  {
    RuntimeContext context = new RuntimeContext(current.get());
    if (inherit)
      context.contextObjects.putAll(context.enclosing.contextObjects);
    current.set(context);
    return new RuntimeContextHandle(context);
  }

  static void restore(RuntimeContext context)
  {
    current.set(context);
  }

  public void addContextObject(String key, Object value)
  {
    contextObjects.put(key, value);
  }

  /**
   * The object held under the type's name.
   */
  public Object getContextObject(Class<?> type)
  {
    return contextObjects.get(type.getName());
  }

  public Object getContextObject(String key)
  {
    return contextObjects.get(key);
  }

  public void disableMemoryManagement()
  {
    memoryManagement = false;
  }

  /**
   * The context's connection to the database, opened on first use; its statements are part of the
   * context's transaction.
   */
  public Connection getConnection(String url, String user, String password) throws SQLException
  {
    String key = user + "@" + url;
    Connection connection = connections.get(key);
    if (connection == null)
    {
      connection = DriverManager.getConnection(url, user, password);
      connection.setAutoCommit(false);
      connections.put(key, connection);
    }
    return connection;
  }
}
