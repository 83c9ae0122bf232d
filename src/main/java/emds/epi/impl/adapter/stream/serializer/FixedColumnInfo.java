package emds.epi.impl.adapter.stream.serializer;

import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.Writer;

/**
 * Configuration for a single column inside a fixed length text message.
 */
final class FixedColumnInfo implements SimpleNodeInfo  {
  /**
   * The name of the maps to this column.
   */
  String name;

  /**
   * The fixed length of the generated column.
   */
  int cwidth;


  /**
   * Only the exact, case-sensitive string "right" aligns right; any other string, such as "left",
   * aligns left.
   */
  String align = "right";

  char fillChar;

  /**
   * Constructs a new <code>FixedColumnInfo</code> for the specified field name,
   * width, alignment and fill character.
   *
   * @param field
   *     the name of the maps to this column
   * @param width
   *     the fixed length of the generated column
   * @param alignRight
   *     <code>true</code> if text should be right aligned otherwise
   *     <code>false</code>
   * @param fillChar
   *     the char used to fill the gap if the value is smaller than the defined
   *     width
   */
  public FixedColumnInfo(String field, int width, boolean alignRight, char fillChar) {
    this(field, width, alignRight ? "right" : "left", fillChar);
  }

  /**
   * Constructs a new field info with the specified name, width, alignment and
   * fill character.
   *
   * @param name
   *     the maps to this field
   * @param width
   *     the column width
   * @param align
   *     the alignment
   * @param fillChar
   *     the char used to fill the gap if the value is smaller than the defined
   *     width
   */
  public FixedColumnInfo(String name, int width, String align, char fillChar) {
    this.name = name;
    this.cwidth = width;
    this.align = align;
    this.fillChar = fillChar;
  }

  /**
   * Returns a copy of this object.
   */
  public FixedColumnInfo copy() {
    // All fields are strings or primitives, so the copy shares no mutable state with this object.
    return new FixedColumnInfo(name, cwidth, align, fillChar);
  }

  /**
   * Gets the name of the maps to this field
   *
   * @return the name of the maps to this field
   */
  public final String getName() {
    return name;
  }

  /**
   * Gets the field type of this field.
   *
   * @return the field type of this field
   */
  public final SimpleType getValueType() {
    return SimpleTypes.STRING;
  }

  /**
   * Returns the default value for this field.
   *
   * @return the default value for this field
   */
  public final Object getDefaultValue() {
    // Never null; a field never set is written as cwidth fill characters.
    return "";
  }

  /**
   * Writes the value of a field represented by this info object to writer.
   *
   * @param val
   *     the value to be written
   * @param output
   *     the writer
   *
   * @throws java.io.IOException
   *     if an I/O error writing into the specified writer occurs.
   */
  public final void writeValue(Writer output, Object val) throws IOException {
    // A null value is written like an empty one, as padding only.
    String value = val == null ? "" : val.toString();

    int vlen = value.length();
    // Shorter values are padded to exactly cwidth; with width 5 and fill '0', "42" becomes "00042"
    // right aligned or "42000" left aligned.
    if (vlen < cwidth) {
      if (!isAlignRight()) {
        output.write(value);
      }

      for (; vlen < cwidth; vlen++) {
        output.write(fillChar);
      }

      if (isAlignRight()) {
        output.write(value);
      }
    } else {
      // Longer values are cut to their first cwidth chars, so "abcdefg" with width 5 gives
      // "abcde". A width of 0 writes nothing; a negative width makes substring throw.
      output.write(value.substring(0, cwidth));
    }
  }


  /**
   * Returns <code>true</code> if this field is right aligned.
   *
   * @return <code>true</code> if this field is right aligned
   */
  public final boolean isAlignRight() {
    return align.equals("right");
  }

  /**
   * Defines if this field is right aligned.
   *
   * @param alignRight
   *     <code>true</code> if this field is right aligned
   */
  public final void setAlignRight(boolean alignRight) {
    align = alignRight ? "right" : "left";
  }

  public char getFillChar() {
    return fillChar;
  }

  public void setFillChar(char fillChar) {
    this.fillChar = fillChar;
  }

}
