/*
 * Drives the HL7 editors headless on the HL7 scenario. Each test initializes an editor with a
 * config and changes combo boxes, check boxes and text fields found with EditorComponents.find in
 * layout order. It then calls storeChanges and compares the config, so the list indexes stand for
 * fixed fields of the panel.
 */
package emds.epi.impl.adapter.hl7;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.modell.ScenarioFolder;

import java.awt.Component;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The HL7 editors headless: initialize, change fields, store, check the config.
 */
class HL7EditorsTest {

  @Test
  void inEditorStoresModeAndAlternateLookup() throws Exception {
    HL7InConfig config = new HL7InConfig();
    HL7InEditor editor = new HL7InEditor();
    editor.initialize(new ScenarioFolder(HL7AdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    List<JComboBox> boxes = find(panel, JComboBox.class);
    // As the assertion shows, box 0 at index 1 gives dynamic and lax both false, and check box 0
    // sets dontParseSimpleFields. Box 5 at index 2 gives alternate mode 1, and text field 1 holds
    // the alternate pattern.
    boxes.get(0).setSelectedIndex(1);
    find(panel, JCheckBox.class).get(0).setSelected(true);
    boxes.get(5).setSelectedIndex(2);
    find(panel, JTextField.class).get(1).setText("adt_$(MSH.9.2)");
    editor.storeChanges();
    assertEquals(Arrays.asList(false, false, true, 1, "adt_$(MSH.9.2)"), Arrays.asList(config.isDynamic(), config.isLax(),
        config.isDontParseSimpleFields(), config.getAlternateMessageLookupMode(), config.getAlternateMessageTypePattern()));

    // an alternate resolver class that cannot be loaded is refused, and nothing is stored
    boxes.get(5).setSelectedIndex(3);
    boxes.get(0).setSelectedIndex(2);
    // The alternate pattern is still adt_$(MSH.9.2), which loads no class; the lax choice made on
    // box 0 is dropped with it.
    assertThrows(TechnicalException.class, () -> editor.storeChanges());
    assertEquals(false, config.isLax());
  }

  @Test
  void outEditorStoresModeAndSequencesToIgnore() throws Exception {
    HL7OutConfig config = new HL7OutConfig();
    HL7OutEditor editor = new HL7OutEditor();
    editor.initialize(new ScenarioFolder(HL7AdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JComboBox.class).get(0).setSelectedIndex(2);
    List<JCheckBox> checks = find(panel, JCheckBox.class);
    // Box 0 at index 2 gives dynamic false and lax true. After check box 1 is cleared and check
    // box 4 ticked, the config holds the sequences Z* and X* and writes delimiters without
    // escaping.
    checks.get(1).setSelected(false);
    checks.get(4).setSelected(true);
    editor.storeChanges();
    assertEquals(Arrays.asList(false, true, Arrays.asList("Z*", "X*"), true), Arrays.asList(config.isDynamic(), config.isLax(),
        config.getSequencesToIgnore(), config.isWriteDelimitersWithoutEscaping()));
  }
}
