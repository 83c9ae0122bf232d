/*
 * Plain stand-in of the engine: the maxLength facet.
 */
package emds.mapping.type;

public class MaxLengthRestriction extends NumericRestriction
{
  public MaxLengthRestriction(String textValue)
  {
    super("maxLength", textValue);
  }
}
