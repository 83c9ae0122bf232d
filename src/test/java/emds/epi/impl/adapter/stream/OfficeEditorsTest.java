/*
 * Drives the Excel, XLS, PDF, binary and XML editors without a screen. Each test initializes an
 * editor on a config, changes components found in its panel by type and index, calls storeChanges
 * and checks what reached the config. The check helper toggles boxes rather than setting them, so
 * each expected value follows from the config's starting state.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The editors of the Excel, XLS, PDF, binary and XML configs headless: initialize, change fields,
 * store, check the config.
 */
class OfficeEditorsTest
{
  /**
   * Built once from the Excel scenario path and handed to every editor.
   */
  private static final ScenarioFolder SCENARIO = new ScenarioFolder(ExcelAdaptersTest.SCENARIO);

  /**
   * Flips each listed box, counting indexes in the order find returns the panel's check boxes.
   * Listing the same index twice in one call restores that box.
   */
  private static void check(Component panel, int... indexes)
  {
    List<JCheckBox> boxes = find(panel, JCheckBox.class);
    for (int index : indexes)
      boxes.get(index).setSelected(!boxes.get(index).isSelected());
  }

  @Test
  void excelEditorStoresFieldsAndRefusesHeaderWithoutType() throws Exception
  {
    ExcelSerializerConfig config = new ExcelSerializerConfig();
    ExcelSerializerEditor editor = new ExcelSerializerEditor();
    editor.initialize(SCENARIO, config);
    Component panel = editor.getComponent();
    find(panel, JTextField.class).get(0).setText("Fruit");
    find(panel, JComboBox.class).get(0).setSelectedIndex(1);
    check(panel, 0);
    // With the head line turned on and no message type on the config, storing is refused.
    assertThrows(ConfigurationException.class, editor::storeChanges);
    // The type is put on the config itself, not chosen in the panel, and the next store succeeds,
    // so the check reads the config's type at store time.
    config.setMsgTypeRef(ExcelAdaptersTest.SHEET);
    editor.storeChanges();
    // Format index 1 stores as XLSX, and the first box, after being toggled, stores as the
    // head-line flag.
    assertEquals(Arrays.asList("Fruit", ExcelSerializer.ExcelFormat.XLSX, true),
        Arrays.asList(config.getSheetName(), config.getFormat(), config.isWriteHeadLine()));
  }

  @Test
  void xlsEditorStoresFieldsAndType() throws Exception
  {
    XLSDeSerializerConfig config = new XLSDeSerializerConfig();
    XLSDeSerializerEditor editor = new XLSDeSerializerEditor();
    // Requested before initialize; the panel then holds the scenario-element box the test selects
    // from below.
    editor.showMessageType(true);
    editor.initialize(SCENARIO, config);
    Component panel = editor.getComponent();
    // The second formatted field holds the skip count, stored as 2, while the sheet stays 0.
    find(panel, JFormattedTextField.class).get(1).setValue(2);
    // Toggling boxes 0 and 2 leaves empty cells not ignored and typed on, with empty lines still
    // ignored.
    check(panel, 0, 2);
    find(panel, ScenarioElementComboBox.class).get(0).setSelectedIndex(1);
    editor.storeChanges();
    assertEquals(Arrays.asList(0, 2, false, true, true, ExcelAdaptersTest.SHEET), Arrays.asList(config.getSheet(), config.getSkip(),
        config.isIgnoreEmptyCells(), config.isIgnoreEmptyLines(), config.isTyped(), config.getMsgTypeRef()));
  }

  @Test
  void pdfEditorStoresFlags() throws Exception
  {
    PDFDeSerializerConfig config = new PDFDeSerializerConfig();
    PDFDeSerializerEditor editor = new PDFDeSerializerEditor();
    editor.initialize(SCENARIO, config);
    check(editor.getComponent(), 0, 1);
    editor.storeChanges();
    assertEquals(Arrays.asList(false, true), Arrays.asList(config.isCreateOneElementPerPage(), config.isAdjustToXML10Characters()));
  }

  @Test
  void binaryEditorStoresContentTypeAndTakesMalformedOneAsAutomatic() throws Exception
  {
    BinaryDeSerializerConfig config = new BinaryDeSerializerConfig();
    config.setPrimaryType("application");
    config.setSubType("pdf");
    BinaryDeSerializerEditor editor = new BinaryDeSerializerEditor();
    editor.initialize(SCENARIO, config);
    Component panel = editor.getComponent();
    // Primary type, subtype and charset, chosen in three components, are joined into one content
    // type with the charset as a parameter.
    find(panel, JComboBox.class).get(0).setSelectedItem("text");
    find(panel, JTextField.class).get(0).setText("plain");
    find(panel, JComboBox.class).get(1).setSelectedItem("UTF-8");
    editor.storeChanges();
    assertEquals("text/plain; charset=UTF-8", config.getDefaultContentType());
    // A subtype containing a space cannot form a content type. A fresh editor loaded with it and
    // stored untouched switches the config to automatic content instead.
    config.setSubType("plain text");
    editor = new BinaryDeSerializerEditor();
    editor.initialize(SCENARIO, config);
    editor.storeChanges();
    assertEquals(true, config.isAutomaticContent());
  }

  @Test
  void xmlEditorsStoreFields() throws Exception
  {
    XMLDeSerializerConfig in = new XMLDeSerializerConfig();
    XMLDeSerializerEditor inEditor = new XMLDeSerializerEditor();
    inEditor.initialize(SCENARIO, in);
    check(inEditor.getComponent(), 0, 1);
    inEditor.storeChanges();
    assertEquals(Arrays.asList(true, true), Arrays.asList(in.isIgnoreTrailingText(), in.isIgnoreDoctype()));

    XMLSerializerConfig out = new XMLSerializerConfig();
    XMLSerializerEditor outEditor = new XMLSerializerEditor();
    outEditor.initialize(SCENARIO, out);
    Component panel = outEditor.getComponent();
    find(panel, JComboBox.class).get(0).setSelectedItem("ISO-8859-1");
    List<JTextField> fields = find(panel, JTextField.class);
    fields.get(0).setText("<!DOCTYPE a>");
    fields.get(1).setText("xml-stylesheet href=\"a.xsl\"");
    // Toggling all four boxes turns on the doctype from message properties, newlines, entity
    // escapes and the default namespace.
    check(panel, 0, 1, 2, 3);
    outEditor.storeChanges();
    assertEquals(Arrays.asList("ISO-8859-1", "<!DOCTYPE a>", true, "xml-stylesheet href=\"a.xsl\"", true, true, true),
        Arrays.asList(out.getEncoding(), out.getDtDeclaration(), out.isUseDoctypeFromMsgProps(), out.getProcessingInstruction(),
            out.isInsertNewlines(), out.isWriteEntityEscapes(), out.isUseDefaultNamespace()));
  }
}
