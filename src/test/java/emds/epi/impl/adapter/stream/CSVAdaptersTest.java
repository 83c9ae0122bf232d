/*
 * Runs the CSV deserializer and serializer on the orders type and on untyped input, comparing
 * printed XML or written text. deserialize configures a fresh CSVMessageDeSerializer and prints
 * the message it reads. serialize parses XML into a DOMMessage and writes it with the serializer
 * passed in, configuring that serializer again on every call. Further tests walk the lazy
 * StructuredValue view, round-trip the config handler and feed rows straight into the serializer's
 * transactional constructor.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.TransactionalConstructor;
import emds.epi.impl.messagestore.DOMMessage;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

/**
 * The CSV adapters configured and run as the engine runs them, on the message type
 * src/test/resources/csv/orders.xsd: orders/order/(id, item, note?) in urn:orders.
 */
class CSVAdaptersTest
{
  static final String SCENARIO = "src/test/resources/csv";
  /**
   * The orders message type of the scenario, used by the typed tests and the config round trip.
   */
  static final Reference<MessageType> ORDERS = new Reference<MessageType>(SCENARIO, MessageType.class, "orders");

  private static ByteArrayInputStream bytes(String text)
  {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static String deserialize(CSVDeSerializerConfig config, String csv) throws Exception
  {
    CSVMessageDeSerializer deserializer = new CSVMessageDeSerializer();
    deserializer.configure(SCENARIO, config);
    Message message = deserializer.createMessageFromStream(bytes(csv), new HashMap<String, String>(), false);
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  private static DOMMessage message(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace-aware, so the typed tests' elements carry urn:orders.
    factory.setNamespaceAware(true);
    return new DOMMessage(factory.newDocumentBuilder().parse(bytes(xml)), new HashMap<String, String>());
  }

  private static String serialize(CSVMessageSerializer serializer, CSVSerializerConfig config, String xml) throws Exception
  {
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(message(xml), out, new HashMap<String, Object>());
    return out.toString("ISO-8859-1");
  }

  @Test
  void deserializesWithoutTypeIntoGeneratedColumns() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    // Given as a backslash followed by t, and read as a tab, as the input shows.
    config.setSeparator("\\t");
    // Without a type, fields become column0, column1 and so on in urn:emds:csv. The empty middle
    // field stays as <column1/>, and lines may differ in their number of fields.
    assertEquals("<content xmlns=\"urn:emds:csv\"><line><column0>1</column0><column1>a b</column1></line>"
        + "<line><column0>2</column0><column1/><column2>x</column2></line></content>",
        deserialize(config, "1\ta b\n2\t\tx\n"));
  }

  @Test
  void deserializesWithTypeSkippingEmptyOptionalFields() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setMsgTypeRef(ORDERS);
    config.setSkipEmptyFields(true);
    // The empty item is kept because the type requires it, while the empty optional note is left
    // out. Line two's fourth field, beyond the type, is dropped.
    assertEquals("<orders xmlns=\"urn:orders\"><order><id>1</id><item/></order>"
        + "<order><id>2</id><item>pear</item><note>ripe</note></order></orders>",
        deserialize(config, "1,,\n2,pear,ripe,extra\n"));
  }

  @Test
  void deserializesColumnsNamedByTheHeaderLine() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setMsgTypeRef(ORDERS);
    // Both leading lines are skipped, and with dynamic lookup the second of them gives the column
    // names.
    config.setSkip(2);
    config.setDynamicColumnLookup(true);
    config.setHeaderNames(Arrays.asList("Item", "Order ID"));
    config.setElementNames(Arrays.asList("item", "id"));
    // Order ID and Item map to id and item by list position, and the output follows type order,
    // not header order. The unmapped header 1st note becomes _1st_note, its space replaced and a _
    // put before the leading digit.
    assertEquals("<orders xmlns=\"urn:orders\"><order><id>7</id><item>pear</item><_1st_note>n</_1st_note></order></orders>",
        deserialize(config, "title\nOrder ID,Item,1st note\n7,pear,n\n"));
  }

  @Test
  void walksLinesAndFieldsOfTheLazyContent() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setMsgTypeRef(ORDERS);
    config.setSkip(1);
    config.setSkipEmptyFields(true);
    CSVMessageDeSerializer deserializer = new CSVMessageDeSerializer();
    deserializer.configure(SCENARIO, config);
    // getContent gives a lazy view over the stream rather than a finished message; the first line,
    // head, is skipped.
    StructuredValue value = deserializer.getContent(StructuredValue.class, null, bytes("head\n1,apple,\n2,pear,ripe\n"));
    StringBuilder walk = new StringBuilder();
    NodeIterator lines = value.getRoot().getChildren();
    while (lines.hasNext())
    {
      StructuredNode line = lines.next();
      walk.append(line.getName().getLocalPart()).append(':');
      // id is a simple element without children.
      assertEquals(false, line.selectChildren(new QName("urn:orders", "id")).next().getChildren().hasNext());
      // With empty fields skipped, line one yields only 1 and apple.
      for (NodeIterator fields = line.getChildren(); fields.hasNext();)
        walk.append(' ').append(fields.next().getNodeValue(SimpleTypes.STRING, null));
      walk.append(" note=").append(line.getChildValue(new QName("urn:orders", "note"), SimpleTypes.STRING, "-")).append(';');
    }
    value.close();
    // For line one the walk records note=null, not the default "-".
    assertEquals("order: 1 apple note=null;order: 2 pear ripe note=ripe;", walk.toString());
  }

  @Test
  void configHandlerReadsBackWhatItWrote() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setEncoding("UTF-8");
    config.setSeparator(";");
    config.setQuoteChar('\'');
    config.setSkip(1);
    config.setMsgTypeRef(ORDERS);
    config.setDynamicColumnLookup(true);
    config.setHeaderNames(Arrays.asList("Order ID"));
    config.setElementNames(Arrays.asList("id"));
    config.setSkipEmptyFields(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new CSVDeSerializerConfigSerialization().writeToExternal(config, out);
    CSVDeSerializerConfig read = new CSVDeSerializerConfig();
    new CSVDeSerializerConfigSerialization().readFromExternal(read, new ByteArrayInputStream(out.toByteArray()));
    // The header and element name lists are checked through getColumnMap.
    assertEquals(Arrays.asList("UTF-8", ";", '\'', 1, ORDERS, true, config.getColumnMap(), true),
        Arrays.asList(read.getEncoding(), read.getSeparator(), read.getQuoteChar(), read.getSkip(), read.getMsgTypeRef(),
            read.isDynamicColumnLookup(), read.getColumnMap(), read.isSkipEmptyFields()));
  }

  @Test
  void serializesWithoutTypeFlatteningLeafValuesUnderTheHeadLine() throws Exception
  {
    CSVSerializerConfig config = new CSVSerializerConfig();
    config.setFirstLine(" A,B ");
    // The first line is trimmed to A,B. Every leaf value goes quoted onto its line in document
    // order, whatever its nesting, so b inside g becomes column two, and a short line gets no
    // padding.
    assertEquals("A,B\n\"1\",\"x,y\"\n\"2\"\n",
        serialize(new CSVMessageSerializer(), config, "<r><l><a>1</a><g><b>x,y</b></g></l><l><a>2</a></l></r>"));
  }

  @Test
  void serializesWithTypeInColumnOrderAndRefusesALineThatDoesNotFit() throws Exception
  {
    CSVSerializerConfig config = new CSVSerializerConfig();
    config.setMsgTypeRef(ORDERS);
    config.setSeparator("\\t");
    config.setFirstLine("id");
    CSVMessageSerializer serializer = new CSVMessageSerializer();
    // With the target marked as not newly created, the first line id is not written, as the
    // expected text shows.
    serializer.setTargetIsCreatedNew(false);
    // Values come tab-separated in the type's column order id, item, note. The missing item is
    // written as "", and an empty order as three empty values.
    assertEquals("\"1\"\t\"\"\t\"n\"\n\"\"\t\"\"\t\"\"\n", serialize(serializer, config,
        "<orders xmlns='urn:orders'><order><id>1</id><note>n</note></order><order/></orders>"));
    // item before id breaks the type's order, so the line is refused.
    assertThrows(ConfigurationException.class, () -> serialize(serializer, config,
        "<orders xmlns='urn:orders'><order><item>x</item><id>1</id></order></orders>"));
  }

  @Test
  void constructorWritesRowsAndLeavesOutRolledBackOnes() throws Exception
  {
    CSVSerializerConfig config = new CSVSerializerConfig();
    config.setSeparator(";");
    CSVMessageSerializer serializer = new CSVMessageSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Rows are pushed straight into the constructor instead of coming from a message; each closed
    // top-level element becomes one line.
    TransactionalConstructor constructor = (TransactionalConstructor) serializer.getMessageConstructor(out, null);
    QName row = new QName("row");
    QName cell = new QName("cell");
    constructor.createElement(row, null);
    constructor.addSimpleElement(cell, "1");
    constructor.closeElement();
    constructor.startTransaction();
    constructor.createElement(row, null);
    constructor.addSimpleElement(cell, "2");
    constructor.closeElement();
    // Row 2 was built inside the transaction, so the rollback keeps it out of the output.
    constructor.rollbackTransaction(null);
    constructor.startTransaction();
    constructor.createElement(row, null);
    constructor.createElement(cell, null);
    // An int given as content is written as its text, 3.
    constructor.addContent(3);
    constructor.closeElement();
    constructor.addSimpleElement(cell, "c");
    constructor.closeElement();
    constructor.commitTransaction();
    constructor.close();
    // Only rows 1 and 3 appear, quoted and separated by ';', with row 3's two cells on one line.
    assertEquals("\"1\"\n\"3\";\"c\"\n", out.toString("ISO-8859-1"));
  }
}
