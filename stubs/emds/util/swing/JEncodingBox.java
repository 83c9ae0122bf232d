/*
 * Plain stand-in of the engine: an editable combo box of the charset names that this JVM knows.
 */
package emds.util.swing;

import java.nio.charset.Charset;

import javax.swing.JComboBox;

public class JEncodingBox extends JComboBox<Object>
{
  private static final long serialVersionUID = 1L;

  public JEncodingBox()
  {
    super(Charset.availableCharsets().keySet().toArray());
    setEditable(true);
  }
}
