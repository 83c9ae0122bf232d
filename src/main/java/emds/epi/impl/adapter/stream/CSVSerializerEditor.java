package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * This is the EPI-Editor for the {@link emds.epi.impl.adapter.stream.CSVSerializerConfig}
 */
public class CSVSerializerEditor extends CSVSerializationEditor {
  /** Bean for configuration */
  private CSVSerializerConfig serializerConfig;

  /** Box to select encoding */
  private JEncodingBox encodingBox;
  /** Textfield to set separator char */
  private JTextField separatorField;
  /** Textfield to set quote character */
  private JTextField quoteField;
  /** Textfield to set escape character */
  private JTextField escapeField;
  /** Textfield to set head line */
  private JTextField headLineField;
  /** Button to set line end '\n' */
  private JRadioButton unixButton;
  /** Button to set line end '\r\n' */
  private JRadioButton windowsButton;
  /** Button to set line end '\r' */
  private JRadioButton macOsButton;

  /**
   * Constructor
   */
  public CSVSerializerEditor() {
  }

  /**
   * Builds all input components from the config; must run before getComponent triggers
   * layoutComponents.
   */
  @Override
  public void initialize(ProcessScenarioReader scenario,
                         MessageSerializationConfig serializationConfig) {
    this.serializerConfig = (CSVSerializerConfig) serializationConfig;
    char escapeChar = this.serializerConfig.getEscapechar();
    char quoteChar = this.serializerConfig.getQuotechar();
    String separatorString = this.serializerConfig.getSeparator();

    encodingBox = new JEncodingBox();
    encodingBox.setSelectedItem(this.serializerConfig.getEncoding());
    separatorField = new JTextField();
    separatorField.setText(separatorString);
    // A one-character buffer turns each char into a string; char 0 is shown as an empty field.
    StringBuilder text = new StringBuilder("x");
    quoteField = new JTextField();
    if (quoteChar != 0) {
        text.setCharAt(0, quoteChar);
        quoteField.setText(text.toString());
    }
    else {
        quoteField.setText("");
    }
    escapeField = new JTextField();
    if (escapeChar != 0) {
        text.setCharAt(0, escapeChar);
        escapeField.setText(text.toString());
    }
    else {
        escapeField.setText("");
    }
    headLineField = new JTextField(30);
    String firstLine = this.serializerConfig.getFirstLine();
    if (firstLine != null) {
        headLineField.setText(firstLine);
    }
    windowsButton = new JRadioButton("Windows");
    windowsButton.setActionCommand("Windows");
    unixButton = new JRadioButton("Unix");
    unixButton.setActionCommand("Unix");
    macOsButton = new JRadioButton("MacOS");
    macOsButton.setActionCommand("MacOS");

    // Group the radio buttons.
    ButtonGroup group = new ButtonGroup();
    group.add(windowsButton);
    group.add(unixButton);
    group.add(macOsButton);

    // Any line end other than "\n" or "\r" is shown as Windows.
    String lineEnd = this.serializerConfig.getLineEnd();
    if (lineEnd.equals("\n")) {
        unixButton.setSelected(true);
    }
    else if (lineEnd.equals("\r")) {
        macOsButton.setSelected(true);
    }
    else {
        windowsButton.setSelected(true);
    }

    // Does nothing unless the type box was enabled through showMessageType.
    initializeTypeBox(scenario, this.serializerConfig.getMsgTypeRef());
  }

  @Override
  protected void layoutComponents() {
    appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
    appendComponent(LocalizedStringRepository.get("description.separator_character"), separatorField);
    appendComponent(LocalizedStringRepository.get("description.quote_character"), quoteField);
    appendComponent(LocalizedStringRepository.get("description.escape_character"), escapeField);
    // The three line-end buttons take three rows, and only the first is labeled.
    appendComponent(LocalizedStringRepository.get("description.line_end"), windowsButton);
    appendComponent("", unixButton);
    appendComponent("", macOsButton);
    appendComponent(LocalizedStringRepository.get("description.head_line"), headLineField);
    if(msgTypeBox != null) {
      appendComponent(LocalizedStringRepository.get("description.message_type"), msgTypeBox);
    }
  }

  /**
   * Extract char value from given text field
   *
   * @param field
   *          field to read
   * @param defaultValue
   *          default value, if field was empty
   * @return value of field
   */
  private char getCharValue(JTextField field, char defaultValue) {
    // Trimmed, so blank text yields the default; a space or tab therefore cannot be chosen. Only
    // the first character counts, e.g. "ab" gives 'a'.
    String text = field.getText().trim();
    if (text.length() == 0) {
      return defaultValue;
    }
    else {
      return text.charAt(0);
    }
  }

  @Override
  public void storeChanges() throws EpiBaseException {
    // get line end from button group
    String lineEnd = "\r\n";
    if (unixButton.isSelected()) {
      lineEnd = "\n";
    }
    else if (macOsButton.isSelected()) {
      lineEnd = "\r";
    }
    serializerConfig.setLineEnd(lineEnd);
    // get encoding from JEncodingBox
    String encoding = (String) encodingBox.getSelectedItem();
    serializerConfig.setEncoding(encoding);
    // get separator text
    String separatorText = separatorField.getText().replaceAll("^ +| +$", "");
    // A separator of spaces only falls back to a comma. Otherwise the text without its outer
    // spaces is kept, a tab included, so it may be longer than one character.
    if (separatorText.length() == 0) {
        serializerConfig.setSeparator(",");
    }
    else {
        serializerConfig.setSeparator(separatorText);
    }
    // get quote and escape char
    serializerConfig.setQuotechar(getCharValue(quoteField, (char) 0));
    serializerConfig.setEscapechar(getCharValue(escapeField, (char) 0));
    // setFirstLine trims and turns blank text into null, which suppresses the head line.
    serializerConfig.setFirstLine(headLineField.getText());
    // With the type box hidden, the stored message type reference stays unchanged.
    if(msgTypeBox != null) {
      Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
      serializerConfig.setMsgTypeRef(msgTypeRef);
    }
  }
}
