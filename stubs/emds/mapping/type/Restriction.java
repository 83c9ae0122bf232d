/*
 * Plain stand-in of the engine: one facet of an xs:restriction, by its tag name (e.g. "length",
 * "pattern") and the text of its value attribute.
 */
package emds.mapping.type;

public class Restriction
{
  private final String tagname;
  private final String textValue;

  public Restriction(String tagname, String textValue)
  {
    this.tagname = tagname;
    this.textValue = textValue;
  }

  /**
   * The facet of the tag: length, maxLength, totalDigits and fractionDigits get their own class,
   * minLength a NumericRestriction, the others (pattern, enumeration, min/maxInclusive ...) this
   * class.
   */
  public static Restriction create(String tagname, String textValue)
  {
    switch (tagname)
    {
      case "length":
        return new LengthRestriction(textValue);
      case "maxLength":
        return new MaxLengthRestriction(textValue);
      case "totalDigits":
        return new TotalDigitsRestriction(textValue);
      case "fractionDigits":
        return new FractionDigitsRestriction(textValue);
      case "minLength":
        return new NumericRestriction(tagname, textValue);
      default:
        return new Restriction(tagname, textValue);
    }
  }

  public String getTagname()
  {
    return tagname;
  }

  public String getTextValue()
  {
    return textValue;
  }
}
