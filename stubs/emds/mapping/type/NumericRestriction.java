/*
 * Plain stand-in of the engine: a facet whose value is a whole number.
 */
package emds.mapping.type;

public class NumericRestriction extends Restriction
{
  public NumericRestriction(String tagname, String textValue)
  {
    super(tagname, textValue);
  }

  public int getValue()
  {
    return Integer.parseInt(getTextValue().trim());
  }
}
