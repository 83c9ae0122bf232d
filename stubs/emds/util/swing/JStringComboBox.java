/*
 * Plain stand-in of the engine: a combo box of two texts for a yes/no value; the first is false,
 * the second true.
 */
package emds.util.swing;

import javax.swing.JComboBox;

public class JStringComboBox extends JComboBox<String>
{
  private static final long serialVersionUID = 1L;

  public JStringComboBox(String[] items)
  {
    super(items);
  }

  public boolean getBooleanVal()
  {
    return getSelectedIndex() == 1;
  }

  public void selectByBoolean(boolean value)
  {
    setSelectedIndex(value ? 1 : 0);
  }
}
