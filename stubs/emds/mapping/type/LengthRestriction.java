/*
 * Plain stand-in of the engine: the length facet.
 */
package emds.mapping.type;

public class LengthRestriction extends NumericRestriction
{
  public LengthRestriction(String textValue)
  {
    super("length", textValue);
  }
}
