/*
 * Plain stand-in of the engine: closes a resource quietly.
 */
package emds.epi.impl.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ResourceHelper
{
  private ResourceHelper()
  {
  }

  /**
   * Closes a stream, reader, content representation or message builder; null is ignored and a
   * failure is only logged.
   */
  public static void close(Object resource)
  {
    if (resource instanceof AutoCloseable)
    {
      try
      {
        ((AutoCloseable) resource).close();
      }
      catch (Exception e)
      {
        Logger.getLogger(ResourceHelper.class.getName()).log(Level.FINE, "close failed", e);
      }
    }
  }
}
