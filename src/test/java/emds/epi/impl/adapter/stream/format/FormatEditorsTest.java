/*
 * Fills the components of the serializer and parser editors headless over the test scenario folder
 * and checks what storeChanges writes into their configs. Each test shows the message type box,
 * picks an encoding, ticks the first check box and selects a type by name before storing.
 */
package emds.epi.impl.adapter.stream.format;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.JEncodingBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The format editors headless, with the message type box shown.
 */
class FormatEditorsTest
{
  private static void select(Component panel, String typeName)
  {
    // Uses the first type box found; every item whose text contains typeName is selected in turn,
    // so the last match wins.
    ScenarioElementComboBox<?> types = find(panel, ScenarioElementComboBox.class).get(0);
    for (int i = 0; i < types.getItemCount(); i++)
    {
      if (types.getItemAt(i).toString().contains(typeName))
        types.setSelectedIndex(i);
    }
  }

  @Test
  void serializerEditorStoresEncodingTruncationAndType() throws Exception
  {
    DefaultSerializerConfig config = new DefaultSerializerConfig();
    DefaultSerializerEditor editor = new DefaultSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(FormatAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).get(0).setSelectedItem("UTF-8");
    // In this editor the first check box is the truncation switch; ticked, it stores TRUNCATE as
    // the exceed behaviour.
    find(panel, JCheckBox.class).get(0).setSelected(true);
    select(panel, "stock");
    editor.storeChanges();
    assertEquals(Arrays.asList("UTF-8", "TRUNCATE", "stock"),
        Arrays.asList(config.getEncoding(), config.getFixedLengthExceedBehaviour(), config.getMsgTypeRef().getName()));
  }

  @Test
  void parserEditorStoresEncodingCardinalityAndType() throws Exception
  {
    DefaultParserConfig config = new DefaultParserConfig();
    // Set before initialize and not touched in the editor, the buffer size must still be 512 after
    // storeChanges.
    config.setBufferSize(512);
    DefaultParserEditor editor = new DefaultParserEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(FormatAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).get(0).setSelectedItem("UTF-16");
    // In this editor the first check box stores the cardinality check.
    find(panel, JCheckBox.class).get(0).setSelected(true);
    select(panel, "orders");
    editor.storeChanges();
    assertEquals(Arrays.asList("UTF-16", 512, true, "orders"), Arrays.asList(config.getEncoding(), config.getBufferSize(),
        config.isCheckCardinality(), config.getMsgTypeRef().getName()));
  }
}
