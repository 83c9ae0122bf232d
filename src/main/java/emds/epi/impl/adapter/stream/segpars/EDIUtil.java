/*
 * Holds EDI defaults (encoding characters, generic message name, header segment name, decimal
 * comma) and derives escape sequences from a set of encoding characters.
 */
package emds.epi.impl.adapter.stream.segpars;

import javax.xml.namespace.QName;

public class EDIUtil {

  public static final EncodingCharacters DEFAULT_ENCODING = new EncodingCharacters('\'',
      "+:", '?', '*', ' ');

  public static final QName DEFAULT_MESSAGE = new QName("urn:emds:edi", "generic");

  public static final String MESSAGE_HEADER = "UNH";

  public static final char DECIMAL_POINT = ',';

  /**
   * Registers one two-character sequence per special character: the escape character followed by
   * that character stands for the character itself.
   */
  public static void inferEscape(Escape escape, EncodingCharacters encChars) {
    String esc = String.valueOf(encChars.getEscapeCharacter());
    // Clears sequences left from any earlier encoding.
    escape.reset();
    escape.addSequence(esc + encChars.getEscapeCharacter(), encChars.getEscapeCharacter());
    escape.addSequence(esc + encChars.getSegmentSeparator(), encChars.getSegmentSeparator());
    escape.addSequence(esc + encChars.getRepetitionSeparator(), encChars.getRepetitionSeparator());
    for (char separator : encChars.getLevel()) {
      escape.addSequence(esc + separator, separator);
    }
  }

}
