package emds.epi.impl.adapter.stream.serializer;

import emds.util.type.SimpleType;

import java.io.IOException;
import java.io.Writer;

/**
 * Contains the information about a single simple field in a fixed length text
 * message.
 */
public interface SimpleNodeInfo extends NodeInfo {

  /**
   * Gets the value type of this simple field.
   *
   * @return the value type of this simple field
   */
  SimpleType getValueType();


  /**
   * Returns the default value for this field.
   *
   * @return the default value for this field
   */
  Object getDefaultValue();

  /**
   * Returns a copy of this object.
   *
   * @return a deep copy of this object
   */
  SimpleNodeInfo copy();


  /**
   * Writes val in this field's format; FixedColumnInfo accepts null and writes it as empty.
   */
  void writeValue(Writer output, Object val) throws IOException;
}
