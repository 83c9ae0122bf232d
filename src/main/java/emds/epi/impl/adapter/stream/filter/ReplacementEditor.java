package emds.epi.impl.adapter.stream.filter;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The editor to get the new character replacement in the table.
 */
public class ReplacementEditor implements FocusListener {
  /** GUI component for character input */
  private JTextField charField;
  /** GUI component for character code input */
  private JTextField codeField;
  /** GUI component for the replacement input */
  private JTextField stringField;
  /** The assembled editor component */
  private JPanel editorComponent;

  /*
   * (non-Javadoc)
   * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
   */
  @Override
  public void focusGained(FocusEvent fev) {
    // nothing to do
  }

  /*
   * (non-Javadoc)
   * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
   */
  @Override
  public void focusLost(FocusEvent fev) {
    // Keeps both fields in step. Leaving the character field sets the hex code from it, or
    // restores the character from the code if the field is empty. Leaving the code field works the
    // other way round.
    if (charField == fev.getComponent()) {
      String hexString = getCharAsHexString();
      if (hexString == null) charField.setText(getCodeAsCharString());
      else codeField.setText(hexString);
    }
    else {
      String charString = getCodeAsCharString();
      // An empty or unparseable code is overwritten with the code of the current character.
      if (charString == null) codeField.setText(getCharAsHexString());
      else charField.setText(charString);
    }
  }
  
  /**
   * Get the content of the {@link #charField} as hex string.
   * <p>
   * Only the first character in the field is used.
   * 
   * @return The hex string or <i>null</i> if there is no valid character in the filed.
   */
  private String getCharAsHexString() {
    String strVal = charField.getText();
    if (strVal.length() == 0) return null;
    else {
      char first = strVal.charAt(0);
      // Gives the UTF-16 code without padding, e.g. 'ä' gives "e4" and '€' gives "20ac".
      return Integer.toHexString(first);
    }
  }
  
  private static String getCodeAsCharString(int code) {
    char c = (char)code;
    // Control characters are shown as an empty field, e.g. code 0a gives "".
    if (Character.isISOControl(c)) return "";
    char[] chars = new char[1];
    chars[0] = c;
    return new String(chars);
  }
  
  /**
   * Get the content of the {@link #codeField} as character.
   * 
   * @return The character or <i>null</i> if there is no valid hex string in the filed.
   */
  private String getCodeAsCharString() {
    String strVal = codeField.getText();
    if (strVal.length() > 0) {
      // The whole text is parsed as hexadecimal.
      try {
        int code = Integer.parseInt(strVal, 16);
        return getCodeAsCharString(code);
      }
      catch(NumberFormatException e) {
        // A failed parse returns null, which focusLost treats as no valid code.
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }
  
  /**
   * Create the editor
   */
  public ReplacementEditor() {
    // create the editor component
    FormLayout layout = new FormLayout(
        "right:pref, 4dlu, fill:pref:grow",
        "");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    
    charField = new JTextField(20);
    codeField = new JTextField(20);
    stringField = new JTextField(20);
    builder.append(LocalizedStringRepository.get("description.character"), charField);
    builder.append(LocalizedStringRepository.get("description.hex_code"), codeField);
    builder.append(LocalizedStringRepository.get("description.replacement"), stringField);
    
    charField.addFocusListener(this);
    codeField.addFocusListener(this);
    
    editorComponent = builder.getPanel();
  }
    
  /**
   * Show the {@link #editorComponent} for editing a replacement definition
   * 
   * @param parent The parent component over which the dialog is opened
   * @param newByteCode The new byte value to replace
   * @return The defined replacement or <i>null</i> if the definition has been aborted.
   */
  public ByteReplacement editNewReplacement(Component parent, int newByteCode) {
    String charString = getCodeAsCharString(newByteCode);
    charField.setText(charString);
    codeField.setText(Integer.toHexString(newByteCode));
    stringField.setText("");
    
    // create a plain swing dialog for the editing and fill its content pane
    JOptionPane optionPane = new JOptionPane(editorComponent, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog dialog = optionPane.createDialog(parent, "New replacement");
    // Modal, so setVisible returns only after the dialog has been closed.
    dialog.setModal(true);
    dialog.setResizable(true);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);

    // After the user closed the dialog the response is set
    Object ret = optionPane.getValue();
    // A null value counts as cancel; otherwise it is an Integer where 0 is OK_OPTION.
    int selectedOption = (ret == null) ? -1 : ((Integer)ret).intValue();
    // not canceled ?
    if (selectedOption == JOptionPane.OK_OPTION) {
      String strVal = codeField.getText();
      // An empty or unparseable code takes the code of the character, as leaving the field does,
      // and without a character the proposed code.
      if (getCodeAsCharString() == null) strVal = getCharAsHexString();
      if (strVal == null) strVal = Integer.toHexString(newByteCode);
      // Only the first two hex digits are used: "e4" gives 0xe4, "1ff" gives 0x1f. The byte cast
      // keeps the low 8 bits.
      String hexval = strVal.substring(0, Math.min(2, strVal.length()));
      int code = Integer.parseInt(hexval, 16);
      return new ByteReplacement((byte)code, stringField.getText());
    }
    return null;
  }
}
