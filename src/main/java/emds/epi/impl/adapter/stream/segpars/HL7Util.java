package emds.epi.impl.adapter.stream.segpars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public class HL7Util {

  /**
   * Segments end with a carriage return; level 0 is '|' (fields), level 1 '^' (components), level
   * 2 '&' (sub-components); '~' separates repetitions and '\' escapes.
   */
  public static final EncodingCharacters DEFAULT_ENCODING = new EncodingCharacters('\r', "|^&", '\\', '~', ' ');

  public static final QName DEFAULT_MESSAGE = new QName("urn:emds:hl7", "generic");

  /**
   * Escape sequences that HL7 data may hold as they are: formatting (highlight, normal text and
   * the formatted text commands), locally defined escapes and hexadecimal data.
   */
  private static final String[] DEFAULT_PATTERNS_TO_IGNORE = { "H", "N", ".ce", ".fi", ".nf", ".sp*", ".in*",
      ".ti*", ".sk*", "Z*", "X*" };

  /**
   * A segment that declares the encoding characters: MSH, or the file and batch headers FHS and
   * BHS, followed by the field separator and the four encoding characters.
   */
  public static boolean isHeaderSegment(String segment) {
    return segment != null && segment.length() >= 8
        && (segment.startsWith("MSH") || segment.startsWith("FHS") || segment.startsWith("BHS"));
  }

  /**
   * Sets the escape sequences of HL7 for the encoding: \F\ field, \S\ component, \T\ sub-component,
   * \R\ repetition separator and \E\ the escape character.
   */
  public static void inferEscape(Escape escape, EncodingCharacters encChars) {
    String esc = String.valueOf(encChars.getEscapeCharacter());
    escape.reset();
    escape.addSequence(esc + "F" + esc, encChars.getLevelSeparator(0));
    escape.addSequence(esc + "S" + esc, encChars.getLevelSeparator(1));
    escape.addSequence(esc + "T" + esc, encChars.getLevelSeparator(2));
    escape.addSequence(esc + "R" + esc, encChars.getRepetitionSeparator());
    escape.addSequence(esc + "E" + esc, encChars.getEscapeCharacter());
  }

  public static List<String> getDefaultPatternsToIgnore() {
    return new ArrayList<>(Arrays.asList(DEFAULT_PATTERNS_TO_IGNORE));
  }
}
