/*
 * Runs the EDIFACT and X12 deserializer, serializer, config serialization and file splitter the
 * way the engine runs them: build a config, call configure with the scenario folder, then feed a
 * byte stream. parse turns EDI text into a Message, and xml prints that message's DOM. write
 * serializes a Message back to UTF-8 text, so tests chain parse and write for round trips. Dynamic
 * mode yields generic XML with positional S_ names, while non-dynamic mode yields a document
 * shaped by the message type found in the scenario.
 */
package emds.epi.impl.adapter.stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

/**
 * The EDI adapters configured and run as the engine runs them, on the scenario
 * src/test/resources/edi: an EDIFACT ORDERS interchange with UNA (orders.edi), an X12 850
 * (po850.x12) and their message types ORDERS_D_96A and X12_850.
 */
class EDIAdaptersTest {

  /**
   * Folder passed to every configure call; message types and the test files are read from it.
   */
  static final String SCENARIO = "src/test/resources/edi";

  /** Without UNA, with configured separators: segments end at a line feed. */
  static final String CONFIGURED = "UNH|1|ORDERS^D^96A^UN\nBGM|220|A\\|B|9\nUNT|3|1\n";

  private static String text(String file) throws Exception {
    // Reads a scenario file as UTF-8, the same charset write decodes with, so its text can be
    // compared with serializer output.
    return new String(Files.readAllBytes(Paths.get(SCENARIO, file)), UTF_8);
  }

  private static EDIInConfig in(boolean dynamic, boolean x12) {
    EDIInConfig config = new EDIInConfig();
    config.setDynamic(dynamic);
    config.setAnsiX12(x12);
    // The pattern builds the type name from the ST segment's first element: ST01 850 gives
    // X12_850. EDIFACT configs leave it unset.
    if (x12)
      config.setMessageTypePattern("X12_$(ST.1)");
    return config;
  }

  private static EDIOutConfig out(boolean dynamic, boolean x12) {
    EDIOutConfig config = new EDIOutConfig();
    // write decodes the output bytes as UTF-8, so this encoding has to match.
    config.setEncoding("UTF-8");
    config.setDynamic(dynamic);
    config.setAnsiX12(x12);
    // null leaves EDIFACT output without a type name pattern.
    config.setMessageTypePattern(x12 ? "X12_$(ST.1)" : null);
    return config;
  }

  private static Message parse(EDIInConfig config, String edi) throws Exception {
    EdiDeSerializer deserializer = new EdiDeSerializer();
    deserializer.configure(SCENARIO, config);
    return deserializer.createMessageFromStream(new ByteArrayInputStream(edi.getBytes(UTF_8)), new HashMap<String, String>(), false);
  }

  private static String write(EDIOutConfig config, Message message) throws Exception {
    EDIOutSerializer serializer = new EDIOutSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    serializer.serializeMessage(message, bytes, new HashMap<String, Object>());
    return bytes.toString("UTF-8");
  }

  private static String xml(Message message) throws Exception {
    StringWriter xml = new StringWriter();
    javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    // Prints the DOM with no XML declaration, so assertions can match the text with startsWith and
    // contains.
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  @Test
  void deserializerReadsEdifactDynamicTypedAndWithConfiguredSeparators() throws Exception {
    String generic = xml(parse(in(true, false), text("orders.edi")));
    // The UNA is kept as one element holding its service characters, and UNB's composites become
    // numbered children.
    assertTrue(generic.startsWith("<tns:generic xmlns:tns=\"urn:emds:edi\"><tns:S_UNA><tns:S_UNA.1>:+.? '</tns:S_UNA.1>"
        + "</tns:S_UNA><tns:S_UNB><tns:S_UNB.1><tns:S_UNB.1.1>UNOC</tns:S_UNB.1.1>"), generic);
    // NAD keeps its empty component S_NAD.2.2 and empty element S_NAD.3. The party name holds an
    // apostrophe and a plus, which are the UNA's segment terminator and element separator, so the
    // release character was honoured.
    assertTrue(generic.contains("<tns:S_NAD><tns:S_NAD.1>BY</tns:S_NAD.1><tns:S_NAD.2><tns:S_NAD.2.1>5412345000013"
        + "</tns:S_NAD.2.1><tns:S_NAD.2.2/><tns:S_NAD.2.3>9</tns:S_NAD.2.3></tns:S_NAD.2><tns:S_NAD.3/>"
        + "<tns:S_NAD.4>O'NEIL + SONS</tns:S_NAD.4></tns:S_NAD>"), generic);

    String typed = xml(parse(in(false, false), text("orders.edi")));
    assertTrue(typed.contains("<S_UNH><MESSAGE_REFERENCE_NUMBER>1</MESSAGE_REFERENCE_NUMBER><MESSAGE_IDENTIFIER>"
        + "<MESSAGE_TYPE>ORDERS</MESSAGE_TYPE>"), typed);
    // In typed mode the empty positions are dropped, NAD sits in group SG2 and the line item opens
    // group SG25.
    assertTrue(typed.contains("<SG2><S_NAD><PARTY_QUALIFIER>BY</PARTY_QUALIFIER><PARTY_ID><C1>5412345000013</C1><C3>9</C3>"
        + "</PARTY_ID><PARTY_NAME>O'NEIL + SONS</PARTY_NAME></S_NAD></SG2><SG25><S_LIN>"), typed);

    EDIInConfig configured = in(false, false);
    // "\\n" is a backslash and an n, which the deserializer takes as a line feed to match
    // CONFIGURED.
    configured.setSegmentSeparator("\\n");
    configured.setElementSeparator("|");
    configured.setComponentSeparator("^");
    configured.setReleaseCharacter("\\");
    // In CONFIGURED the backslash before the bar releases it, so DOCUMENT_NUMBER holds A|B instead
    // of being split into two elements.
    assertTrue(xml(parse(configured, CONFIGURED)).contains("<S_BGM><DOCUMENT_NAME>220</DOCUMENT_NAME>"
        + "<DOCUMENT_NUMBER>A|B</DOCUMENT_NUMBER><MESSAGE_FUNCTION>9</MESSAGE_FUNCTION></S_BGM>"));
  }

  @Test
  void deserializerReadsX12WithTheSeparatorsOfItsIsa() throws Exception {
    // The file's * and ~ are swapped for | and a line feed, yet no separators are configured: the
    // ISA segment itself declares them.
    String x12 = text("po850.x12").replace('*', '|').replace('~', '\n');
    String generic = xml(parse(in(true, true), x12));
    // ISA.16 carries the component separator, here ":".
    assertTrue(generic.contains("<tns:S_ISA.15>P</tns:S_ISA.15><tns:S_ISA.16>:</tns:S_ISA.16></tns:S_ISA><tns:S_GS>"), generic);
    String typed = xml(parse(in(false, true), x12));
    // No BEG04 element appears between BEG03 and BEG05.
    assertTrue(typed.contains("<S_ST><ST01>850</ST01><ST02>0001</ST02></S_ST><S_BEG><BEG01>00</BEG01><BEG02>SA</BEG02>"
        + "<BEG03>PO4711</BEG03><BEG05>20240101</BEG05></S_BEG><PO1_LOOP><S_PO1><PO101>1</PO101>"), typed);
  }

  @Test
  void brokenInterchangesAreRefused() throws Exception {
    // An interchange whose BGM follows UNB with no UNH fails with this message key.
    assertEquals("exception.failed_to_parse_message._no_message_header_was_found", assertThrows(TechnicalException.class,
        () -> parse(in(true, false), "UNA:+.? 'UNB+UNOC:3+S+R'BGM+220'")).getMessage());
    // FTX is inserted right after BGM. The typed parse refuses it, and the message of the cause
    // names the segment.
    String unknownSegment = text("orders.edi").replace("BGM+220+PO4711+9'", "BGM+220+PO4711+9'FTX+AAI+x'");
    assertTrue(assertThrows(TechnicalException.class, () -> parse(in(false, false), unknownSegment)).getCause().getMessage()
        .startsWith("segment S_FTX is not allowed here"));
    // Changing the version from 96A to 01B points at a message type the scenario does not hold, so
    // parsing fails with a ConfigurationException.
    assertEquals("exception.null_not_available_in_the_repository", assertThrows(ConfigurationException.class,
        () -> parse(in(false, false), text("orders.edi").replace("96A", "01B"))).getMessage());
  }

  @Test
  void serializerWritesWhatTheDeserializerRead() throws Exception {
    EDIOutConfig edifact = out(true, false);
    // A decimal point and a line break after each segment make the output equal orders.edi byte
    // for byte.
    edifact.setDecimalSeparator('.');
    edifact.setWriteNewLineAfterSegment(true);
    assertEquals(text("orders.edi"), write(edifact, parse(in(true, false), text("orders.edi"))));
    // The same out config is reused for the typed document, which must give the same text.
    edifact.setDynamic(false);
    assertEquals(text("orders.edi"), write(edifact, parse(in(false, false), text("orders.edi"))));
    // X12 round trips need only the defaults plus the type pattern set by out.
    assertEquals(text("po850.x12"), write(out(true, true), parse(in(true, true), text("po850.x12"))));
    assertEquals(text("po850.x12"), write(out(false, true), parse(in(false, true), text("po850.x12"))));

    // a message without UNA: the UNA is written with the default separators and decimal point
    EDIInConfig configured = in(true, false);
    configured.setSegmentSeparator("\\n");
    configured.setElementSeparator("|");
    configured.setComponentSeparator("^");
    configured.setReleaseCharacter("\\");
    // The input separators do not carry over: the output uses + and ', and the UNA declares a
    // comma as decimal mark. A|B is written without a release character because | is not a
    // separator there.
    assertEquals("UNA:+,? 'UNH+1+ORDERS:D:96A:UN'BGM+220+A|B+9'UNT+3+1'", write(out(true, false), parse(configured, CONFIGURED)));
  }

  @Test
  void configuredSeparatorsStayWithTheirSerializer() throws Exception {
    // An EDIFACT message without UNA, parsed dynamically and reused by both serializers below.
    Message message = parse(in(true, false), "UNH+1+ORDERS:D'");
    EDIOutConfig first = out(true, false);
    first.setElementSeparator("|");
    first.setSegmentSeparator("\\n");
    // The UNA shows the configured element separator, and a line feed ends each segment.
    assertEquals("UNA:|,? \nUNH|1|ORDERS:D\n", write(first, message));
    // A fresh serializer with default settings on the same message writes the default separators,
    // so nothing from the first serializer's config carries over.
    assertEquals("UNA:+,? 'UNH+1+ORDERS:D'", write(out(true, false), message));
  }

  @Test
  void inConfigSerializationReadsBackWhatItWrote() throws Exception {
    EDIInConfig config = in(false, true);
    config.setLax(true);
    config.setEncoding("ISO-8859-1");
    config.setSegmentSeparator("\\n");
    config.setComponentSeparator(">");
    config.setElementSeparator("|");
    config.setReleaseCharacter("\\");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The config is written to bytes and read into a new config, then nine properties are compared
    // through describe.
    new EDIInConfigSerialization().writeToExternal(config, bytes);
    EDIInConfig read = new EDIInConfig();
    new EDIInConfigSerialization().readFromExternal(read, new ByteArrayInputStream(bytes.toByteArray()));
    assertEquals(describe(config), describe(read));
  }

  private static String describe(EDIInConfig c) {
    // Unset values print as "null", so a property left unset must also read back unset.
    return c.isDynamic() + " " + c.getMessageTypePattern() + " " + c.getEncoding() + " " + c.isLax() + " " + c.isAnsiX12()
        + " " + c.getSegmentSeparator() + " " + c.getComponentSeparator() + " " + c.getElementSeparator() + " "
        + c.getReleaseCharacter();
  }

  @Test
  void splitterGivesOneRecordPerMessage() throws Exception {
    EDISplitterConfig config = new EDISplitterConfig();
    // With skipUNBSegment set, each record starts at UNH; the UNA, UNB and UNZ segments appear in
    // no record.
    config.setSkipUNBSegment(true);
    EDIFileSplitter splitter = new EDIFileSplitter();
    splitter.configure(SCENARIO, config);
    // The UNA declares ~ as segment terminator, and the records below are cut at it, each keeping
    // its terminators.
    splitter.start(new ByteArrayInputStream(("UNA:+.? ~UNB+UNOC:3+S+R~UNH+1+ORDERS:D:96A:UN~BGM+220+A~UNT+3+1~"
        + "UNH+2+ORDERS:D:96A:UN~BGM+220+B~UNT+3+2~UNZ+2+REF~").getBytes(UTF_8)));
    assertEquals("UNH+1+ORDERS:D:96A:UN~BGM+220+A~UNT+3+1~", record(splitter.next()));
    assertEquals("UNH+2+ORDERS:D:96A:UN~BGM+220+B~UNT+3+2~", record(splitter.next()));
    // next returns null once the interchange holds no further message.
    assertNull(splitter.next());

    // A stream that opens with an X12 ISA segment is refused by start itself with this key.
    assertEquals("exception.no_edi_message", assertThrows(ConfigurationException.class,
        () -> splitter.start(new ByteArrayInputStream("ISA*00~".getBytes(UTF_8)))).getMessage());
  }

  private static String record(InputStream record) throws Exception {
    // Reads one record to its end as UTF-8.
    return new String(record.readAllBytes(), UTF_8);
  }
}
