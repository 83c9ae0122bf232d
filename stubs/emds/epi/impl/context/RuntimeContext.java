/*
 * Plain stand-in of the engine: the runtime context of the current thread and the objects it holds,
 * by name; a context holds its LockingRequisition from the start. The stand-in keeps every message in
 * memory, so the engine's memory management (swapping large messages out) is only a flag here.
 */
package emds.epi.impl.context;

import emds.epi.decl.server.sync.LockingRequisition;

import java.util.HashMap;
import java.util.Map;

public class RuntimeContext
{
  private static final ThreadLocal<RuntimeContext> current = ThreadLocal.withInitial(RuntimeContext::new);
  private final Map<String, Object> contextObjects = new HashMap<String, Object>();
  private boolean memoryManagement = true;

  private RuntimeContext()
  {
    addContextObject(LockingRequisition.class.getName(), new LockingRequisition());
  }

  public static RuntimeContext obtainContext()
  {
    return current.get();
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
}
