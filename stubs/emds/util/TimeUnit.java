/*
 * Plain stand-in of the engine: a unit of time.
 */
package emds.util;

public enum TimeUnit
{
  SECOND(1000);

  private final long millis;

  TimeUnit(long millis)
  {
    this.millis = millis;
  }

  public long toMillis(long amount)
  {
    return amount * millis;
  }
}
