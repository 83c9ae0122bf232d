/*
 * Checks the JSON deserializer's config three ways: a full write and read through its
 * serialization handler, a stream of version 1 built by hand, and the JSON deserializer and
 * serializer editors driven without a screen. The editor tests change components that find returns
 * by type and index. The settings helper flattens a deserializer config into one list, so a whole
 * config compares in one assertion.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.modell.ScenarioFolder;
import emds.util.StreamHelper;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The JSON deserializer's config handler, and the JSON editors headless on the scenario
 * src/test/resources/json (the XML schemas order, patient and xhtml; patient alone is in the FHIR
 * namespace).
 */
class JsonConfigsTest
{
  /**
   * Returns the nine values in a fixed order: encoding, namespace, four flags, behaviour, XSI flag
   * and schema reference. The expected list of the version-1 test follows this order position by
   * position.
   */
  private static List<Object> settings(JsonDeSerializerConfig config)
  {
    return Arrays.asList(config.getEncoding(), config.getNamespace(), config.isStrict(), config.isArrayAsContainer(),
        config.isRecursiveNames(), config.isCreateNullValues(), config.getBehaviour(), config.isWriteXsi(), config.getSchemaRef());
  }

  @Test
  void deserializerConfigReadsBackWhatWasWritten() throws Exception
  {
    JsonDeSerializerConfig config = new JsonDeSerializerConfig();
    config.setEncoding("ISO-8859-1");
    config.setNamespace("urn:x");
    config.setStrict(false);
    config.setArrayAsContainer(true);
    config.setRecursiveNames(false);
    config.setCreateNullValues(false);
    // A null behaviour goes through the stream too, and the list comparison expects it to read
    // back as null.
    config.setBehaviour(null);
    config.setWriteXsi(true);
    config.setSchemaRef(JsonAdaptersTest.PATIENT);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new JsonDeSerializerConfigSerialization().writeToExternal(config, out);
    JsonDeSerializerConfig copy = new JsonDeSerializerConfig();
    new JsonDeSerializerConfigSerialization().readFromExternal(copy, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(settings(config), settings(copy));
  }

  @Test
  void deserializerConfigOfVersion1KeepsTheDefaultsOfLaterFields() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A single version byte of 1, followed by the fields that version carries: encoding,
    // namespace, four flags and the behaviour as a null string. Nothing follows for the XSI flag
    // or the schema reference.
    out.write(1);
    StreamHelper.writeString(out, "UTF-16");
    StreamHelper.writeString(out, "urn:old");
    for (boolean flag : new boolean[] { true, true, false, false })
      StreamHelper.writeBoolean(out, flag);
    StreamHelper.writeString(out, null);
    JsonDeSerializerConfig config = new JsonDeSerializerConfig();
    // Set before reading, so the expected list shows that a version-1 stream leaves the XSI flag
    // as it was, while the schema reference stays null.
    config.setWriteXsi(true);
    new JsonDeSerializerConfigSerialization().readFromExternal(config, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(Arrays.asList("UTF-16", "urn:old", true, true, false, false, null, true, null), settings(config));
  }

  @Test
  void deserializerEditorOffersFhirSchemasAndStoresTheChanges() throws Exception
  {
    JsonDeSerializerConfig config = new JsonDeSerializerConfig();
    config.setNamespace("urn:stored");
    JsonDeSerializerEditor editor = new JsonDeSerializerEditor();
    editor.initialize(new ScenarioFolder(JsonAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    // The first text field shows the stored namespace, so initialize copies the config into the
    // panel.
    assertEquals("urn:stored", find(panel, JTextField.class).get(0).getText());
    List<JCheckBox> boxes = find(panel, JCheckBox.class);
    boxes.get(0).setSelected(false);
    boxes.get(1).setSelected(false);
    // After these changes and the new namespace, storing gives strict and recursive names false,
    // array-as-container true and no schema reference.
    find(panel, JComboBox.class).get(2).setSelectedIndex(0);
    find(panel, JTextField.class).get(0).setText("urn:mine");
    editor.storeChanges();
    assertEquals(Arrays.asList("urn:mine", false, false, true, null), Arrays.asList(config.getNamespace(), config.isStrict(),
        config.isRecursiveNames(), config.isArrayAsContainer(), config.getSchemaRef()));
    ScenarioElementComboBox<?> schemas = find(panel, ScenarioElementComboBox.class).get(0);
    // There are two entries; selecting index 1 stores the patient schema, the only one in the FHIR
    // namespace.
    assertEquals(2, schemas.getItemCount());
    schemas.setSelectedIndex(1);
    // Choosing the schema replaces the typed namespace with the FHIR namespace and turns strict
    // back on, although its box was unchecked before.
    editor.storeChanges();
    assertEquals(Arrays.asList(JsonDeSerializerConfig.FHIR_NAMESPACE, true, false, JsonAdaptersTest.PATIENT),
        Arrays.asList(config.getNamespace(), config.isStrict(), config.isCreateNullValues(), config.getSchemaRef()));
  }

  @Test
  void serializerEditorStoresTheChangesAndLocksGenericBoxesForAType() throws Exception
  {
    JsonSerializerConfig config = new JsonSerializerConfig();
    config.setWriteAll(false);
    JsonSerializerEditor editor = new JsonSerializerEditor();
    editor.initialize(new ScenarioFolder(JsonAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    List<JCheckBox> boxes = find(panel, JCheckBox.class);
    boxes.get(0).setSelected(false);
    // Unchecking the first box and checking the second store as ident false and consider-XSI true;
    // write-all keeps the false set on the config.
    boxes.get(1).setSelected(true);
    editor.storeChanges();
    assertEquals(Arrays.asList(false, true, false), Arrays.asList(config.isIdent(), config.isConsiderXsi(), config.isWriteAll()));
    // Index 1 of the second scenario-element box sets the order type. Storing then forces
    // consider-XSI off and consider-XSI-nil and write-all on, and disables the second box, so the
    // earlier click on it no longer counts.
    find(panel, ScenarioElementComboBox.class).get(1).setSelectedIndex(1);
    editor.storeChanges();
    assertEquals(Arrays.asList(JsonAdaptersTest.ORDER, false, true, true, false), Arrays.asList(config.getTypeRef(),
        config.isConsiderXsi(), config.isConsiderXsiNil(), config.isWriteAll(), boxes.get(1).isEnabled()));
  }
}
