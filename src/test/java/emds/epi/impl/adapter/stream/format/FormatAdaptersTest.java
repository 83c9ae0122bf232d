/*
 * Runs the delimited and fixed-length format adapters on message types from a test scenario folder
 * and on variants of them written into a temporary folder. serialize builds a serializer for a
 * named type and turns an XML string, parsed namespace-aware into a DOMMessage, into Latin-1 text.
 * deserialize builds a parser and turns text back into XML without a declaration, so both
 * directions compare as plain strings against the constants. Several tests derive a type by string
 * replacement on an existing xsd, or build one by importing OTD or SSC descriptions, and refer to
 * it by file name with the temp folder as scenario. Further tests round-trip the parser config
 * through its serialization and start console drivers in a child JVM.
 */
package emds.epi.impl.adapter.stream.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.DOMMessage;
import emds.mapping.type.RootElementDef;
import emds.util.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The format adapters configured and run as the engine runs them, on the message types of
 * src/test/resources/format: orders (lines by \n, fields by |, repeats by ~, escapes \| and, on
 * note, \~) and stock (fixed-length items by \n, escape \#).
 */
class FormatAdaptersTest
{
  /**
   * Scenario folder of the orders, stock and pairs types and of the import descriptions under
   * import/; FormatEditorsTest uses it too.
   */
  static final String SCENARIO = "src/test/resources/format";
  static final String ORDERS_XML = "<orders xmlns=\"urn:orders\"><head><kind>H</kind><date>2024-12-17</date></head>"
      + "<line><kind>L</kind><qty>2</qty><tag>red</tag><tag>big</tag><note>a~b|c</note></line>"
      + "<line><kind>L</kind><qty>1</qty></line></orders>";
  /**
   * The date 2024-12-17 is written as 17122024; the two tags are joined by ~; the note's ~ and |
   * are escaped with a backslash; the second line ends after qty with no tag or note.
   */
  static final String ORDERS_TEXT = "H|17122024\nL|2|red~big|a\\~b\\|c\nL|1\n";
  /**
   * The '#' in ap#le is written as is, but in text to be read it must appear as \#.
   */
  static final String STOCK_XML = "<stock xmlns=\"urn:stock\"><item><code>A1</code><name>ap#le</name><qty>12</qty></item>"
      + "<item><code>B2</code><name>pear</name><qty>5</qty></item></stock>";

  /**
   * JUnit creates a fresh folder per test for the derived .xsd files, the driver folders and
   * bad.ssc.
   */
  @TempDir
  Path dir;

  private static Reference<MessageType> type(String scenario, String name)
  {
    // A type is referenced by scenario folder and name; tests that write NAME.xsd into dir refer
    // to it as NAME with dir as the folder.
    return new Reference<MessageType>(scenario, MessageType.class, name);
  }

  static String serialize(String scenario, String type, String behaviour, String xml) throws Exception
  {
    DefaultSerializerConfig config = new DefaultSerializerConfig();
    config.setMsgTypeRef(type(scenario, type));
    // null leaves the config's default behaviour for values longer than their fixed length.
    config.setFixedLengthExceedBehaviour(behaviour);
    DefaultMessageSerializer serializer = new DefaultMessageSerializer();
    serializer.configure(scenario, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serialize(serializer, xml, out);
    // Decoded as ISO-8859-1, one char per byte, so fixed widths can be checked character by
    // character.
    return out.toString("ISO-8859-1");
  }

  static String serialize(DefaultMessageSerializer serializer, String xml, OutputStream out) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // The types carry namespaces such as urn:orders, so the DOM must be namespace-aware for its
    // elements to match them.
    factory.setNamespaceAware(true);
    Message message = new DOMMessage(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
        new HashMap<String, String>());
    serializer.serializeMessage(message, out, new HashMap<String, Object>());
    // Decodes with the platform charset; the callers that use this result compare it with the
    // ASCII orders text.
    return out.toString();
  }

  static String deserialize(String scenario, String type, boolean checkCardinality, String text) throws Exception
  {
    DefaultParserConfig config = new DefaultParserConfig();
    config.setMsgTypeRef(type(scenario, type));
    config.setCheckCardinality(checkCardinality);
    DefaultMessageDeSerializer deserializer = new DefaultMessageDeSerializer();
    deserializer.configure(scenario, config);
    // Encoded as Latin-1 to match the Latin-1 decoding in serialize, so a round trip keeps every
    // byte.
    Message message = deserializer.createMessageFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)),
        new HashMap<String, String>(), false);
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    // An identity transform without XML declaration makes the result directly comparable with the
    // XML constants.
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  /**
   * The note's own escape pair escapes its '~' as well as the inherited '|'.
   */
  @Test
  void serializesDelimitedAndFixedMessages() throws Exception
  {
    assertEquals(ORDERS_TEXT, serialize(SCENARIO, "orders", null, ORDERS_XML));
    // Fixed widths 4, 6 and 3: A1 and ap#le are padded with blanks on the right, qty 12 is
    // right-aligned and filled with zeros to 012.
    assertEquals("A1  ap#le 012\nB2  pear  005\n", serialize(SCENARIO, "stock", null, STOCK_XML));
  }

  @Test
  void truncatesOrRefusesTooLongFixedValuesAsConfigured() throws Exception
  {
    String xml = STOCK_XML.replace("pear", "pineapple");
    // pineapple is cut to its first six characters, pineap; THROW_ERROR refuses the same value
    // instead.
    assertEquals("A1  ap#le 012\nB2  pineap005\n", serialize(SCENARIO, "stock", "TRUNCATE", xml));
    assertThrows(ConfigurationException.class, () -> serialize(SCENARIO, "stock", "THROW_ERROR", xml));
  }

  /**
   * A message that fails on a write error or on a value that is no int leaves no counts behind
   * for the next one (a second note, a second qty).
   */
  @Test
  void startsTheNextMessageAfreshAfterAFailedOne() throws Exception
  {
    DefaultSerializerConfig config = new DefaultSerializerConfig();
    config.setMsgTypeRef(type(SCENARIO, "orders"));
    DefaultMessageSerializer serializer = new DefaultMessageSerializer();
    serializer.configure(SCENARIO, config);
    // Every write fails, since OutputStream's array writes fall back to this write(int), so the
    // message fails as soon as a byte is written.
    OutputStream full = new OutputStream()
    {
      @Override
      public void write(int b) throws IOException
      {
        throw new IOException("disk full");
      }
    };
    assertThrows(TechnicalException.class, () -> serialize(serializer, ORDERS_XML.replace("a~b|c", "x".repeat(9000)), full));
    // The same serializer, after a failed message, must still produce ORDERS_TEXT exactly.
    assertEquals(ORDERS_TEXT, serialize(serializer, ORDERS_XML, new ByteArrayOutputStream()));
    // qty "two" is no int, so serialization fails midway with a TechnicalException; the message
    // after it must again come out exact.
    assertThrows(TechnicalException.class, () -> serialize(serializer, ORDERS_XML.replace("<qty>2</qty>", "<qty>two</qty>"), new ByteArrayOutputStream()));
    assertEquals(ORDERS_TEXT, serialize(serializer, ORDERS_XML, new ByteArrayOutputStream()));
  }

  /**
   * The escape \# inside the fixed field name counts its two characters.
   */
  @Test
  void deserializesTheTextsBack() throws Exception
  {
    assertEquals(ORDERS_XML, deserialize(SCENARIO, "orders", true, ORDERS_TEXT));
    // ap\#le takes exactly the six characters of name, so 012 follows directly, while the written
    // form pads ap#le with one blank.
    assertEquals(STOCK_XML, deserialize(SCENARIO, "stock", true, "A1  ap\\#le012\nB2  pear  005\n"));
  }

  /**
   * stock with the escape \x23 for '#' as well, which takes four characters of its field; and with
   * fields by '|', items that must keep their widths and qty optional, where an item that ends
   * before qty has none.
   */
  @Test
  void readsFixedFieldsByTheCharactersTheyTake() throws Exception
  {
    String type = new String(Files.readAllBytes(Paths.get(SCENARIO, "stock.xsd")), StandardCharsets.UTF_8);
    // The copy hex appends a second escape entry for \x23 after the existing \# entry.
    Files.write(dir.resolve("hex.xsd"), type.replace("\\\\#=#", "\\\\#=#;\\\\x23=#").getBytes(StandardCharsets.UTF_8));
    // a\x23b is six characters, exactly the width of name, and reads as a#b.
    assertEquals(STOCK_XML.replace("ap#le", "a#b"), deserialize(dir.toString(), "hex", true, "A1  a\\x23b012\nB2  pear  005\n"));
    // The copy strict adds a second delimiter level with '|', makes qty optional and marks the
    // unbounded element with strictFixed.
    type = type.replace("1 Normal Allow Force \\n", "1 Normal Allow Allow \\n;2 Normal Allow Allow |").replace("xs:int\"", "xs:int\" minOccurs=\"0\"")
        .replace("unbounded\">", "unbounded\"><xs:annotation><xs:appinfo><strictFixed>true</strictFixed></xs:appinfo></xs:annotation>");
    Files.write(dir.resolve("strict.xsd"), type.getBytes(StandardCharsets.UTF_8));
    String xml = "<stock xmlns=\"urn:stock\"><item><code>A1</code><name>pear</name></item><item><code>B2</code><name>fig</name></item></stock>";
    // Each code and name keeps its full width of 4 and 6 before its '|'; neither item has qty and
    // the last lacks its \n, yet both read without a qty element.
    assertEquals(xml, deserialize(dir.toString(), "strict", true, "A1  |pear  |\nB2  |fig   |"));
  }

  /**
   * stock with qty as a decimal of the pattern 0.00, right-aligned and filled with blanks.
   */
  @Test
  void readsBackABlankFilledFixedDecimal() throws Exception
  {
    // qty becomes an xs:decimal of width 8, right-aligned with pattern 0.00 and without the zero
    // fill, so blanks fill it.
    String type = new String(Files.readAllBytes(Paths.get(SCENARIO, "stock.xsd")), StandardCharsets.UTF_8).replace("xs:int", "xs:decimal")
        .replace("3</fixedlen><alignment>right</alignment><fillchar>0</fillchar>", "8</fixedlen><alignment>right</alignment><formatPattern>0.00</formatPattern>");
    Files.write(dir.resolve("prices.xsd"), type.getBytes(StandardCharsets.UTF_8));
    // After pear come two blanks that end name's width of 6, then four more before 2.50, which
    // takes the last four of qty's eight characters.
    String xml = deserialize(dir.toString(), "prices", true, "A1  pear      2.50\n");
    assertEquals("<stock xmlns=\"urn:stock\"><item><code>A1</code><name>pear</name><qty>2.50</qty></item></stock>", xml);
    // Writing the parsed XML back must give the same blank-filled line.
    assertEquals("A1  pear      2.50\n", serialize(dir.toString(), "prices", null, xml));
  }

  /**
   * A line that lacks its terminator where the root's own terminator follows ends the message.
   */
  @Test
  void endsTheMessageAtTheRootTerminator() throws Exception
  {
    // The copy ended adds a level-0 definition with '#', the root's terminator, ahead of the line
    // level.
    String type = new String(Files.readAllBytes(Paths.get(SCENARIO, "orders.xsd")), StandardCharsets.UTF_8)
        .replace("1 Normal Allow Force", "0 Normal Allow Allow #;1 Normal Allow Allow");
    Files.write(dir.resolve("ended.xsd"), type.getBytes(StandardCharsets.UTF_8));
    assertEquals("<orders xmlns=\"urn:orders\"><head><kind>H</kind><date>2024-12-17</date></head>"
        + "<line><kind>L</kind><qty>2</qty></line></orders>", deserialize(dir.toString(), "ended", false, "H|17122024\nL|2#"));
  }

  @Test
  void refusesTextsThatBreakTheType() throws Exception
  {
    // X matches no record of orders.
    assertThrows(SyntaxException.class, () -> deserialize(SCENARIO, "orders", true, "H|17122024\nX|1\n"));
    // The last line has no \n and no root terminator follows, which is refused even with
    // cardinality checks off.
    assertThrows(SyntaxException.class, () -> deserialize(SCENARIO, "orders", false, "H|17122024\nL|1"));
    // a record that ends before its mandatory date; a blank line as an item without its fixed fields
    assertTrue(assertThrows(SyntaxException.class, () -> deserialize(SCENARIO, "orders", true, "H\nL|2\n")).getMessage().contains("date_missing"));
    assertTrue(assertThrows(SyntaxException.class, () -> deserialize(SCENARIO, "stock", true, "\nA1  pear  005\n")).getMessage().contains("code_missing"));
  }

  /**
   * pairs: a repeated group of the records a (match A) and the optional b (match B), whose fields
   * force their delimiter: missing fields are written empty and read as empty elements.
   */
  @Test
  void groupsOfRecordsKeepTheirFieldsInPlace() throws Exception
  {
    String text = serialize(SCENARIO, "pairs", null, "<pairs><pair><a><k>A</k><w>1</w></a><b><k>B</k><v>2</v></b></pair>"
        + "<pair><a><k>A</k><v>3</v></a></pair></pairs>");
    // The first a lacks v and is written A,,1; the second lacks w and gets a trailing comma, A,3,;
    // the second pair has no b, so no B line.
    assertEquals("A,,1\nB,2\nA,3,\n", text);
    // Reading back turns the missing fields into empty elements v and w, so the result differs
    // from the input only there.
    assertEquals("<pairs><pair><a><k>A</k><v/><w>1</w></a><b><k>B</k><v>2</v></b></pair><pair><a><k>A</k><v>3</v><w/></a></pair></pairs>",
        deserialize(SCENARIO, "pairs", true, text));
  }

  @Test
  void parserConfigHandlerReadsBackWhatItWrote() throws Exception
  {
    DefaultParserConfig config = new DefaultParserConfig();
    config.setMsgTypeRef(type(SCENARIO, "orders"));
    config.setEncoding("UTF-8");
    config.setBufferSize(512);
    config.setCheckCardinality(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes the config to bytes and reads them into a fresh config; reference, encoding, buffer
    // size and cardinality flag must all survive.
    new DefaultParserConfigSerialization().writeToExternal(config, out);
    DefaultParserConfig read = new DefaultParserConfig();
    new DefaultParserConfigSerialization().readFromExternal(read, new ByteArrayInputStream(out.toByteArray()));
    assertEquals(config.getMsgTypeRef(), read.getMsgTypeRef());
    assertEquals("UTF-8 512 true", read.getEncoding() + " " + read.getBufferSize() + " " + read.isCheckCardinality());
  }

  private void writeType(RootElementDef root, String name) throws Exception
  {
    // Writes the tree as NAME.xsd in dir, where a reference with dir as folder and NAME finds it.
    try (OutputStream out = new FileOutputStream(new File(dir.toFile(), name + ".xsd")))
    {
      XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "ISO-8859-1");
      root.writeXMLMessageDocument("ISO-8859-1", writer, false);
      // flush pushes the writer's buffered XML into the file before try-with-resources closes it;
      // the writer itself is not closed.
      writer.flush();
    }
  }

  /**
   * The OTD type has fixed fields and OBX as the match of its repeated record; its meta file names
   * VALUE value. OTD descriptions define no delimiters, which the parser needs: the root gets an
   * empty definition, as a user adds it to the imported type.
   */
  @Test
  void importsAnOtdDescriptionAsAType() throws Exception
  {
    OtdDescParser parser = new OtdDescParser();
    parser.parseDescFile(FileHelper.readStringContent(new File(SCENARIO, "import/otd.desc"), "UTF-8"));
    parser.parseMetaFile(FileHelper.readStringContent(new File(SCENARIO, "import/otd.meta"), "UTF-8"));
    RootElementDef root = parser.buildTypeTree("urn:oru", "ORU_R01");
    root.setOrchestraAppInfo("defineDelimiter", "");
    writeType(root, "ORU_R01");
    String xml = "<ORU_R01 xmlns=\"urn:oru\"><OBX><SETID>1</SETID><value>12.5</value><UNITS>kg</UNITS></OBX>"
        + "<OBX><SETID>2</SETID><value/><UNITS>cm</UNITS></OBX></ORU_R01>";
    String text = serialize(dir.toString(), "ORU_R01", null, xml);
    // Fixed widths as written: OBX, SETID 2, value 6, UNITS 3, with no separator between records;
    // the second OBX's empty value gives six blanks after "2 ".
    assertEquals("OBX1 12.5  kg OBX2       cm ", text);
    // The six blanks read back as an empty value element.
    assertEquals(xml, deserialize(dir.toString(), "ORU_R01", true, text));
  }

  /**
   * The SSC type takes its delimiters and escapes from the quoted delimiter list; QTY is fixed
   * within its delimited line.
   */
  @Test
  void importsAnSscDescriptionAsAType() throws Exception
  {
    SscDescParser parser = new SscDescParser(new File(SCENARIO, "import"));
    parser.parseTypeDescription("orders.ssc");
    // The built root is ORD and is written as ORD.xsd for the references below.
    writeType(parser.buildTypeTree(), "ORD");
    String xml = "<ORD><HDR><KIND>H</KIND><DATE>17122024</DATE></HDR><LIN><KIND>L</KIND><QTY>2</QTY><TAG>a|b</TAG><TAG>c</TAG></LIN>"
        + "<LIN><KIND>L</KIND><QTY>10</QTY></LIN></ORD>";
    String text = serialize(dir.toString(), "ORD", null, xml);
    // QTY fills its fixed width of 3 inside the delimited line, 2 and 10 padded with blanks; TAG
    // a|b is escaped as a\|b and the repeated TAG joined by ~.
    assertEquals("H|17122024\nL|2  |a\\|b~c\nL|10 \n", text);
    assertEquals(xml, deserialize(dir.toString(), "ORD", true, text));
  }

  @Test
  void refusesAnSscChildThatIsNoList() throws Exception
  {
    // The definition of X ends in a string where a child list belongs.
    Files.write(dir.resolve("bad.ssc"), "(define X-struct ($resolve-event-definition '(X ON 1 1 und und und -1 \"junk\")))\n".getBytes());
    SscDescParser parser = new SscDescParser(dir.toFile());
    parser.parseTypeDescription("bad.ssc");
    // Parsing the description accepts the file; the error comes only when the tree is built.
    assertThrows(TechnicalException.class, () -> parser.buildTypeTree());
  }

  private String run(Path workDir, Class<?> driver) throws Exception
  {
    // Starts a separate JVM with this test's class path, running the class Run with the driver's
    // class name; its stderr is merged into stdout.
    Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "Run", driver.getName()).directory(workDir.toFile()).redirectErrorStream(true).start();
    // Output is read to its end before waitFor, so a full pipe cannot stall the child; a non-zero
    // exit code fails the test.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    assertEquals(0, process.waitFor());
    return output;
  }

  /**
   * ParseTester reads Testdaten/Formatted3.txt of its folder into Testdaten/Formatted3.xml, which
   * FormatterTester writes back as text. SscDescParser loads x.ssc from its templates folder.
   */
  @Test
  void consoleDriversWorkInTheirFixedFolders() throws Exception
  {
    // resolve keeps dir as parent where "D:/..." is a relative path, as on systems without drive
    // letters, and run starts the drivers with dir as working directory.
    Path folder = dir.resolve("D:/Orchestra/Scenarios/OTDTest");
    Files.createDirectories(folder.resolve("Testdaten"));
    // The orders type is copied as Formatted3Type.xsd and the orders text as the data to parse.
    Files.copy(Paths.get(SCENARIO, "orders.xsd"), folder.resolve("Formatted3Type.xsd"));
    Files.write(folder.resolve("Testdaten/Formatted3.txt"), ORDERS_TEXT.getBytes(StandardCharsets.ISO_8859_1));
    run(dir, ParseTester.class);
    // The XML written must be a Latin-1 declaration followed by exactly ORDERS_XML.
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + ORDERS_XML,
        new String(Files.readAllBytes(folder.resolve("Testdaten/Formatted3.xml")), StandardCharsets.ISO_8859_1));
    assertTrue(Files.exists(folder.resolve("Formatted3TypeParserDesc.txt")));
    // What FormatterTester prints must be the original orders text.
    assertEquals(ORDERS_TEXT, run(dir, FormatterTester.class));
    Path monk = dir.resolve("D:/Orchestra/Doku/OTD/Monk");
    Files.createDirectories(monk.resolve("templates"));
    Files.write(monk.resolve("templates/x.ssc"), ";; kept in templates\n".getBytes());
    Files.createDirectories(monk.resolve("common/HL7_2.2"));
    // The description starts by loading x.ssc, which the parser finds in templates; the rest is
    // the orders description.
    Files.write(monk.resolve("common/HL7_2.2/hl7_A08_2.2.ssc"), ("(load \"x.ssc\")\n" + FileHelper.readStringContent(
        new File(SCENARIO, "import/orders.ssc"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
    run(dir, SscDescParser.class);
    // The resulting type ORD.xsd appears in the folder above templates.
    assertTrue(Files.exists(monk.resolve("ORD.xsd")));
  }
}
