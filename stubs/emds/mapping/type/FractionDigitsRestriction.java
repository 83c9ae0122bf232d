/*
 * Plain stand-in of the engine: the fractionDigits facet.
 */
package emds.mapping.type;

public class FractionDigitsRestriction extends NumericRestriction
{
  public FractionDigitsRestriction(String textValue)
  {
    super("fractionDigits", textValue);
  }
}
