/*
 * Plain stand-in of the engine: logging.
 */
package emds.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogHelper
{
  private static final Logger logger = Logger.getLogger("emds");

  private LogHelper()
  {
  }

  public static void logError(String text, Throwable cause)
  {
    logger.log(Level.SEVERE, text, cause);
  }
}
