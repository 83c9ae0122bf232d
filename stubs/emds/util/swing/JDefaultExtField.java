/*
 * Plain stand-in of the engine: a text field for a value that may be left to its default. An
 * empty value shows the default text; getText gives null while the default is shown or while the
 * field is not editable with setEditableWithDefault(false).
 */
package emds.util.swing;

import javax.swing.JTextField;

public class JDefaultExtField extends JTextField
{
  private static final long serialVersionUID = 1L;

  private final String defaultText;

  public JDefaultExtField(int columns, String defaultText)
  {
    super(columns);
    this.defaultText = defaultText;
    super.setText(defaultText);
  }

  @Override
  public void setText(String text)
  {
    super.setText(text == null || text.isEmpty() ? defaultText : text);
  }

  @Override
  public String getText()
  {
    String text = super.getText();
    return !isEditable() || text.isEmpty() || text.equals(defaultText) ? null : text;
  }

  /** Not editable, the field shows the default text. */
  public void setEditableWithDefault(boolean editable)
  {
    setEditable(editable);
    if (!editable)
      super.setText(defaultText);
  }
}
