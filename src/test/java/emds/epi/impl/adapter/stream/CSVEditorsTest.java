/*
 * Drives the CSV deserializer and serializer editors without a screen. Each test builds a config
 * and initializes an editor on the scenario folder. It then changes Swing widgets found by type
 * and position, calls storeChanges and checks what landed in the config. Widgets are picked by
 * their index in the order find returns them, so a change in the panel layout shifts which field a
 * test edits.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The CSV editors headless, with the message type box shown: its box offers the CSV types of the
 * scenario only (orders, not other).
 */
class CSVEditorsTest
{
  @Test
  void deserializerEditorStoresFieldsTypeAndColumnNames() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setSkip(1);
    config.setMsgTypeRef(CSVAdaptersTest.ORDERS);
    CSVDeSerializerEditor editor = new CSVDeSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(CSVAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    // The separator is typed with spaces around it and stored as ";", so the editor trims it.
    find(panel, JTextField.class).get(0).setText(" ; ");
    List<JCheckBox> boxes = find(panel, JCheckBox.class);
    boxes.get(0).setSelected(true);
    boxes.get(1).setSelected(true);
    find(panel, JTable.class).get(0).setValueAt("Order ID", 0, 0);
    // The type box holds two entries for this scenario.
    assertEquals(2, find(panel, ScenarioElementComboBox.class).get(0).getItemCount());
    editor.storeChanges();
    // Only the header in row 0 was edited, so only the first header name differs from the element
    // names. The element names id, item and note come back although the test never set them.
    assertEquals(Arrays.asList(";", true, true, CSVAdaptersTest.ORDERS, Arrays.asList("Order ID", "item", "note"), Arrays.asList("id", "item", "note")),
        Arrays.asList(config.getSeparator(), config.isSkipEmptyFields(), config.isDynamicColumnLookup(), config.getMsgTypeRef(),
            config.getHeaderNames(), config.getElementNames()));
    // A lone tab is stored as typed, so the trimming seen above does not empty a separator made
    // only of whitespace.
    find(panel, JTextField.class).get(0).setText("\t");
    editor.storeChanges();
    assertEquals("\t", config.getSeparator());
  }

  @Test
  void deserializerEditorStoresATypeChosenLaterAndNoLookupItGreysOut() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setSkip(1);
    CSVDeSerializerEditor editor = new CSVDeSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(CSVAdaptersTest.SCENARIO), config);
    // Index 1 is the ORDERS type. Choosing it after initialize, on a config without a type, is
    // enough for storeChanges to set the reference.
    find(editor.getComponent(), ScenarioElementComboBox.class).get(0).setSelectedIndex(1);
    editor.storeChanges();
    assertEquals(CSVAdaptersTest.ORDERS, config.getMsgTypeRef());

    config.setDynamicColumnLookup(true);
    // A second editor on the same config, this time without the type box shown.
    editor = new CSVDeSerializerEditor();
    editor.initialize(new ScenarioFolder(CSVAdaptersTest.SCENARIO), config);
    // With skip set to 0, dynamic column lookup is stored as false although the config had it
    // true.
    find(editor.getComponent(), JFormattedTextField.class).get(0).setValue(0);
    editor.storeChanges();
    assertEquals(Arrays.asList(0, false), Arrays.asList(config.getSkip(), config.isDynamicColumnLookup()));
  }

  @Test
  void serializerEditorStoresFieldsAndType() throws Exception
  {
    CSVSerializerConfig config = new CSVSerializerConfig();
    CSVSerializerEditor editor = new CSVSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(CSVAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    List<JTextField> fields = find(panel, JTextField.class);
    // "\\t" is a backslash and a t, and it is stored unchanged rather than turned into a tab.
    fields.get(0).setText("\\t");
    // An empty quote field is stored as the char 0.
    fields.get(1).setText("");
    fields.get(3).setText("ID\tITEM");
    ScenarioElementComboBox<?> types = find(panel, ScenarioElementComboBox.class).get(0);
    assertEquals(2, types.getItemCount());
    types.setSelectedIndex(1);
    editor.storeChanges();
    // The untouched line end holds "\n", and the first line keeps its real tab.
    assertEquals(Arrays.asList("\\t", (char) 0, "ID\tITEM", "\n", CSVAdaptersTest.ORDERS),
        Arrays.asList(config.getSeparator(), config.getQuotechar(), config.getFirstLine(), config.getLineEnd(), config.getMsgTypeRef()));
  }
}
