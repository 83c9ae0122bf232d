/*
 * Drives the text deserializer, serializer and splitter editors without a screen: it sets
 * components found in each panel, stores, and checks the config.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.JEncodingBox;

import java.awt.Component;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class TextEditorsTest
{
  @Test
  void deserializerEditorStoresEncodingAndLineMode() throws Exception
  {
    TextDeSerializerConfig config = new TextDeSerializerConfig();
    TextDeSerializerEditor editor = new TextDeSerializerEditor();
    editor.initialize(new ScenarioFolder("."), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).get(0).setSelectedItem("UTF-8");
    // The first check box stores as break-on-newline.
    find(panel, JCheckBox.class).get(0).setSelected(true);
    editor.storeChanges();
    assertEquals("UTF-8", config.getEncoding());
    assertTrue(config.isBreakOnNewline());
  }

  @Test
  void serializerEditorStoresEncodingAndElements() throws Exception
  {
    TextSerializerConfig config = new TextSerializerConfig();
    TextSerializerEditor editor = new TextSerializerEditor();
    editor.initialize(new ScenarioFolder("."), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).get(0).setSelectedItem("UTF-16");
    // The element list is stored exactly as typed, including the * entry.
    find(panel, JTextField.class).get(0).setText("line,*");
    editor.storeChanges();
    assertEquals("UTF-16", config.getEncoding());
    assertEquals("line,*", config.getNewLineOnElement());
  }

  @Test
  void splitterEditorStoresMarksAndRaisesASmallBuffer() throws Exception
  {
    TextSplitterConfig config = new TextSplitterConfig();
    TextSplitterEditor editor = new TextSplitterEditor();
    // initialized again for another config, the editor shows that config's fields
    editor.initialize(new ScenarioFolder("."), new TextSplitterConfig());
    // The panel is built here for the first config, so the second initialize has to refill a panel
    // that already exists.
    editor.getComponent();
    editor.initialize(new ScenarioFolder("."), config);
    List<JTextField> fields = find(editor.getComponent(), JTextField.class);
    fields.get(0).setText("MSH");
    // The escape is stored as the two characters backslash and r, not turned into a carriage
    // return.
    fields.get(1).setText("\\r");
    fields.get(2).setText("");
    fields.get(3).setText("100");
    editor.storeChanges();
    assertEquals("MSH", config.getMsgStart());
    assertEquals("\\r", config.getMsgEnd());
    assertEquals("", config.getMsgSeparator());
    // A buffer length of 100 is raised to 256 when stored.
    assertEquals(256, config.getBufferLength());
    fields.get(3).setText("abc");
    editor.storeChanges();
    // Text that is not a number stores as a buffer length of 1024.
    assertEquals(1024, config.getBufferLength());
  }
}
