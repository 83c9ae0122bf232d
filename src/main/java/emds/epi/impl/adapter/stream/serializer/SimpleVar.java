package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;

import java.io.IOException;
import java.io.Writer;

/**
 * Holds the variable of a field for the use in fixed length text serialization.
 * Manages the values of the field such as the default value and the current
 * value of the message.
 */

public class SimpleVar implements Var {

  protected SimpleNodeInfo info;

  protected Object value;

  /**
   * Constructs a new <code>SimpleVar</code> instance with information about the
   * simple field.
   *
   * @param info
   *     the information about the simple field
   */
  public SimpleVar(SimpleNodeInfo info) {
    this.info = info;
  }

  @Override
  public final SimpleNodeInfo getNodeInfo() {
    return info;
  }

  /**
   * Sets the value of this field to its default value.
   */
  public void resetValue() {
    this.value = info.getDefaultValue();
  }

  /**
   * Gets the value of the XML element in the specified structured node.
   *
   * @param node
   *     the structured node containing the value of this field
   *
   * @throws EpiBaseException
   *     if the value can't be retrieved from the node.
   */
  @Override
  public void setValue(StructuredNode node) throws EpiBaseException {
    // A missing node leaves the current value.
    if (node == null) {
      return;
    }
    try {
      value = node.getNodeValue(info.getValueType(), null);
    } catch (Exception e) {
      // Any exception from reading the node is reported as a TechnicalException naming this field.
      throw new TechnicalException(LocalizedStringRepository.get("exception.could_not_get_value_of_{0}_field", new Object[]{info.getName()}), false);
    }
  }

  /**
   * Sets the value of this field.
   *
   * @param newValue
   *     the new value of this field
   */
  public void setVarValue(Object newValue) {
    // A null value leaves the current one, as in setValue.
    if (newValue == null) {
      return;
    }

    SimpleType valueType = info.getValueType();

    // Converted to the column's value type, which is a string for FixedColumnInfo.
    value = valueType.cast(newValue);
  }

  /**
   * Writes the value of the field to the output stream.
   *
   * @param output
   *     the output stream
   *
   * @throws EpiBaseException
   *     if the value can't be written to stream
   */
  public void writeValue(Writer output) throws EpiBaseException {
    try {
      info.writeValue(output, value);
    } catch (IOException e) {
      // IO errors are reported with the field's name.
      throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_write_field_{0}", new Object[]{info.getName()}), false);
    }
  }

}
