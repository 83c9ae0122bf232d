/*
 * Exercises the EDI in, out and splitter editors without a screen. Each test initializes an editor
 * on a fresh config and the scenario folder, changes combo boxes and text fields picked by index,
 * calls storeChanges and compares the config. The indexes follow the order find returns, so they
 * depend on the panel layout.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.modell.ScenarioFolder;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The EDI editors headless: initialize, change fields, store, check the config.
 */
class EDIEditorsTest {

  @Test
  void inEditorStoresVariantModeAndSeparators() throws Exception {
    EDIInConfig config = new EDIInConfig();
    EDIInEditor editor = new EDIInEditor();
    editor.initialize(new ScenarioFolder(EDIAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    List<JComboBox> boxes = find(panel, JComboBox.class);
    boxes.get(0).setSelectedIndex(1);
    boxes.get(1).setSelectedIndex(2);
    // Only the element separator is typed. The untouched segment separator field is stored as
    // null, not as an empty string.
    find(panel, JTextField.class).get(2).setText("|");
    editor.storeChanges();
    // The two combo choices together yield X12, non-dynamic and lax.
    assertEquals(Arrays.asList(true, false, true, "|", null), Arrays.asList(config.isAnsiX12(), config.isDynamic(),
        config.isLax(), config.getElementSeparator(), config.getSegmentSeparator()));
  }

  @Test
  void outEditorStoresSeparatorsForX12Only() throws Exception {
    EDIOutConfig config = new EDIOutConfig();
    EDIOutEditor editor = new EDIOutEditor();
    editor.initialize(new ScenarioFolder(EDIAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    List<JComboBox> boxes = find(panel, JComboBox.class);
    List<JTextField> fields = find(panel, JTextField.class);
    boxes.get(1).setSelectedIndex(1);
    boxes.get(3).setSelectedIndex(1);
    fields.get(1).setText(".");
    fields.get(2).setText("~");
    // The format is still EDIFACT here, so the "~" typed into the segment field is not stored and
    // the segment separator stays null.
    editor.storeChanges();
    assertEquals(Arrays.asList(false, '.', true, null), Arrays.asList(config.isDynamic(), config.getDecimalSeparator(),
        config.isWriteNewLineAfterSegment(), config.getSegmentSeparator()));

    // Switching box 0 to X12 makes the same "~" get stored.
    boxes.get(0).setSelectedIndex(1);
    fields.get(2).setText("~");
    editor.storeChanges();
    assertEquals(Arrays.asList(true, "~"), Arrays.asList(config.isAnsiX12(), config.getSegmentSeparator()));

    // An emptied decimal field falls back to a comma.
    fields.get(1).setText("");
    editor.storeChanges();
    assertEquals(',', config.getDecimalSeparator());
  }

  @Test
  void splitterEditorStoresSeparatorAndSkip() throws Exception {
    EDISplitterConfig config = new EDISplitterConfig();
    EDISplitterEditor editor = new EDISplitterEditor();
    editor.initialize(new ScenarioFolder(EDIAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    // The escaped text "\\n" is stored as the single line feed byte.
    find(panel, JTextField.class).get(0).setText("\\n");
    find(panel, JCheckBox.class).get(0).setSelected(true);
    editor.storeChanges();
    assertEquals(Arrays.asList((byte) '\n', true), Arrays.asList(config.getSegmentSeparator(), config.isSkipUNBSegment()));
  }
}
