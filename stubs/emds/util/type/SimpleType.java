/*
 * Plain stand-in of the engine: a simple value type of the XML schema type system, with the
 * conversion of values to its Java class. Types are compared by identity (see SimpleTypes).
 */
package emds.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class SimpleType<T>
{
  private static DatatypeFactory datatypeFactory;

  private final String typename;
  private final Class<T> javaClass;
  private final SimpleType<?> parent;
  private final T defaultValue;

  SimpleType(String typename, Class<T> javaClass, SimpleType<?> parent, T defaultValue)
  {
    this.typename = typename;
    this.javaClass = javaClass;
    this.parent = parent;
    this.defaultValue = defaultValue;
  }

  /**
   * The XML schema name of the type, e.g. "date" or "integer".
   */
  public String getTypename()
  {
    return typename;
  }

  public Class<T> getJavaClass()
  {
    return javaClass;
  }

  public T getDefault()
  {
    return defaultValue;
  }

  /**
   * True when this type is the given one or derived from it, e.g. int from long from integer from
   * decimal.
   */
  public boolean isSubtype(SimpleType<?> other)
  {
    for (SimpleType<?> type = this; type != null; type = type.parent)
    {
      if (type == other)
        return true;
    }
    return false;
  }

  /**
   * Converts a value (a String, a Number, a Boolean or a calendar) to this type's Java class; null
   * stays null.
   *
   * @throws IllegalArgumentException when the value does not fit the type
   */
  public T cast(Object value)
  {
    if (value == null || javaClass.isInstance(value))
      return javaClass.cast(value);
    String text;
    if (value instanceof BigDecimal)
      text = ((BigDecimal) value).toPlainString();
    else if (value instanceof XMLGregorianCalendar)
      text = ((XMLGregorianCalendar) value).toXMLFormat();
    else
      text = value.toString();
    if (javaClass == String.class)
      return javaClass.cast(text);
    text = text.trim();
    try
    {
      Object result;
      if (javaClass == BigDecimal.class)
        result = new BigDecimal(text);
      else if (javaClass == BigInteger.class)
        result = new BigDecimal(text).toBigIntegerExact();
      else if (javaClass == Long.class)
        result = new BigDecimal(text).longValueExact();
      else if (javaClass == Integer.class)
        result = new BigDecimal(text).intValueExact();
      else if (javaClass == Double.class)
        result = Double.valueOf(text);
      else if (javaClass == Boolean.class)
        result = parseBoolean(text);
      else
        result = getDatatypeFactory().newXMLGregorianCalendar(text);
      return javaClass.cast(result);
    }
    catch (ArithmeticException e)
    {
      throw new IllegalArgumentException("'" + text + "' is not a valid " + typename, e);
    }
  }

  private Boolean parseBoolean(String text)
  {
    if (text.equals("true") || text.equals("1"))
      return Boolean.TRUE;
    if (text.equals("false") || text.equals("0"))
      return Boolean.FALSE;
    throw new IllegalArgumentException("'" + text + "' is not a valid boolean");
  }

  private static synchronized DatatypeFactory getDatatypeFactory()
  {
    if (datatypeFactory == null)
    {
      try
      {
        datatypeFactory = DatatypeFactory.newInstance();
      }
      catch (DatatypeConfigurationException e)
      {
        throw new IllegalStateException(e);
      }
    }
    return datatypeFactory;
  }

  @Override
  public String toString()
  {
    return typename;
  }
}
