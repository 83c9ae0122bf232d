/*
 * Checks fixed-width text output from two serializers. FieldValueSerializer takes its record
 * layouts from a scenario message type, and FixedLengthTextSerializer from an explicit column
 * table. Each is run two ways: on a parsed DOM message, and through its streaming
 * MessageConstructor. Both ways must give the same bytes, read back as ISO-8859-1. The editor
 * tests change Swing components, found by class and position, and then call storeChanges to write
 * them into the config.
 */
package emds.epi.impl.adapter.stream.serializer;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.JEncodingBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

/**
 * The fixed-width serializers configured and run as the engine runs them. The message type
 * src/test/resources/fixed/records.xsd has two record types: head (no: int, totalDigits 4; title:
 * maxLength 8) and item (code: length 3; qty: integer, totalDigits 3; note: no width).
 */
class FixedWidthSerializersTest
{
  /**
   * Serves both as the scenario id inside references and as the folder handed to configure and
   * ScenarioFolder.
   */
  static final String SCENARIO = "src/test/resources/fixed";
  /**
   * The head's title is longer than its maxLength of 8, so it is cut to "Inventor". The second
   * item has only a code, and LINES shows its qty written as 000. The note has no width and
   * appears on no line.
   */
  static final String RECORDS = "<records xmlns=\"urn:records\"><head><no>7</no><title>Inventory list</title></head>"
      + "<item><code>AB1</code><qty>42</qty><note>x</note></item><item><code>C</code></item></records>";
  /** Numbers right aligned with '0', text left aligned with ' ', a longer value cut to its width. */
  static final String LINES = "0007Inventor\nAB1042\nC  000\n";

  /**
   * Reference equality compares the scenario id, class and name, so a fresh reference built here
   * equals the one a config stores.
   */
  private static Reference<MessageType> type(String name)
  {
    return new Reference<MessageType>(SCENARIO, MessageType.class, name);
  }

  /**
   * The parser is namespace-aware so the elements keep the urn:records namespace that name() uses
   * in the constructor tests.
   */
  private static DOMMessage message(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return new DOMMessage(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
        new HashMap<String, String>());
  }

  /**
   * configure reads the field widths from the named type. It throws ConfigurationException for a
   * record type without widths, as recordTypeWithoutAnyWidthIsRefused expects.
   */
  private static FieldValueSerializer fieldValueSerializer(String typeName) throws Exception
  {
    FieldValueSerializerConfig config = new FieldValueSerializerConfig();
    config.setMsgTypeRef(type(typeName));
    FieldValueSerializer serializer = new FieldValueSerializer();
    serializer.configure(SCENARIO, config);
    return serializer;
  }

  /**
   * The id column is 3 wide and filled with '0' on the left, so 7 gives "007" and a missing id
   * gives "000". The name column is 5 wide and filled with '.' on the right, so "fig" gives
   * "fig..".
   */
  private static FixedLengthTextSerializer fixedLengthSerializer() throws Exception
  {
    FixedLengthSerializerConfig config = new FixedLengthSerializerConfig();
    config.setLineEnd("\r\n");
    config.setColumns(new ArrayList<SimpleNodeInfo>(Arrays.asList(
        new FixedColumnInfo("id", 3, true, '0'), new FixedColumnInfo("name", 5, false, '.'))));
    FixedLengthTextSerializer serializer = new FixedLengthTextSerializer();
    serializer.configure(SCENARIO, config);
    return serializer;
  }

  private static QName name(String localName)
  {
    return new QName("urn:records", localName);
  }

  /**
   * One record through the constructor: the first field as an element with content, the others
   * as simple elements.
   */
  private static void record(MessageConstructor constructor, String record, String... fields) throws Exception
  {
    // fields alternates names and values, so it needs an even length of at least 2. An odd count
    // fails at fields[i + 1].
    constructor.createElement(name(record), null);
    constructor.createElement(name(fields[0]), null);
    constructor.addContent(fields[1]);
    constructor.closeElement();
    // Starts at 2 because the first name/value pair was written above as element plus content.
    for (int i = 2; i < fields.length; i += 2)
      constructor.addSimpleElement(name(fields[i]), fields[i + 1]);
    constructor.closeElement();
  }

  @Test
  void fieldValueSerializerWritesEachRecordTypeInItsWidths() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    fieldValueSerializer("records").serializeMessage(message(RECORDS), out, new HashMap<String, Object>());
    assertEquals(LINES, out.toString("ISO-8859-1"));
  }

  @Test
  void fieldValueConstructorStreamsTheSameLinesEachWithItsOwnValues() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The second item carries no qty. Its expected "000" shows that the constructor keeps no value
    // from the first item's 42.
    MessageConstructor constructor = fieldValueSerializer("records").getMessageConstructor(out, new HashMap<String, Object>());
    constructor.createElement(name("records"), null);
    record(constructor, "head", "no", "7", "title", "Inventory list");
    record(constructor, "item", "code", "AB1", "qty", "42", "note", "x");
    record(constructor, "item", "code", "C");
    constructor.closeElement();
    // The assertion reads the output only after close has ended the message.
    constructor.close();
    assertEquals(LINES, out.toString("ISO-8859-1"));
  }

  @Test
  void recordTypeWithoutAnyWidthIsRefused()
  {
    // The "unsized" type defines no width at all, so configure refuses it.
    assertThrows(ConfigurationException.class, () -> fieldValueSerializer("unsized"));
  }

  @Test
  void fixedLengthSerializerWritesTheColumnTable() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The name comes before the id in the input, but the output follows the column order: id, then
    // name. The extra x element is not written.
    fixedLengthSerializer().serializeMessage(message("<lines><line><name>apple</name><id>7</id><x>?</x></line>"
        + "<line><name>fig</name></line></lines>"), out, new HashMap<String, Object>());
    assertEquals("007apple\r\n000fig..\r\n", out.toString("ISO-8859-1"));
  }

  @Test
  void fixedLengthConstructorStreamsEachLineWithItsOwnValues() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MessageConstructor constructor = fixedLengthSerializer().getMessageConstructor(out, new HashMap<String, Object>());
    constructor.createElement(name("lines"), null);
    record(constructor, "line", "name", "apple", "id", "7");
    record(constructor, "line", "name", "fig");
    constructor.closeElement();
    constructor.close();
    assertEquals("007apple\r\n000fig..\r\n", out.toString("ISO-8859-1"));
  }

  @Test
  void fieldValueEditorStoresEncodingTypeAndLineEnd() throws Exception
  {
    FieldValueSerializerConfig config = new FieldValueSerializerConfig();
    config.setMsgTypeRef(type("unsized"));
    FieldValueSerializerEditor editor = new FieldValueSerializerEditor();
    editor.showMessageType(true);
    // The config starts on "unsized", so storing "records" proves the combo selection was taken
    // over.
    editor.initialize(new ScenarioFolder(SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).get(0).setSelectedItem("UTF-8");
    // Index 0 of the combo is the "records" type, as the assertion shows.
    find(panel, ScenarioElementComboBox.class).get(0).setSelectedIndex(0);
    // The third radio button stores "\r" as the line end.
    find(panel, JRadioButton.class).get(2).setSelected(true);
    editor.storeChanges();
    assertEquals(Arrays.asList("UTF-8", type("records"), "\r"), Arrays.asList(config.getEncoding(), config.getMsgTypeRef(), config.getLineEnd()));
  }

  /**
   * A key pressed on the table, as the focused table would hand it to its key listeners.
   */
  private static void press(JTable table, int keyCode)
  {
    // The event goes straight to the table's key listeners, bypassing the event queue, so only key
    // listeners are exercised, not key bindings.
    KeyEvent event = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED);
    for (KeyListener listener : table.getKeyListeners())
      listener.keyPressed(event);
  }

  @Test
  void fixedLengthEditorInsertsAndDeletesColumnsWithTheKeys() throws Exception
  {
    FixedLengthSerializerConfig config = new FixedLengthSerializerConfig();
    config.getColumns().add(new FixedColumnInfo("id", 3, true, '0'));
    config.getColumns().add(new FixedColumnInfo("name", 5, false, ' '));
    FixedLengthSerializerEditor editor = new FixedLengthSerializerEditor();
    editor.initialize(new ScenarioFolder(SCENARIO), config);
    JTable table = find(editor.getComponent(), JTable.class).get(0);
    // Insert with row 1 ("name") selected gives id, new, name. Delete with row 0 selected then
    // leaves new, name.
    table.setRowSelectionInterval(1, 1);
    press(table, KeyEvent.VK_INSERT);
    table.setRowSelectionInterval(0, 0);
    press(table, KeyEvent.VK_DELETE);
    // Column 2 holds the width, so row 0 ("new") gets 7. This gives "new:7".
    table.setValueAt(7, 0, 2);
    editor.storeChanges();
    List<String> columns = new ArrayList<String>();
    for (SimpleNodeInfo column : config.getColumns())
      columns.add(column.getName() + ":" + ((FixedColumnInfo) column).cwidth);
    assertEquals(Arrays.asList("new:7", "name:5"), columns);
    // The line end was never set in this test and is stored as "\n".
    assertEquals("\n", config.getLineEnd());
  }
}
