/*
 * Plain stand-in of the engine: value formats by pattern, handed on to java.text.
 */
package emds.util.type;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

public class ValueFormats
{
  /**
   * A DecimalFormat pattern (symbols of the root locale: '.' and ','); values are parsed into the
   * Java class, BigDecimal or Double, and the whole text, trimmed as SimpleType.cast does, must be
   * the number.
   */
  public static ValueFormat createDecimalFormat(String pattern, final Class<?> javaClass)
  {
    final DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    format.setParseBigDecimal(true);
    return new ValueFormat()
    {
      public Object parse(String text) throws ParseException
      {
        text = text.trim();
        ParsePosition position = new ParsePosition(0);
        BigDecimal value = (BigDecimal) format.parse(text, position);
        if (value == null || position.getIndex() != text.length())
          throw new ParseException("'" + text + "' does not fit the pattern " + format.toPattern(), position.getErrorIndex());
        return javaClass == Double.class ? (Object) value.doubleValue() : value;
      }

      public String format(Object value)
      {
        return format.format(value instanceof Number ? value : new BigDecimal(value.toString().trim()));
      }
    };
  }
}
