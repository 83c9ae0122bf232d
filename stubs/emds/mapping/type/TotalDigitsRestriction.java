/*
 * Plain stand-in of the engine: the totalDigits facet.
 */
package emds.mapping.type;

public class TotalDigitsRestriction extends NumericRestriction
{
  public TotalDigitsRestriction(String textValue)
  {
    super("totalDigits", textValue);
  }
}
