/*
 * Runs the HCM deserializer and serializer as the engine runs them, on the fixed-width text
 * two.hcm, and compares their output byte for byte with the file or with expected XML. deserialize
 * configures a fresh HCMDeserializer and reads all messages of a string. xml prints one message's
 * DOM, and serialize writes one message back with a fresh HCMSerializer. Text becomes bytes and
 * back in ISO-8859-1 throughout, so the string offsets used below are byte offsets of the file.
 */
package emds.epi.impl.adapter.hcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

/**
 * The HCM adapters configured and run as the engine runs them, on the scenario
 * src/test/resources/hcm: its schema AB.xsd (namespace http://emds.de/HCM/v1.2/AB) gives the
 * message PERS = HEA, P01 (PERNR, NAME, TITLE?) repeated, P02 (AMOUNT, RATE, CURRENCY)?, expanded
 * from the schema model; two.hcm holds two such messages.
 */
class HCMAdaptersTest
{
  /**
   * HCMEditorsTest opens this folder too.
   */
  static final String SCENARIO = "src/test/resources/hcm";

  /**
   * Expected head of each message; %d takes the message's number, 1 or 2.
   */
  private static final String HEAD = "<HEA><SYSTEM>SAP-HCM</SYSTEM><VERSION>1.2</VERSION><EIGNER>AB</EIGNER>"
      + "<MSGTYPNR>%d</MSGTYPNR><MSGTYP>PERS</MSGTYP><MSGLENGTH>0</MSGLENGTH></HEA>";

  static String two() throws Exception
  {
    // ISO-8859-1 maps each byte to one char, so substring offsets such as 28, 97 and 4096 count
    // bytes of the file.
    return new String(Files.readAllBytes(Paths.get(SCENARIO, "two.hcm")), StandardCharsets.ISO_8859_1);
  }

  private static List<Message> deserialize(HCMDeserializerConfig config, String hcm) throws Exception
  {
    HCMDeserializer deserializer = new HCMDeserializer();
    deserializer.configure(SCENARIO, config);
    // Gets an empty step list and an empty property map; the tests below expect both messages of
    // two.hcm back, in file order.
    return deserializer.readMessagesFromStream(new ByteArrayInputStream(hcm.getBytes(StandardCharsets.ISO_8859_1)),
        new ArrayList<InboundStreamStep>(), new HashMap<String, String>(), false);
  }

  private static String xml(Message message) throws Exception
  {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    // Printed without an XML declaration, so each expected string starts at the root element.
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  private static String serialize(HCMSerializerConfig config, Message message) throws Exception
  {
    HCMSerializer serializer = new HCMSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(message, out, new HashMap<String, Object>());
    // Decoded with the same charset as two(), so a byte-exact round trip compares equal.
    return out.toString("ISO-8859-1");
  }

  @Test
  void deserializesTwoMessagesCreatingEmptyFieldsAsConfigured() throws Exception
  {
    List<Message> messages = deserialize(new HCMDeserializerConfig(), two());
    assertEquals(2, messages.size());
    assertEquals("<PERS xmlns=\"http://emds.de/HCM/v1.2/AB\">" + String.format(HEAD, 1)
        + "<P01><PERNR>4711</PERNR><NAME>Miller</NAME><TITLE>Dr.</TITLE></P01><P01><PERNR>42</PERNR><NAME>Smith</NAME></P01>"
        + "<P02><AMOUNT>12.50</AMOUNT><RATE>1.250</RATE><CURRENCY>EUR</CURRENCY></P02></PERS>", xml(messages.get(0)));
    assertEquals("<PERS xmlns=\"http://emds.de/HCM/v1.2/AB\">" + String.format(HEAD, 2)
        + "<P01><PERNR>7</PERNR><NAME>Bond</NAME></P01></PERS>", xml(messages.get(1)));
    HCMDeserializerConfig config = new HCMDeserializerConfig();
    config.setWriteEmptyValues(true);
    // Stripping everything up to </HEA> and the closing </PERS> leaves only Bond's record, where
    // writeEmptyValues now shows the blank TITLE as an empty element.
    assertEquals("<P01><PERNR>7</PERNR><NAME>Bond</NAME><TITLE/></P01>",
        xml(deserialize(config, two()).get(1)).replaceAll(".*</HEA>|</PERS>", ""));
    // Swaps the six characters at offsets 28 to 33 for six others, so the fixed width is kept; the
    // expected XML shows that they fill the head's FILLER field and that ü comes through as one
    // byte.
    String latin1 = two().substring(0, 28) + "M\u00fcller" + two().substring(34);
    assertEquals("<FILLER>M\u00fcller</FILLER>", xml(deserialize(config, latin1).get(0)).replaceAll(".*<MSGTYP>PERS</MSGTYP>|<MSGLENGTH>.*", ""));
  }

  @Test
  void refusesAWrongOrShortHead() throws Exception
  {
    // A SYSTEM value other than SAP-HCM is refused, and so is a stream too short to hold a whole
    // head.
    assertThrows(ConfigurationException.class, () -> deserialize(new HCMDeserializerConfig(), two().replace("SAP-HCM", "SAP-XYZ")));
    HCMDeserializer deserializer = new HCMDeserializer();
    deserializer.configure(SCENARIO, new HCMDeserializerConfig());
    assertThrows(ConfigurationException.class, () -> deserializer.createMessageFromStream(
        new ByteArrayInputStream("HEA SAP-HCM".getBytes(StandardCharsets.ISO_8859_1)), new HashMap<String, String>(), false));
  }

  @Test
  void serializesPaddedFieldsThatReadBack() throws Exception
  {
    List<Message> messages = deserialize(new HCMDeserializerConfig(), two());
    HCMSerializerConfig config = new HCMSerializerConfig();
    // Writing both messages back gives the whole file, so the serializer restores padding such as
    // PERNR 7 as 00000007 and the line end after each message.
    assertEquals(two(), serialize(config, messages.get(0)) + serialize(config, messages.get(1)));
    Node pernr = messages.get(1).getContent(DOMRepresentation.class).getDocument().getElementsByTagName("PERNR").item(0);
    pernr.getParentNode().removeChild(pernr);
    // The second message alone is the file after its first '\n'; with PERNR removed, its eight
    // positions become blanks rather than vanishing, so the later fields keep their places.
    assertEquals(two().substring(two().indexOf('\n') + 1).replace("00000007", "        "), serialize(config, messages.get(1)));
  }

  @Test
  void wrapsLinesAtColumn4096AndReadsThemBack() throws Exception
  {
    StringBuilder persons = new StringBuilder();
    // Each record is 26 characters: P01, an 8-digit PERNR, a 12-character NAME and a blank
    // 3-character TITLE. 200 records make 5200 characters, more than one 4096 line.
    for (int i = 0; i < 200; i++)
      persons.append(String.format("P01%08dPerson %-5d   ", i, i));
    // The first 97 characters of two() serve as the head in front of the generated records.
    String hcm = two().substring(0, 97) + persons + "END\n";
    HCMDeserializerConfig config = new HCMDeserializerConfig();
    config.setLineDelimiter("\n");
    HCMSerializerConfig serializerConfig = new HCMSerializerConfig();
    serializerConfig.setLineDelimiter("\n");
    String wrapped = serialize(serializerConfig, deserialize(config, hcm).get(0));
    // The serializer inserts a single '\n' after character 4096; removing it restores the input,
    // and reading the wrapped text gives the same XML.
    assertEquals(4096, wrapped.indexOf('\n'));
    assertEquals(hcm, wrapped.substring(0, 4096) + wrapped.substring(4097));
    assertEquals(xml(deserialize(config, hcm).get(0)), xml(deserialize(config, wrapped).get(0)));
    // a value across the wrap of a "\r\n" line that ends with '\r'
    String cr = hcm.replace("Person 153  ", "Person 153 \r").replace("END\n", "END\r\n");
    // Person 153 starts at 97 + 153 × 26 = 4075, so its NAME runs from offset 4086 to 4097 and the
    // "\r\n" inserted at 4096 splits it. Its last character is now '\r', yet the default config
    // must still read the XML of the plain text.
    assertEquals(xml(deserialize(config, hcm).get(0)),
        xml(deserialize(new HCMDeserializerConfig(), cr.substring(0, 4096) + "\r\n" + cr.substring(4096)).get(0)));
  }

  @Test
  void truncatesOrRefusesTooLongValuesAsConfigured() throws Exception
  {
    Message message = deserialize(new HCMDeserializerConfig(), two()).get(1);
    message.getContent(DOMRepresentation.class).getDocument().getElementsByTagName("NAME").item(0).setTextContent("Bondsworth-Smythe");
    HCMSerializerConfig config = new HCMSerializerConfig();
    // NAME is 12 wide, so the 17-character "Bondsworth-Smythe" is refused by default. With
    // truncation it is cut to "Bondsworth-S" and the rest of the line is unchanged.
    assertThrows(ConfigurationException.class, () -> serialize(config, message));
    config.setTruncateValues(true);
    assertEquals(two().substring(two().indexOf('\n') + 1).replace("Bond        ", "Bondsworth-S"), serialize(config, message));
  }

  @Test
  void configHandlerWritesAndReadsBack() throws Exception
  {
    HCMDeserializerConfig config = new HCMDeserializerConfig();
    config.setLineDelimiter("\n");
    config.setWriteEmptyValues(true);
    config.setMsgTypeRef(new Reference<MessageType>(SCENARIO, MessageType.class, "AB"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new HCMDeserializerConfigSerialization().writeToExternal(config, out);
    HCMDeserializerConfig read = new HCMDeserializerConfig();
    new HCMDeserializerConfigSerialization().readFromExternal(read, new ByteArrayInputStream(out.toByteArray()));
    // The line delimiter, the empty-values flag and the type reference all survive a write and a
    // read through the config handler.
    assertEquals(List.of("\n", true, config.getMsgTypeRef()), List.of(read.getLineDelimiter(), read.isWriteEmptyValues(), read.getMsgTypeRef()));
  }
}
