package emds.epi.impl.adapter.stream.filter;

import static emds.epi.impl.adapter.EditorComponents.find;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.StreamFilterDisplay;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.modell.ScenarioFolder;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configurable stream filters and their editors, joined as Run joins them. The Java filter's
 * scenario is a temporary folder holding the user stream classes compiled from
 * src/test/resources/filter.
 */
class ConfigurableStreamFiltersTest {

  @TempDir
  static Path scenario;

  @BeforeAll
  static void compileUserStreamClasses() {
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", scenario.toString(),
        "src/test/resources/filter/UpperCaseInputStream.java", "src/test/resources/filter/UpperCaseOutputStream.java");
    assertEquals(0, rc);
  }

  private static Message message;

  private static byte[] inbound(InboundStreamStep step, StreamStepConfig config, byte[] data) throws Exception {
    step.configure(config, new ScenarioElement(scenario.toString(), "test"));
    message = new DOMMessage(null, new HashMap<String, String>());
    step.onPreProcessing(new HashMap<String, Object>());
    InputStream in = step.getInputStream(new ByteArrayInputStream(data));
    byte[] result = in.readAllBytes();
    in.close();
    step.onPostProcessing(message);
    return result;
  }

  private static byte[] outbound(OutboundStreamStep step, StreamStepConfig config, byte[] data) throws Exception {
    step.configure(config, new ScenarioElement(scenario.toString(), "test"));
    ByteArrayOutputStream target = new ByteArrayOutputStream();
    OutputStream out = step.getOutputStream(target);
    step.onPreProcessing(new DOMMessage(null, null), new HashMap<String, Object>());
    out.write(data);
    out.close();
    step.onPostProcessing();
    return target.toByteArray();
  }

  private static JButton button(Component component, String text) {
    for (JButton button : find(component, JButton.class))
      if (button.getText().equals(text))
        return button;
    throw new AssertionError("no button " + text);
  }

  private static JavaFilterConfig javaConfig(String className, String stepDescriptorName) {
    JavaFilterConfig config = new JavaFilterConfig();
    config.setClassName(className);
    config.setStepDescriptorName(stepDescriptorName);
    return config;
  }

  @Test
  void byteTranslationReplacesAndDropsBytesBothWays() throws Exception {
    TranslationConfig config = new TranslationConfig();
    config.put('&', " und ");
    config.put('-', "");
    config.put('|', "\\t");
    byte[] text = "Grüße--&Köln|".getBytes(ISO_8859_1);
    assertEquals("Gruesse und Koeln\t", new String(inbound(new ByteTranslationFilter(), config, text), ISO_8859_1));
    assertEquals("Gruesse und Koeln\t", new String(outbound(new ByteTranslationFilter(), config, text), ISO_8859_1));
  }

  @Test
  void decorateFramesTheMessage() throws Exception {
    DecorateStreamFilterConfig config = new DecorateStreamFilterConfig();
    config.setEncodedMessageStart("\\x02");
    config.setEncodedMessageEnd("\\x03\\r\\n");
    assertEquals("\u0002MSG\u0003\r\n", new String(outbound(new DecorateStreamFilter(), config, "MSG".getBytes(ISO_8859_1)), ISO_8859_1));
  }

  @Test
  void decorateEscapesAreCheckedAndStoredCanonically() throws Exception {
    assertEquals("\\r\\n\\x1b\\\\A", DecorateStreamFilterEditor.checkEncodedString("\\x0d\\x0A\\x1b\\\\\\x41"));
    assertEquals("xq", DecorateStreamFilterEditor.checkEncodedString("\\xq"));
    assertNull(DecorateStreamFilterEditor.checkEncodedString(""));
    for (String malformed : new String[] { "\\q", "\\x4", "\\x4g" })
      assertThrows(ConfigurationException.class, () -> DecorateStreamFilterEditor.checkEncodedString(malformed));
  }

  @Test
  void javaFilterWrapsTheStreamInTheUserClass() throws Exception {
    byte[] data = "hello".getBytes(ISO_8859_1);
    assertEquals("HELLO", new String(inbound(new JavaFilter(), javaConfig("UpperCaseInputStream", "JavaInboundFilter"), data), ISO_8859_1));
    assertEquals("HELLO", new String(outbound(new JavaFilter(), javaConfig("UpperCaseOutputStream", "JavaOutboundFilter"), data), ISO_8859_1));
  }

  @Test
  void javaFilterRefusesUnfitClasses() throws Exception {
    ScenarioElement owner = new ScenarioElement(scenario.toString(), "test");
    ConfigurationException missing = assertThrows(ConfigurationException.class,
        () -> new JavaFilter().configure(javaConfig("NoSuchStream", "JavaInboundFilter"), owner));
    assertTrue(missing.getCause() instanceof ClassNotFoundException);
    assertThrows(ConfigurationException.class,
        () -> new JavaFilter().configure(javaConfig("UpperCaseOutputStream", "JavaInboundFilter"), owner));
    JavaFilter noConstructor = new JavaFilter();
    noConstructor.configure(javaConfig("java.io.ByteArrayInputStream", "JavaInboundFilter"), owner);
    TechnicalException refused = assertThrows(TechnicalException.class,
        () -> noConstructor.getInputStream(new ByteArrayInputStream(new byte[0])));
    assertTrue(refused.getCause() instanceof NoSuchMethodException);
  }

  @Test
  void messageDigestPassesTheBytesAndSetsTheProperty() throws Exception {
    MessageDigestConfig config = new MessageDigestConfig();
    byte[] data = "MSG".getBytes(ISO_8859_1);
    assertArrayEquals(data, inbound(new MessageDigestStreamFilter(), config, data));
    assertEquals("1b7ef95d69775316be10f7090f2d62fa", message.getProperties().get("MD5"));
    config.setAlgorithm("SHA-256");
    config.setAsHex(false);
    inbound(new MessageDigestStreamFilter(), config, data);
    assertEquals("GmDE+Zgyaz5Fu3lwpm3mftLL6gSSG/0/szeoocIR4pw=", message.getProperties().get("SHA-256"));
  }

  @Test
  void byteTranslationEditorStoresTheTable() throws Exception {
    TranslationConfig config = new TranslationConfig();
    ByteTranslationFilterEditor editor = new ByteTranslationFilterEditor();
    editor.initialize(new ScenarioFolder(scenario.toString()), config);
    Component component = editor.getComponent();
    find(component, JTextField.class).get(0).setText("umlauts");
    JTable table = find(component, JTable.class).get(0);
    // sorted by byte value: c4 d6 dc df e4 f6 fc
    assertEquals("df", table.getValueAt(3, 1));
    table.setValueAt("sz", 3, 2);
    table.getSelectionModel().setSelectionInterval(0, 0);
    button(component, "container.remove").doClick();
    editor.storeChanges(config);
    assertEquals("umlauts", config.getName());
    assertEquals(6, config.getMappings().size());
    assertEquals(0xd6, config.getMappings().get(0).getByteValue());
    assertEquals("sz", config.getMappings().get(2).repl);
  }

  @Test
  void decorateEditorStoresEscapesAndRefusesMalformedOnes() throws Exception {
    DecorateStreamFilterConfig config = new DecorateStreamFilterConfig();
    config.setEncodedMessageStart("\\x02");
    DecorateStreamFilterEditor editor = new DecorateStreamFilterEditor();
    editor.initialize(null, config);
    List<JTextField> fields = find(editor.getComponent(), JTextField.class);
    assertEquals("\\x02", fields.get(2).getText());
    fields.get(3).setText("\\x03\\x0d");
    editor.storeChanges(config);
    assertEquals("\\x03\\r", config.getEncodedMessageEnd());
    fields.get(2).setText("\\q");
    assertThrows(ConfigurationException.class, () -> editor.storeChanges(config));
  }

  @Test
  void javaFilterEditorValidatesAndStoresTheClass() throws Exception {
    JavaFilterConfig config = javaConfig("NoSuchStream", "JavaInboundFilter");
    StreamFilterDisplay editor = new JavaFilterEditor();
    editor.initialize(new ScenarioFolder(scenario.toString()), config);
    Component component = editor.getComponent();
    List<JTextField> fields = find(component, JTextField.class);
    JButton validate = button(component, "container.validate");
    validate.doClick();
    assertEquals("failed to load class: exception.failed_to_load_class_NoSuchStream", fields.get(3).getText());
    fields.get(2).setText("UpperCaseInputStream");
    validate.doClick();
    assertEquals("ok", fields.get(3).getText());
    editor.storeChanges(config);
    assertEquals("UpperCaseInputStream", config.getClassName());
  }

  @Test
  void messageDigestEditorStoresAlgorithmAndFormat() throws Exception {
    MessageDigestConfig config = new MessageDigestConfig();
    MessageDigestEditor editor = new MessageDigestEditor();
    editor.initialize(null, config);
    List<JComboBox> boxes = find(editor.getComponent(), JComboBox.class);
    boxes.get(0).setSelectedItem("SHA-256");
    boxes.get(1).setSelectedItem("Base64");
    editor.storeChanges(config);
    assertEquals("SHA-256", config.getAlgorithm());
    assertFalse(config.isAsHex());
  }
}
