/*
 * Plain stand-in of the engine: the built-in simple types, named as in XML schema.
 */
package emds.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.XMLGregorianCalendar;

public final class SimpleTypes
{
  public static final SimpleType<String> STRING = new SimpleType<String>("string", String.class, null, "");
  public static final SimpleType<Boolean> BOOLEAN = new SimpleType<Boolean>("boolean", Boolean.class, null, Boolean.FALSE);
  public static final SimpleType<Double> DOUBLE = new SimpleType<Double>("double", Double.class, null, 0.0);
  public static final SimpleType<BigDecimal> DECIMAL = new SimpleType<BigDecimal>("decimal", BigDecimal.class, null, BigDecimal.ZERO);
  public static final SimpleType<BigInteger> INTEGER = new SimpleType<BigInteger>("integer", BigInteger.class, DECIMAL, BigInteger.ZERO);
  public static final SimpleType<Long> LONG = new SimpleType<Long>("long", Long.class, INTEGER, 0L);
  public static final SimpleType<Integer> INT = new SimpleType<Integer>("int", Integer.class, LONG, 0);
  public static final SimpleType<XMLGregorianCalendar> DATE = new SimpleType<XMLGregorianCalendar>("date", XMLGregorianCalendar.class, null, null);
  public static final SimpleType<XMLGregorianCalendar> TIME = new SimpleType<XMLGregorianCalendar>("time", XMLGregorianCalendar.class, null, null);
  public static final SimpleType<XMLGregorianCalendar> DATETIME = new SimpleType<XMLGregorianCalendar>("dateTime", XMLGregorianCalendar.class, null, null);

  private static final SimpleType<?>[] ALL = { STRING, BOOLEAN, DOUBLE, DECIMAL, INTEGER, LONG, INT, DATE, TIME, DATETIME };

  private SimpleTypes()
  {
  }

  /**
   * The type of an XML schema type name (without prefix); names of derived schema types give the
   * nearest built-in one (short gives int, float gives double), others give string.
   */
  public static SimpleType<?> forName(String xsdName)
  {
    for (SimpleType<?> type : ALL)
    {
      if (type.getTypename().equals(xsdName))
        return type;
    }
    switch (xsdName)
    {
      case "short":
      case "byte":
      case "unsignedShort":
      case "unsignedByte":
        return INT;
      case "unsignedInt":
        return LONG;
      case "nonNegativeInteger":
      case "positiveInteger":
      case "negativeInteger":
      case "nonPositiveInteger":
      case "unsignedLong":
        return INTEGER;
      case "float":
        return DOUBLE;
      default:
        return STRING;
    }
  }
}
