package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.XMLElementDef;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Contains information about a line in a fixed length text message.
 * <p>
 * One field of <code>LineNodeInfo</code> is the end of line character sequence
 * used when writing line to the text stream.
 */

public class LineNodeInfo extends ComplexNodeInfo {

  /**
   * Both constructors overwrite this default.
   */
  private String lineEnd = "\n";

  /**
   * Constructs a new <code>LineNodeInfo</code> with the specified name and
   * line end.
   *
   * @param name
   *     the name of the XML element
   * @param lineEnd
   *     the line end character sequence
   */
  private LineNodeInfo(String name, String lineEnd) {
    // Used by copy, which adds the copied columns itself.
    super(name);

    this.lineEnd = lineEnd;
  }

  /**
   * Constructs a new <code>LineNodeInfo</code> for the specified element
   * definition.
   *
   * @param elementDef
   *     the element definition to be used
   * @param lineEnd
   *     the line end character sequence
   */
  protected LineNodeInfo(XMLElementDef elementDef, String lineEnd) throws ConfigurationException {
    super(elementDef);

    this.lineEnd = lineEnd;
  }

  /**
   * Returns a copy of this object.
   *
   * @return a copy of this object
   */
  @Override
  public LineNodeInfo copy() {
    LineNodeInfo copy = new LineNodeInfo(name, lineEnd);
    for (SimpleNodeInfo column : columns) {
      // Each column is copied through its own copy(), so edits to the copy's columns don't reach
      // this line.
      copy.columns.add(column.copy());
    }
    return copy;
  }

  /**
   * Gets the line end character of this line.
   *
   * @return the line end character of this line
   */
  public final String getLineEnd() {
    return lineEnd;
  }

  /**
   * Sets the line end character of this line.
   *
   * @param lineEnd
   *     the line end character of this line
   */
  public final void setLineEnd(String lineEnd) {
    this.lineEnd = lineEnd;
  }

  /**
   * Writes the values of all fields contained in the list to the writer.
   * Appends the line end character after all fields.
   *
   * @param output
   *     the writer
   * @param varlist
   *     the variables of all fields to output to the writer
   *
   * @throws java.io.IOException
   *     if an error occurs while writing to output writer
   */
  public final void writeFields(Writer output, List<SimpleVar> varlist) throws IOException {
    for (SimpleVar var : varlist) {
      // Reads info and value directly instead of calling SimpleVar.writeValue, so an IOException
      // leaves unwrapped, as declared.
      var.info.writeValue(output, var.value);
    }
    // The line end follows the last field, so an empty varlist still writes one line end.
    output.write(getLineEnd());
  }

}
