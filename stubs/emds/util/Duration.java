/*
 * Plain stand-in of the engine: a span of time.
 */
package emds.util;

public class Duration
{
  private final int amount;
  private final TimeUnit unit;

  public Duration(int amount, TimeUnit unit)
  {
    this.amount = amount;
    this.unit = unit;
  }

  public long toMillis()
  {
    return unit.toMillis(amount);
  }
}
