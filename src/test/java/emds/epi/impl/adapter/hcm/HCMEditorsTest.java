/*
 * Drives the HCM editors headless. Each test builds a config and shows the message type box, then
 * initializes the editor on the HCM scenario folder. It flips toggle buttons found with
 * EditorComponents.find in layout order and checks what storeChanges writes back into the config.
 */
package emds.epi.impl.adapter.hcm;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.modell.ScenarioFolder;

import java.util.List;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

/**
 * The HCM editors headless, with the message type box shown (on the scenario of HCMAdaptersTest).
 */
class HCMEditorsTest
{
  /**
   * Set in the config before initialize and expected back, unchanged, after storeChanges.
   */
  private static final Reference<MessageType> AB = new Reference<MessageType>(HCMAdaptersTest.SCENARIO, MessageType.class, "AB");

  @Test
  void deserializerEditorStoresEmptyFieldsAndLineEnd() throws Exception
  {
    HCMDeserializerConfig config = new HCMDeserializerConfig();
    config.setMsgTypeRef(AB);
    HCMDeserializerEditor editor = new HCMDeserializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(HCMAdaptersTest.SCENARIO), config);
    List<JToggleButton> buttons = find(editor.getComponent(), JToggleButton.class);
    // As the assertion shows, toggle 0 sets writeEmptyValues and toggle 2 picks the "\n" line
    // delimiter.
    buttons.get(0).setSelected(true);
    buttons.get(2).setSelected(true);
    editor.storeChanges();
    assertEquals(List.of(true, "\n", AB), List.of(config.isWriteEmptyValues(), config.getLineDelimiter(), config.getMsgTypeRef()));
  }

  @Test
  void deserializerEditorStoresNoTypeWhenNoneWasChosen() throws Exception
  {
    HCMDeserializerConfig config = new HCMDeserializerConfig();
    HCMDeserializerEditor editor = new HCMDeserializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(HCMAdaptersTest.SCENARIO), config);
    // With no type in the config and none chosen in the box, the stored reference stays null
    // rather than becoming some default type.
    editor.storeChanges();
    assertNull(config.getMsgTypeRef());
  }

  @Test
  void serializerEditorIsUnchangedWithNoTypeStoredOrChosen() throws Exception
  {
    HCMSerializerEditor editor = new HCMSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(HCMAdaptersTest.SCENARIO), new HCMSerializerConfig());
    // Initializing alone, with no type stored or chosen, must not count as a change.
    assertFalse(editor.hasChanged());
  }

  @Test
  void serializerEditorStoresTruncationAndLineEnd() throws Exception
  {
    HCMSerializerConfig config = new HCMSerializerConfig();
    config.setMsgTypeRef(AB);
    HCMSerializerEditor editor = new HCMSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(HCMAdaptersTest.SCENARIO), config);
    List<JToggleButton> buttons = find(editor.getComponent(), JToggleButton.class);
    // Toggle 0 sets truncateValues and toggle 3 picks "\r"; the type reference set before
    // initialize is kept.
    buttons.get(0).setSelected(true);
    buttons.get(3).setSelected(true);
    editor.storeChanges();
    assertEquals(List.of(true, "\r", AB), List.of(config.isTruncateValues(), config.getLineDelimiter(), config.getMsgTypeRef()));
  }
}
