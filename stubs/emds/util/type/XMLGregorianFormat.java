/*
 * Plain stand-in of the engine: a date, time or date-time format for a pattern of
 * java.text.SimpleDateFormat (e.g. "ddMMyyyy", "HHmmss"). parse gives an XMLGregorianCalendar with
 * the fields of the value type only and no time zone; format writes such a calendar (or a value
 * that the type casts to one) in the pattern.
 */
package emds.util.type;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class XMLGregorianFormat implements ValueFormat
{
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  private final String pattern;
  private final SimpleType<?> valueType;
  private final DatatypeFactory factory;

  public XMLGregorianFormat(String pattern, SimpleType<?> valueType)
  {
    this.pattern = pattern;
    this.valueType = valueType;
    try
    {
      factory = DatatypeFactory.newInstance();
    }
    catch (DatatypeConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private SimpleDateFormat newFormat()
  {
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    format.setLenient(false);
    format.setTimeZone(UTC);
    return format;
  }

  /**
   * @throws ParseException when the whole text does not match the pattern
   */
  public XMLGregorianCalendar parse(String text) throws ParseException
  {
    ParsePosition pos = new ParsePosition(0);
    Date date = newFormat().parse(text, pos);
    if (date == null || pos.getIndex() != text.length())
      throw new ParseException("'" + text + "' does not match the pattern " + pattern,
          Math.max(pos.getErrorIndex(), pos.getIndex()));
    GregorianCalendar cal = new GregorianCalendar(UTC);
    cal.setTime(date);
    XMLGregorianCalendar result = factory.newXMLGregorianCalendar();
    if (valueType != SimpleTypes.TIME)
    {
      result.setYear(cal.get(Calendar.YEAR));
      result.setMonth(cal.get(Calendar.MONTH) + 1);
      result.setDay(cal.get(Calendar.DAY_OF_MONTH));
    }
    if (valueType != SimpleTypes.DATE)
    {
      result.setTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
      if (cal.get(Calendar.MILLISECOND) != 0)
        result.setMillisecond(cal.get(Calendar.MILLISECOND));
    }
    return result;
  }

  public String format(Object value)
  {
    XMLGregorianCalendar xml = SimpleTypes.DATETIME.cast(value);
    GregorianCalendar cal = new GregorianCalendar(UTC);
    cal.clear();
    if (xml.getYear() != DatatypeConstants.FIELD_UNDEFINED)
      cal.set(xml.getYear(), xml.getMonth() - 1, xml.getDay());
    if (xml.getHour() != DatatypeConstants.FIELD_UNDEFINED)
      cal.set(Calendar.HOUR_OF_DAY, xml.getHour());
    if (xml.getMinute() != DatatypeConstants.FIELD_UNDEFINED)
      cal.set(Calendar.MINUTE, xml.getMinute());
    if (xml.getSecond() != DatatypeConstants.FIELD_UNDEFINED)
      cal.set(Calendar.SECOND, xml.getSecond());
    if (xml.getMillisecond() != DatatypeConstants.FIELD_UNDEFINED)
      cal.set(Calendar.MILLISECOND, xml.getMillisecond());
    return newFormat().format(cal.getTime());
  }
}
