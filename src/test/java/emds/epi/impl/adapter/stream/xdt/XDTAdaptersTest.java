/*
 * Checks the XDT adapters against sample.ldt and the "ldt" message type. Deserializing the sample
 * gives a DOM document, whose texts are read by local name in any namespace. Altered copies of the
 * sample show that the sequence and version checks throw ConfigurationException unless turned off.
 * Serializing the same content must reproduce the sample byte for byte. Further tests check that
 * the config serialization reads back what it wrote, that XdtFilter offers only "ldt", and that
 * both editors store their settings.
 */
package emds.epi.impl.adapter.stream.xdt;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The XDT adapters configured and run as the engine runs them, on the message type
 * src/test/resources/xdt/ldt.xsd (version LDT1014.01, sets header 8220, report 8201 with result
 * groups, trailer 8221) and its file sample.ldt (ISO-8859-1, CRLF).
 */
class XDTAdaptersTest
{
  static final String SCENARIO = "src/test/resources/xdt";
  /**
   * Shared by all tests; the expected values compare against it through Reference.equals.
   */
  static final Reference<MessageType> LDT = new Reference<MessageType>(SCENARIO, MessageType.class, "ldt");

  private static byte[] sample() throws Exception
  {
    // Read fresh on each call, so tests can alter their own copy.
    return Files.readAllBytes(Paths.get(SCENARIO, "sample.ldt"));
  }

  private static Document deserialize(XDTDeSerializerConfig config, byte[] xdt) throws Exception
  {
    // Sets the message type on the given config, so callers only choose the charset and checks.
    config.setMsgTypeRef(LDT);
    XDTMessageDeSerializer deserializer = new XDTMessageDeSerializer();
    deserializer.configure(SCENARIO, config);
    return deserializer.createMessageFromStream(new ByteArrayInputStream(xdt), new HashMap<String, String>(), false)
        .getContent(DOMRepresentation.class).getDocument();
  }

  private static List<String> texts(Document document, String name)
  {
    List<String> texts = new ArrayList<String>();
    // The "*" namespace matches any namespace, so the values come in document order whatever
    // prefix the type gives them. The list is empty when the name is absent.
    for (int i = 0; i < document.getElementsByTagNameNS("*", name).getLength(); i++)
      texts.add(document.getElementsByTagNameNS("*", name).item(i).getTextContent());
    return texts;
  }

  @Test
  void deserializerGivesTypedValues() throws Exception
  {
    Document message = deserialize(new XDTDeSerializerConfig(), sample());
    // There is one record_length per set in document order: the header, two reports and the
    // trailer. The XML serialized below has no such elements, yet its output matches these bytes.
    assertEquals(Arrays.asList("74", "150", "127", "44"), texts(message, "record_length"));
    assertEquals(Arrays.asList("123", "124"), texts(message, "patient_id"));
    assertEquals(Arrays.asList("M\u00fcller", "Schmidt"), texts(message, "name"));
    // The second report's empty birth date becomes an empty string and is not dropped.
    assertEquals(Arrays.asList("1970-03-15", ""), texts(message, "birth_date"));
    assertEquals(Arrays.asList("09:30:00", "10:15:00"), texts(message, "taken_at"));
    assertEquals(Arrays.asList("5.4", "14", "4.1"), texts(message, "value"));
    assertEquals(Arrays.asList("395"), texts(message, "total_length"));
  }

  @Test
  void deserializerChecksSequenceAndVersion() throws Exception
  {
    // The sample is decoded as ISO-8859-1, so each byte maps to one char and getBytes restores the
    // original bytes. This keeps the ü line intact after the replace.
    String xdt = new String(sample(), StandardCharsets.ISO_8859_1);
    // Swaps two adjacent lines of the first report, putting its fields out of the order the type
    // defines.
    byte[] swapped = xdt.replace("0153000000123\r\n0153101M\u00fcller", "0153101M\u00fcller\r\n0153000000123")
        .getBytes(StandardCharsets.ISO_8859_1);
    byte[] otherVersion = xdt.replace("LDT1014.01", "LDT1013.01").getBytes(StandardCharsets.ISO_8859_1);
    assertThrows(ConfigurationException.class, () -> deserialize(new XDTDeSerializerConfig(), swapped));
    assertThrows(ConfigurationException.class, () -> deserialize(new XDTDeSerializerConfig(), otherVersion));
    // With both checks off, the altered inputs parse. The names keep their values and the version
    // is taken as written.
    XDTDeSerializerConfig unchecked = new XDTDeSerializerConfig();
    unchecked.setCheckSequence(false);
    unchecked.setCheckVersion(false);
    assertEquals(Arrays.asList("M\u00fcller", "Schmidt"), texts(deserialize(unchecked, swapped), "name"));
    assertEquals(Arrays.asList("LDT1013.01"), texts(deserialize(unchecked, otherVersion), "version"));
  }

  @Test
  void serializerWritesLinesWithLengthsAndCharset() throws Exception
  {
    // The XML holds the sample's values but no record lengths, and an empty total_length. Matching
    // sample() exactly means the serializer fills in these lengths, the charset and the line ends
    // itself.
    String xml = "<ldt xmlns='http://xdt.vendor.example/LDT1014.01'><header><sender>991234500</sender></header>"
        + "<report><patient_id>123</patient_id><name>M\u00fcller</name><birth_date>1970-03-15</birth_date><taken_at>09:30:00</taken_at>"
        + "<result><test>GLU</test><value>5.4</value><unit>mmol/l</unit></result><result><test>HB</test><value>14</value></result></report>"
        + "<report><patient_id>124</patient_id><name>Schmidt</name><birth_date/><taken_at>10:15:00</taken_at>"
        + "<result><test>K</test><value>4.1</value><unit>mmol/l</unit></result></report><trailer><total_length/></trailer></ldt>";
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    XDTSerializerConfig config = new XDTSerializerConfig();
    config.setMsgTypeRef(LDT);
    XDTMessageSerializer serializer = new XDTMessageSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(new DOMMessage(document, new HashMap<String, String>()), out, new HashMap<String, Object>());
    assertArrayEquals(sample(), out.toByteArray());
  }

  @Test
  void configSerializationReadsBackWhatItWrote() throws Exception
  {
    // checkSequence is left at its default. Reading it back as true shows the default is true and
    // that it survives the round trip.
    XDTDeSerializerConfig config = new XDTDeSerializerConfig();
    config.setMsgTypeRef(LDT);
    config.setCharset(XDTCharset.IBM437);
    config.setCheckVersion(false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XDTDeSerializerConfigSerialization().writeToExternal(config, out);
    XDTDeSerializerConfig read = new XDTDeSerializerConfig();
    new XDTDeSerializerConfigSerialization().readFromExternal(read, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(Arrays.asList(LDT, XDTCharset.IBM437, true, false),
        Arrays.asList(read.getMsgTypeRef(), read.getCharset(), read.isCheckSequence(), read.isCheckVersion()));
  }

  @Test
  @SuppressWarnings({ "unchecked", "rawtypes" })
  void filterOffersXdtTypesOnly() throws Exception
  {
    List<String> accepted = new ArrayList<String>();
    ScenarioFolder scenario = new ScenarioFolder(SCENARIO);
    // getInfos returns a raw list, hence the unchecked cast. Each message-type info of the
    // scenario is put to the filter.
    for (ScenarioElementInfo info : (List<ScenarioElementInfo>) scenario.getInfos("MessageType"))
    {
      if (new XdtFilter().accept(scenario, info))
        accepted.add(info.getName());
    }
    assertEquals(Arrays.asList("ldt"), accepted);
  }

  @Test
  void deserializerEditorStoresTypeCharsetAndChecks() throws Exception
  {
    XDTDeSerializerConfig config = new XDTDeSerializerConfig();
    XDTDeSerializerEditor editor = new XDTDeSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(SCENARIO), config);
    Component panel = editor.getComponent();
    // Index 1 of the type combo is "ldt", as the assertion shows.
    find(panel, ScenarioElementComboBox.class).get(0).setSelectedIndex(1);
    // The charset box is the second JComboBox found in the panel.
    find(panel, JComboBox.class).get(1).setSelectedItem(XDTCharset.LATIN9);
    // Clearing the first checkbox turns off the sequence check. The version check keeps its
    // default, true.
    find(panel, JCheckBox.class).get(0).setSelected(false);
    editor.storeChanges();
    assertEquals(Arrays.asList(LDT, XDTCharset.LATIN9, false, true),
        Arrays.asList(config.getMsgTypeRef(), config.getCharset(), config.isCheckSequence(), config.isCheckVersion()));
  }

  @Test
  void serializerEditorStoresTypeAndCharset() throws Exception
  {
    XDTSerializerConfig config = new XDTSerializerConfig();
    XDTSerializerEditor editor = new XDTSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, ScenarioElementComboBox.class).get(0).setSelectedIndex(1);
    // Only the type and charset are stored. This editor's test changes no checkbox.
    find(panel, JComboBox.class).get(1).setSelectedItem(XDTCharset.ASCII);
    editor.storeChanges();
    assertEquals(Arrays.asList(LDT, XDTCharset.ASCII), Arrays.asList(config.getMsgTypeRef(), config.getCharset()));
  }
}
