/*
 * Exercises the text deserializer, serializer and splitter, the deserializer config's handler and
 * the splitter's console test program. The helpers feed bytes or an XML document through a
 * configured adapter and return the result as strings. deserialize collects the text elements,
 * serialize decodes the written bytes, and split reads records until next gives null.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.DOMMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TextAdaptersTest
{
  /**
   * Configures with the path ".", checks the root's namespace, then gathers the content of every
   * text element in that namespace at any depth, in document order.
   */
  private static List<String> deserialize(TextDeSerializerConfig config, byte[] input,
      Map<String, String> properties) throws Exception
  {
    TextMessageDeSerializer deserializer = new TextMessageDeSerializer();
    deserializer.configure(".", config);
    Message message = deserializer.createMessageFromStream(new ByteArrayInputStream(input), properties, false);
    Element root = message.getContent(DOMRepresentation.class).getDocument().getDocumentElement();
    assertEquals("urn:emds:text", root.getNamespaceURI());
    List<String> texts = new ArrayList<String>();
    NodeList children = root.getElementsByTagNameNS("urn:emds:text", "text");
    for (int i = 0; i < children.getLength(); i++)
      texts.add(children.item(i).getTextContent());
    return texts;
  }

  @Test
  void deserializerGivesOneElementPerLineOrOneForAll() throws Exception
  {
    TextDeSerializerConfig config = new TextDeSerializerConfig();
    byte[] input = "one\r\ntwo\nthree".getBytes(StandardCharsets.ISO_8859_1);
    // By default the whole input lands in one text element, with its CR LF and LF kept.
    assertEquals(List.of("one\r\ntwo\nthree"), deserialize(config, input, new HashMap<String, String>()));
    config.setBreakOnNewline(true);
    // With line breaking on, both CR LF and LF end a line and the CR is dropped. The last line
    // needs no newline to count.
    assertEquals(List.of("one", "two", "three"), deserialize(config, input, new HashMap<String, String>()));
  }

  @Test
  void deserializerTakesTheCharsetOfTheContentTypeAndRefusesAnUnknownEncoding() throws Exception
  {
    TextDeSerializerConfig config = new TextDeSerializerConfig();
    // The character takes two UTF-8 bytes; the charset in the Content-Type property makes them
    // read back as one character.
    byte[] input = "\u00e4".getBytes(StandardCharsets.UTF_8);
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("Content-Type", "text/plain; charset=UTF-8");
    assertEquals(List.of("\u00e4"), deserialize(config, input, properties));
    config.setEncoding("no-such-charset");
    // With no Content-Type and an encoding the platform does not know, creating the message fails
    // with a TechnicalException.
    assertThrows(TechnicalException.class, () -> deserialize(config, input, new HashMap<String, String>()));
  }

  @Test
  void deserializerConfigReadsBackWhatWasWritten() throws Exception
  {
    TextDeSerializerConfig config = new TextDeSerializerConfig();
    config.setEncoding("UTF-16");
    config.setBreakOnNewline(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new TextDeSerializerConfigSerialization().writeToExternal(config, out);
    TextDeSerializerConfig copy = new TextDeSerializerConfig();
    new TextDeSerializerConfigSerialization().readFromExternal(copy, new ByteArrayInputStream(out.toByteArray()));
    assertEquals("UTF-16", copy.getEncoding());
    assertEquals(true, copy.isBreakOnNewline());
  }

  private static String serialize(String newLineOnElement, String xml) throws Exception
  {
    TextSerializerConfig config = new TextSerializerConfig();
    config.setNewLineOnElement(newLineOnElement);
    TextMessageSerializer serializer = new TextMessageSerializer();
    serializer.configure(".", config);
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    InputStream in = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    Message message = new DOMMessage(factory.newDocumentBuilder().parse(in), null);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(message, out, new HashMap<String, Object>());
    // Decoded as ISO-8859-1, with the platform line separator turned into a plain newline, so the
    // expected strings hold on every system.
    return out.toString(StandardCharsets.ISO_8859_1).replace(System.lineSeparator(), "\n");
  }

  @Test
  void serializerWritesTheTextWithNewlinesAfterTheListedElements() throws Exception
  {
    String xml = "<r>a<b>1</b><c>2<d>3</d></c></r>";
    // The text of all elements is written in order, a1 then 23. A newline follows the end of each
    // listed element, here b and d, but not c.
    assertEquals("a1\n23\n", serialize("b,d", xml));
    // With * there is one newline more than with b,d; with null there are none.
    assertEquals("a1\n23\n\n", serialize("*", xml));
    assertEquals("a123", serialize(null, xml));
  }

  private static List<String> split(TextSplitterConfig config, String input) throws Exception
  {
    TextSplitter splitter = new TextSplitter();
    splitter.configure(".", config);
    splitter.start(new ByteArrayInputStream(input.getBytes(StandardCharsets.ISO_8859_1)));
    List<String> records = new ArrayList<String>();
    InputStream record;
    while ((record = splitter.next()) != null)
      records.add(new String(record.readAllBytes(), StandardCharsets.ISO_8859_1));
    return records;
  }

  @Test
  void splitterGivesTheRecordsBetweenMarksAndSeparators() throws Exception
  {
    TextSplitterConfig config = new TextSplitterConfig();
    // The default config breaks at newlines, and the newline after c yields no empty fourth
    // record.
    assertEquals(List.of("a", "b", "c"), split(config, "a\nb\nc\n"));
    config.setMsgStart("MSH");
    config.setMsgEnd("!");
    config.setMsgSeparator("");
    // A record ends only where ! is directly followed by MSH. The ! in a!b and the MSH in cMSHd
    // stay inside their records, and both marks stay in the output.
    assertEquals(List.of("MSHa!b!", "MSHcMSHd!", "MSHef!"), split(config, "MSHa!b!MSHcMSHd!MSHef!"));
    // a mark that begins on the byte that broke off a partial match
    config.setMsgStart("");
    // With no start mark, a record ends at ! directly followed by +-. The separator is dropped and
    // the ! kept, and what follows the last separator forms the final record b.
    config.setMsgSeparator("+-");
    assertEquals(List.of("x!", "a!!", "b"), split(config, "x!+-a!!+-b"));
  }

  @Test
  void splitterConfigRefusesNoMarksAndBadLiterals()
  {
    TextSplitterConfig config = new TextSplitterConfig();
    assertNull(config.validate());
    config.setMsgSeparator("");
    // Once the separator is emptied too, the config has no mark left, and validate returns a
    // message.
    assertNotNull(config.validate());
    config.setMsgEnd("\\q");
    // An end mark with a backslash escape the config does not know also gives a message.
    assertNotNull(config.validate());
  }

  @Test
  void streamSplitterTestPrintsTheRecordsOfItsCases() throws Exception
  {
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    // Both console streams are replaced by buffers; the error output only to keep it quiet. The
    // finally block puts the originals back even when main throws.
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    try
    {
      StreamSplitterTest.main(new String[0]);
    }
    finally
    {
      System.setOut(stdout);
      System.setErr(stderr);
    }
    // Lines are split on an optional CR so either line ending works, and only the first seven
    // printed records are compared.
    String[] lines = printed.toString().split("\r?\n");
    assertEquals(List.of("MSHab", "MSH", "MSHnext", "MSHok", "MSHa!b!", "MSHcMSHd!", "MSHef!"),
        List.of(lines).subList(0, 7));
  }
}
