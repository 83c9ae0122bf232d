/*
 * Runs the HL7 deserializer and serializer on the scenario's adt.hl7 and oru.hl7 and checks the
 * XML trees and the text they produce. parse configures a fresh HL7InboundDeSerializer for each
 * call and reads one message, handing it the property map. xml prints a message's DOM, and write
 * serializes it with a fresh HL7OutSerializer. rootCause digs out the innermost exception, whose
 * message the refusal tests compare.
 */
package emds.epi.impl.adapter.hl7;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.adapter.stream.segpars.HL7Parser;
import emds.epi.impl.adapter.stream.segpars.HL7Util;
import emds.epi.impl.adapter.stream.segpars.HL7Writer;
import emds.epi.impl.adapter.stream.segpars.LeveledTypedConverter;
import emds.epi.impl.adapter.stream.segpars.MessageTypeResolver;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.messagestore.GenericPositionalMessageConstructor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

/**
 * The HL7 adapters configured and run as the engine runs them, on the scenario
 * src/test/resources/hl7: the message type ADT_A01_2.5 (the name that the default pattern builds
 * from MSH.9 and MSH.12), an ADT^A01 message adt.hl7 and an ORU^R01 message oru.hl7 that has no
 * message type.
 */
class HL7AdaptersTest {

  /**
   * HL7EditorsTest opens this folder too.
   */
  static final String SCENARIO = "src/test/resources/hl7";

  private static String text(String file) throws Exception {
    // ISO-8859-1 keeps one char per byte, so the file compares byte for byte with what write
    // returns.
    return new String(Files.readAllBytes(Paths.get(SCENARIO, file)), ISO_8859_1);
  }

  /**
   * A default config gives the generic tree (first test); dynamic false parses by the message
   * type, and lax lets parts the type lacks through under positional names.
   */
  private static HL7InConfig inConfig(boolean dynamic, boolean lax) {
    HL7InConfig config = new HL7InConfig();
    config.setDynamic(dynamic);
    config.setLax(lax);
    return config;
  }

  private static Message parse(HL7InConfig config, String hl7, Map<String, String> props) throws Exception {
    HL7InboundDeSerializer deserializer = new HL7InboundDeSerializer();
    deserializer.configure(SCENARIO, config);
    return deserializer.createMessageFromStream(new ByteArrayInputStream(hl7.getBytes(ISO_8859_1)), props, false);
  }

  private static Message parse(HL7InConfig config, String hl7) throws Exception {
    return parse(config, hl7, new HashMap<String, String>());
  }

  private static String xml(Message message) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  private static String write(HL7OutConfig config, Message message) throws Exception {
    HL7OutSerializer serializer = new HL7OutSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(message, out, new HashMap<String, Object>());
    return out.toString("ISO-8859-1");
  }

  private static Throwable rootCause(Throwable e) {
    // Returns e itself when it has no cause, otherwise recurses down the chain of causes.
    return e.getCause() == null ? e : rootCause(e.getCause());
  }

  @Test
  void dynamicModeGivesTheGenericTree() throws Exception {
    // Default config: each segment and field becomes a tns: element in urn:emds:hl7, named by
    // position; MSH.1 and MSH.2 hold the delimiters themselves.
    String xml = xml(parse(new HL7InConfig(), text("adt.hl7")));
    assertTrue(xml.startsWith("<tns:generic xmlns:tns=\"urn:emds:hl7\"><tns:MSH><tns:MSH.1>|</tns:MSH.1>"
        + "<tns:MSH.2>^~\\&amp;</tns:MSH.2><tns:MSH.3>SENDER</tns:MSH.3>"), xml);
    // PID.3 repeats, so it appears twice. Components become CO and subcomponents SC, and empty
    // fields and components stay as empty elements, such as PID.2 and the two empty CO of each
    // PID.3.
    assertTrue(xml.contains("<tns:PID><tns:PID.1>1</tns:PID.1><tns:PID.2/>"
        + "<tns:PID.3><tns:CO>12345</tns:CO><tns:CO/><tns:CO/><tns:CO>HOSP</tns:CO></tns:PID.3>"
        + "<tns:PID.3><tns:CO>67890</tns:CO><tns:CO/><tns:CO/><tns:CO>LAB</tns:CO></tns:PID.3><tns:PID.4/>"
        + "<tns:PID.5><tns:CO><tns:SC>Doe</tns:SC><tns:SC>Van</tns:SC></tns:CO><tns:CO>John</tns:CO></tns:PID.5>"), xml);
  }

  @Test
  void strictAndLaxModesFollowTheMessageType() throws Exception {
    String strict = xml(parse(inConfig(false, false), text("adt.hl7")));
    // Strict mode names elements after ADT_A01_2.5 in urn:hl7-org:v2xml. Composite fields get
    // their type's parts (MSG, VID, CX, XPN, FN), and empty fields and components are left out, so
    // PID.2 and CX.2 do not appear.
    assertTrue(strict.startsWith("<ADT_A01 xmlns=\"urn:hl7-org:v2xml\"><MSH><MSH.1>|</MSH.1>"), strict);
    assertTrue(strict.contains("<MSH.7>20240101120000</MSH.7><MSH.9><MSG.1>ADT</MSG.1><MSG.2>A01</MSG.2></MSH.9>"
        + "<MSH.10>MSG001</MSH.10><MSH.11>P</MSH.11><MSH.12><VID.1>2.5</VID.1></MSH.12></MSH>"), strict);
    assertTrue(strict.contains("<PID><PID.1>1</PID.1><PID.3><CX.1>12345</CX.1><CX.4>HOSP</CX.4></PID.3>"
        + "<PID.3><CX.1>67890</CX.1><CX.4>LAB</CX.4></PID.3>"
        + "<PID.5><XPN.1><FN.1>Doe</FN.1><FN.2>Van</FN.2></XPN.1><XPN.2>John</XPN.2></PID.5>"), strict);
    // Each IN1 segment is wrapped in its own ADT_A01.INSURANCE group.
    assertTrue(strict.endsWith("<ADT_A01.INSURANCE><IN1><IN1.1>1</IN1.1><IN1.2>ACME</IN1.2></IN1></ADT_A01.INSURANCE>"
        + "<ADT_A01.INSURANCE><IN1><IN1.1>2</IN1.1><IN1.2>OTHER</IN1.2></IN1></ADT_A01.INSURANCE></ADT_A01>"), strict);

    // lax: a field and a segment that the type lacks get generic names where they stand
    String lax = xml(parse(inConfig(false, true), text("adt.hl7").replace("|M\r", "|M|extra\rZZZ|z1^z2\r")));
    // The extra field comes out as PID.9 and the Z segment's components as ZZZ.1.1 and ZZZ.1.2,
    // between PID and PV1 as in the text.
    assertTrue(lax.contains("<PID.8>M</PID.8><PID.9>extra</PID.9></PID><ZZZ><ZZZ.1><ZZZ.1.1>z1</ZZZ.1.1>"
        + "<ZZZ.1.2>z2</ZZZ.1.2></ZZZ.1></ZZZ><PV1>"), lax);
  }

  @Test
  void unknownTypesAndBrokenMessagesAreRefused() throws Exception {
    TechnicalContextException unknown = assertThrows(TechnicalContextException.class,
        () -> parse(inConfig(false, false), text("oru.hl7")));
    // oru.hl7 has no message type in the scenario, so strict parsing fails with a
    // ConfigurationException wrapped in the TechnicalContextException.
    assertTrue(unknown.getCause() instanceof ConfigurationException);
    assertEquals("exception.null_not_available_in_the_repository", unknown.getCause().getMessage());

    TechnicalContextException extra = assertThrows(TechnicalContextException.class,
        () -> parse(inConfig(false, false), text("adt.hl7").replace("|M\r", "|M|extra\r")));
    // Without lax, the extra field that lax mode kept as PID.9 is refused.
    assertTrue(rootCause(extra).getMessage().startsWith("PID has no part 9"), rootCause(extra).getMessage());

    // Even the default dynamic mode needs an MSH segment.
    TechnicalContextException noHeader = assertThrows(TechnicalContextException.class,
        () -> parse(new HL7InConfig(), "PID|1\rPV1|1\r"));
    assertEquals("exception.failed_to_parse_message._no_message_header_was_found", rootCause(noHeader).getMessage());

    // a simple field with components: refused in strict mode unless simple fields are kept unsplit
    String components = text("adt.hl7").replace("|M\r", "|M^X\r");
    // PID.8 is a simple field in the type, so "M^X" cannot be split; with dontParseSimpleFields
    // the value is kept whole, delimiter included.
    assertThrows(TechnicalContextException.class, () -> parse(inConfig(false, false), components));
    HL7InConfig unsplit = inConfig(false, false);
    unsplit.setDontParseSimpleFields(true);
    assertTrue(xml(parse(unsplit, components)).contains("<PID.8>M^X</PID.8>"));

    // validation refuses a message that lacks a required field (PID.3)
    HL7InConfig validating = inConfig(false, false);
    validating.setValidateMessage(true);
    String noId = text("adt.hl7").replace("12345^^^HOSP~67890^^^LAB", "");
    // Without validation the empty PID.3 is simply left out, so PID.1 is followed directly by
    // PID.5.
    assertTrue(xml(parse(inConfig(false, false), noId)).contains("<PID.1>1</PID.1><PID.5>"));
    TechnicalContextException invalid = assertThrows(TechnicalContextException.class, () -> parse(validating, noId));
    assertTrue(rootCause(invalid).getMessage().startsWith("PID.3 is required"), rootCause(invalid).getMessage());
  }

  @Test
  void needMshPutsTheGenericHeaderIntoTheRuntimeContext() throws Exception {
    // HL7.NEED.MSH asks for the header in generic form as well, though the message itself is
    // parsed strictly; the header is read from the current runtime context under HL7.GENERIC.MSH.
    parse(inConfig(false, false), text("adt.hl7"), Collections.singletonMap("HL7.NEED.MSH", "true"));
    String header = xml((Message) RuntimeContext.obtainContext().getContextObject("HL7.GENERIC.MSH"));
    assertTrue(header.startsWith("<tns:generic xmlns:tns=\"urn:emds:hl7\"><tns:MSH><tns:MSH.1>|</tns:MSH.1>"), header);
    // The generic header keeps MSH.12 as the plain text 2.5, where the typed tree has VID.1.
    assertTrue(header.endsWith("<tns:MSH.10>MSG001</tns:MSH.10><tns:MSH.11>P</tns:MSH.11><tns:MSH.12>2.5</tns:MSH.12>"
        + "</tns:MSH></tns:generic>"), header);
  }

  /** A user's type resolver, named by a mode 2 lookup. */
  public static class EventTypeResolver implements MessageTypeResolver {
    @Override
    public String resolveMessageTypeName(String scenario, Set<String> types, Map<String, String> properties) {
      // Ignores MSH.12 and always appends _2.5: for MSH.9.2 = A01 it returns ADT_A01_2.5.
      return "ADT_" + properties.get("MSH.9.2") + "_2.5";
    }
  }

  @Test
  void messageTypeLookupModes() throws Exception {
    String adt = text("adt.hl7");
    HL7InConfig config = inConfig(false, false);
    config.setMessageTypePattern("adt_$(MSH.9.2)_$(MSH.12)");
    // The pattern gives adt_A01_2.5, which differs from ADT_A01_2.5 only in case; the default mode
    // refuses it and mode 1 finds the type.
    assertThrows(TechnicalContextException.class, () -> parse(config, adt));
    config.setPimaryMessageLookupMode(1);
    assertTrue(xml(parse(config, adt)).startsWith("<ADT_A01 "));

    // mode 0 misses; the alternate, chained behind it, finds
    config.setPimaryMessageLookupMode(0);
    // The primary pattern is still the lowercase one set above, which mode 0 does not match.
    config.setAlternateMessageLookupMode(1);
    config.setAlternateMessageTypePattern("adt_$(MSH.9.2)_$(MSH.12)");
    assertTrue(xml(parse(config, adt)).startsWith("<ADT_A01 "));

    HL7InConfig byClass = inConfig(false, false);
    byClass.setPimaryMessageLookupMode(2);
    byClass.setMessageTypePattern(EventTypeResolver.class.getName());
    // The version is now 9, but the resolver still names ADT_A01_2.5, so the message parses and
    // MSH.12 shows 9.
    assertTrue(xml(parse(byClass, adt.replace("|2.5\r", "|9\r"))).contains("<VID.1>9</VID.1>"));

    byClass.setMessageTypePattern("NoSuchResolver");
    // In mode 2 the pattern is a class name, and a class that cannot be found fails with this
    // message.
    assertEquals("Failed to load class NoSuchResolver",
        assertThrows(TechnicalException.class, () -> parse(byClass, adt)).getMessage());
    byClass.setPimaryMessageLookupMode(3);
    // Mode 3 is refused outright.
    assertEquals("Mode not supported", assertThrows(TechnicalException.class, () -> parse(byClass, adt)).getMessage());
  }

  @Test
  void serializerWritesTheHl7TextBack() throws Exception {
    // the generic tree holds the unescaped text; the formatting sequences \H\ and \N\ stay as they are
    Message oru = parse(new HL7InConfig(), text("oru.hl7"));
    // In the tree '&' is a plain character; the writer must escape it again to reproduce oru.hl7
    // byte for byte.
    assertTrue(xml(oru).contains("<tns:OBX.5>a &amp; b \\H\\high\\N\\ c | d</tns:OBX.5>"));
    assertEquals(text("oru.hl7"), write(new HL7OutConfig(), oru));

    HL7OutConfig typed = new HL7OutConfig();
    typed.setDynamic(false);
    // Strict round trip: the typed tree of adt.hl7 is written back as the same text.
    assertEquals(text("adt.hl7"), write(typed, parse(inConfig(false, false), text("adt.hl7"))));
  }

  @Test
  void typedSerializerEscapesSimpleFieldsOrKeepsTheirDelimiters() throws Exception {
    String xml = "<ADT_A01 xmlns='urn:hl7-org:v2xml'><MSH><MSH.1>|</MSH.1><MSH.2>^~\\&amp;</MSH.2><MSH.9><MSG.1>ADT</MSG.1>"
        + "<MSG.2>A01</MSG.2></MSH.9><MSH.12><VID.1>2.5</VID.1></MSH.12></MSH>"
        + "<PID><PID.1>a^b&amp;c|d\\e</PID.1><PID.8><x>M</x><y>F</y></PID.8></PID></ADT_A01>";
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    // Built by hand, so PID.8 holds the elements x and y, which name no part of the type.
    Message message = new DOMMessage(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(ISO_8859_1))), null);
    HL7OutConfig config = new HL7OutConfig();
    config.setDynamic(false);
    // Typed output escapes PID.1's delimiters with the HL7 sequences \S\ for ^, \T\ for &, \F\ for
    // | and \E\ for \, and joins PID.8's two children with a space.
    assertEquals("MSH|^~\\&|||||||ADT^A01|||2.5\rPID|a\\S\\b\\T\\c\\F\\d\\E\\e|||||||M F\r", write(config, message));
    config.setWriteDelimitersWithoutEscaping(true);
    // Only ^ and & are now written raw; | and \ are still escaped.
    assertTrue(write(config, message).endsWith("\rPID|a^b&c\\F\\d\\E\\e|||||||M F\r"));
    config.setLax(true);
    // Lax mode writes PID.8's children as components, giving M^F.
    assertTrue(write(config, message).endsWith("\rPID|a\\S\\b\\T\\c\\F\\d\\E\\e|||||||M^F\r"));
    // lax, with the message's own delimiters ('$' the component separator)
    String own = xml.replace("^~\\&amp;", "$*!@");
    message = new DOMMessage(factory.newDocumentBuilder().parse(new ByteArrayInputStream(own.getBytes(ISO_8859_1))), null);
    // MSH.2 is now $*!@, meaning component $, repetition *, escape ! and subcomponent @, in HL7's
    // order. So ^ and & are plain text, | is escaped as !F!, \ is no longer special and stays, and
    // PID.8 is joined with $.
    assertTrue(write(config, message).endsWith("\rPID|a^b&c!F!d\\e|||||||M$F\r"));
  }

  @Test
  void configSerializationReadsBackWhatItWrote() throws Exception {
    HL7InConfig config = inConfig(false, true);
    config.setMessageTypePattern("$(MSH.9.1)");
    config.setEncoding("UTF-8");
    config.setCreateEmptyElements(true);
    config.setMaxSegmentNameLen(4);
    config.setCheckNameLen(true);
    config.setCheckNameChars(true);
    config.setDontParseSimpleFields(true);
    config.setPimaryMessageLookupMode(1);
    config.setAlternateMessageLookupMode(2);
    config.setAlternateMessageTypePattern("my.Resolver");
    config.setValidateMessage(true);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new HL7InConfigSerialization().writeToExternal(config, out);
    HL7InConfig read = new HL7InConfig();
    new HL7InConfigSerialization().readFromExternal(read, new ByteArrayInputStream(out.toByteArray()));
    // describe puts every getter into one string, so a single comparison shows which setting did
    // not come back.
    assertEquals(describe(config), describe(read));
  }

  private static String describe(HL7InConfig c) {
    return c.isDynamic() + " " + c.isLax() + " " + c.getMessageTypePattern() + " " + c.getEncoding() + " "
        + c.isCreateEmptyElements() + " " + c.getMaxSegmentNameLen() + " " + c.isCheckNameLen() + " " + c.isCheckNameChars()
        + " " + c.isDontParseSimpleFields() + " " + c.getPimaryMessageLookupMode() + " " + c.getAlternateMessageLookupMode()
        + " " + c.getAlternateMessageTypePattern() + " " + c.isValidateMessage();
  }

  @Test
  void typedConverterReemitsTheMessageInTypeOrder() throws Exception {
    Message typed = parse(inConfig(false, false), text("adt.hl7"));
    // The inner constructor, for the default HL7 message from the MessageStore service, collects
    // the generic tree.
    MessageConstructor inner = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class)
        .getMessageBuilder(HL7Util.DEFAULT_MESSAGE, null, MessageConstructor.class, false);
    GenericPositionalMessageConstructor generic = new GenericPositionalMessageConstructor("urn:emds:hl7", inner);
    HL7Parser.initGenericConstructor(generic);
    // Walks the typed message by the ADT_A01_2.5 type and feeds it in generic, positional form to
    // the constructor.
    new LeveledTypedConverter(SCENARIO, new HL7Writer(), "ADT_A01_2.5").convertMessage(typed, generic);
    // Finishes the tree before the inner constructor hands out the message.
    generic.done();
    Message converted = inner.getMessage();
    // The converted tree has unprefixed CO elements and restores the empty components that the
    // typed tree dropped; written in dynamic mode it reproduces adt.hl7.
    assertTrue(xml(converted).contains("<PID.3><CO>12345</CO><CO/><CO/><CO>HOSP</CO></PID.3>"), xml(converted));
    assertEquals(text("adt.hl7"), write(new HL7OutConfig(), converted));
  }
}
