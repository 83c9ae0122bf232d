/*
 * Plain stand-in of the engine: a format that reads a value of a simple type from its text and
 * writes it back.
 */
package emds.util.type;

import java.text.ParseException;

public interface ValueFormat
{
  Object parse(String text) throws ParseException;

  String format(Object value);
}
