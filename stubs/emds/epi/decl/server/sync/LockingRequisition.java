/*
 * Plain stand-in of the engine: the locks that one runtime context takes. A lock is a key of a
 * scenario, held for the given duration, after which it lapses; the requisition that holds it may
 * take it again. This engine stand-in is a single engine, so a global (cluster wide) lock is held
 * like any other.
 */
package emds.epi.decl.server.sync;

import emds.epi.decl.exceptions.TechnicalException;
import emds.util.Duration;

import java.util.HashMap;
import java.util.Map;

public class LockingRequisition
{
  private static final Map<String, LockingRequisition> holders = new HashMap<String, LockingRequisition>();
  private static final Map<String, Long> lapses = new HashMap<String, Long>();

  /**
   * Takes the lock; one that another requisition holds is waited for until it lapses, or with
   * wait false refused.
   */
  public void aquireLock(String scenarioID, String key, Duration duration, boolean wait, boolean global)
      throws TechnicalException
  {
    String lock = scenarioID + "|" + key;
    synchronized (holders)
    {
      long now = System.currentTimeMillis();
      while (holders.get(lock) != null && holders.get(lock) != this && lapses.get(lock) > now)
      {
        if (!wait)
          throw new TechnicalException("the lock " + key + " is held", true);
        try
        {
          holders.wait(lapses.get(lock) - now);
        }
        catch (InterruptedException e)
        {
          Thread.currentThread().interrupt();
          throw new TechnicalException("interrupted while waiting for the lock " + key, e, true);
        }
        now = System.currentTimeMillis();
      }
      holders.put(lock, this);
      lapses.put(lock, now + duration.toMillis());
    }
  }
}
