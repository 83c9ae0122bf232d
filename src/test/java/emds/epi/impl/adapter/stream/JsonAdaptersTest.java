/*
 * Tests run the JSON deserializer, which builds a DOM message from JSON, and the JSON serializer,
 * which writes a DOM message as JSON, both configured against the scenario in
 * src/test/resources/json. Without a schema, the deserializer writes elements under the namespace
 * urn:emds:json with isArray and isArrayElement attributes. The serializer reads those attributes
 * and, when asked to, xsi types. With a message type or an XML schema, values are checked and
 * typed by it. With the FHIR namespace and the patient schema, members follow the schema's order,
 * and primitives turn into value attributes with their "_name" siblings. deserialize prints the
 * DOM as a string so that whole documents can be compared.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.DOMMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;

/**
 * The JSON adapters configured and run as the engine runs them, on the scenario
 * src/test/resources/json: patient (a small FHIR schema), xhtml (its narrative's div) and order
 * (urn:order, a message type and XML schema with int, boolean, decimal, a repeated item, the
 * jsonname customer-name and a flag of attributes alone; its second root pick holds a choice).
 */
class JsonAdaptersTest
{
  static final String SCENARIO = "src/test/resources/json";
  static final Reference<XMLSchema> PATIENT = new Reference<XMLSchema>(SCENARIO, XMLSchema.class, "patient");
  static final Reference<XMLSchema> ORDER_SCHEMA = new Reference<XMLSchema>(SCENARIO, XMLSchema.class, "order");
  static final Reference<MessageType> ORDER = new Reference<MessageType>(SCENARIO, MessageType.class, "order");

  /**
   * The same order in both forms: customer becomes the JSON name customer-name, price 12.50 keeps
   * its scale, and the two item elements become one array.
   */
  private static final String ORDER_XML = "<order xmlns=\"urn:order\"><id>7</id><paid>true</paid><customer>Ann</customer>"
      + "<item><sku>A1</sku><price>12.50</price></item><item><sku>B2</sku><price>3</price><note>gift</note></item></order>";
  private static final String ORDER_JSON = "{\"id\":7,\"paid\":true,\"customer-name\":\"Ann\","
      + "\"item\":[{\"sku\":\"A1\",\"price\":12.50},{\"sku\":\"B2\",\"price\":3,\"note\":\"gift\"}]}";
  /**
   * The keys are out of schema order on purpose (birthDate first, _birthDate last), and
   * PATIENT_XML shows them in schema order. The "_given" array pairs with "given" by position:
   * null for "John", extensions for "J". "_birthDate" adds an id and an extension to birthDate.
   * The div string becomes a real xhtml element.
   */
  private static final String PATIENT_JSON = "{\"birthDate\":\"1970-01-01\",\"resourceType\":\"Patient\",\"id\":\"p1\","
      + "\"text\":{\"status\":\"generated\",\"div\":\"<div xmlns=\\\"http://www.w3.org/1999/xhtml\\\">John <b>Doe</b></div>\"},"
      + "\"extension\":[{\"url\":\"urn:nick\",\"valueString\":\"Jo\"}],\"active\":true,"
      + "\"name\":[{\"id\":\"n1\",\"family\":\"Doe\",\"given\":[\"John\",\"J\"],\"_given\":[null,{\"extension\":[{\"url\":\"urn:x\",\"valueBoolean\":true}]}]}],"
      + "\"_birthDate\":{\"id\":\"b\",\"extension\":[{\"url\":\"urn:day\",\"valueBoolean\":false}]}}";
  private static final String PATIENT_XML = "<Patient xmlns=\"http://hl7.org/fhir\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">"
      + "<id value=\"p1\"/><text><status value=\"generated\"/><xhtml:div>John <xhtml:b>Doe</xhtml:b></xhtml:div></text>"
      + "<extension url=\"urn:nick\"><valueString value=\"Jo\"/></extension><active value=\"true\"/>"
      + "<name id=\"n1\"><family value=\"Doe\"/><given value=\"John\"/><given value=\"J\"><extension url=\"urn:x\"><valueBoolean value=\"true\"/>"
      + "</extension></given></name><birthDate id=\"b\" value=\"1970-01-01\"><extension url=\"urn:day\"><valueBoolean value=\"false\"/>"
      + "</extension></birthDate></Patient>";

  /**
   * The transformer is an identity copy with the XML declaration left out, so the result can be
   * compared with plain element strings.
   */
  private static String deserialize(JsonDeSerializerConfig config, String json) throws Exception
  {
    JsonDeSerializer deserializer = new JsonDeSerializer();
    deserializer.configure(SCENARIO, config);
    Message message = deserializer.createMessageFromStream(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
        new HashMap<String, String>(), false);
    javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  /**
   * The parser must be namespace aware; otherwise elements such as those in urn:order and the xsi
   * attributes would carry no namespace URI.
   */
  private static String serialize(JsonSerializerConfig config, String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    DOMMessage message = new DOMMessage(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
        new HashMap<String, String>());
    JsonSerializer serializer = new JsonSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(message, out, new HashMap<String, Object>());
    return out.toString("UTF-8");
  }

  /**
   * Turns indenting off, so the output has no line breaks or tabs; the default output in the
   * generic test shows both.
   */
  private static JsonSerializerConfig compact()
  {
    JsonSerializerConfig config = new JsonSerializerConfig();
    config.setIdent(false);
    return config;
  }

  private static JsonDeSerializerConfig fhir()
  {
    JsonDeSerializerConfig config = new JsonDeSerializerConfig();
    config.setNamespace(JsonDeSerializerConfig.FHIR_NAMESPACE);
    config.setSchemaRef(PATIENT);
    return config;
  }

  @Test
  void deserializesObjectsRepeatedArrayElementsNullsNumbersAndBooleans() throws Exception
  {
    // Expected rules: an array turns into repeated elements marked isArrayElement, and doubles
    // print in Java's form (12.50 to 12.5, 1e5 to 100000.0, 1e39 to 1.0E39). null becomes an empty
    // xsi:nil element. The key "1st key" becomes the element name "_1st_key", since a name may not
    // start with a digit or contain a space.
    assertEquals("<json xmlns=\"urn:emds:json\"><id>7</id><tags isArrayElement=\"true\">a</tags><tags isArrayElement=\"true\">b</tags>"
        + "<price>12.5</price><big>100000.0</big><huge>1.0E39</huge><eight>1234.5678</eight><ok>true</ok>"
        + "<none xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"/><addr><city>X</city></addr><_1st_key>1</_1st_key></json>",
        deserialize(new JsonDeSerializerConfig(),
            "{\"id\":7,\"tags\":[\"a\",\"b\"],\"price\":12.50,\"big\":1e5,\"huge\":1e39,\"eight\":1234.5678,\"ok\":true,\"none\":null,\"addr\":{\"city\":\"X\"},\"1st key\":1}"));
  }

  @Test
  void deserializesArraysAsContainersWithXsiTypes() throws Exception
  {
    // In container mode the array element holds items named after it plus "Element", and a nested
    // array is both container and item. Values get xsi types, long for 1234567890 and boolean for
    // false. With null values off, both null in the inner array and the member "n" are left out.
    JsonDeSerializerConfig config = new JsonDeSerializerConfig();
    config.setArrayAsContainer(true);
    config.setWriteXsi(true);
    config.setCreateNullValues(false);
    assertEquals("<json xmlns=\"urn:emds:json\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
        + "<t isArray=\"true\"><tElement isArrayElement=\"true\" xsi:type=\"xsd:long\">1234567890</tElement>"
        + "<tElement isArray=\"true\" isArrayElement=\"true\"><tElementElement isArrayElement=\"true\" xsi:type=\"xsd:boolean\">false</tElementElement>"
        + "</tElement></t></json>", deserialize(config, "{\"t\":[1234567890,[false,null]],\"n\":null}"));
  }

  @Test
  void strictModeRefusesBrokenJsonThatLenientModeReads() throws Exception
  {
    // The default strict mode rejects single quotes and unquoted names; with strict off the same
    // text reads as a and b.
    assertThrows(TechnicalException.class, () -> deserialize(new JsonDeSerializerConfig(), "{'a':1, b:2}"));
    JsonDeSerializerConfig config = new JsonDeSerializerConfig();
    config.setStrict(false);
    assertEquals("<json xmlns=\"urn:emds:json\"><a>1</a><b>2</b></json>", deserialize(config, "{'a':1, b:2}"));
  }

  @Test
  void deserializesFhirPatientInTheSchemasShape() throws Exception
  {
    // PATIENT_JSON's order differs from the schema, and the output follows the schema.
    assertEquals(PATIENT_XML, deserialize(fhir(), PATIENT_JSON));
    // an optional member after a required one in a nested sequence stays optional
    assertTrue(deserialize(fhir(), "{\"resourceType\":\"Patient\",\"contact\":{\"valueInteger\":2}}")
        .contains("<contact><valueInteger value=\"2\"/></contact>"));
    // the members of an absent optional nested sequence are not required; in a choice (many*, one) only many repeats
    assertTrue(deserialize(fhir(), "{\"resourceType\":\"Patient\",\"contact\":{\"many\":[\"x\",\"y\"]}}")
        .contains("<contact><many value=\"x\"/><many value=\"y\"/></contact>"));
    // In the choice, "many" may repeat but "one" may not, so an array for "one" is expected to be
    // refused.
    assertThrows(ConfigurationException.class,
        () -> deserialize(fhir(), "{\"resourceType\":\"Patient\",\"contact\":{\"valueInteger\":2,\"one\":[\"x\",\"y\"]}}"));
    // a choice whose first member is a sequence that the JSON does not hold reads its next member
    assertTrue(deserialize(fhir(), "{\"resourceType\":\"Patient\",\"contact\":{\"email\":\"e\"}}")
        .contains("<contact><email value=\"e\"/></contact>"));
  }

  @Test
  void fhirDeserializerRefusesWhatTheSchemaDoesNotAllow()
  {
    // Each text breaks a different rule: another resourceType, an array as root, no resourceType,
    // an array for the single birthDate, a div without the required status, a div holding
    // something other than a div element, and an array for "_active".
    String[] refused = { "{\"resourceType\":\"Person\"}", "[1]", "{\"id\":\"p\"}", "{\"resourceType\":\"Patient\",\"birthDate\":[\"1970\"]}",
        "{\"resourceType\":\"Patient\",\"text\":{\"div\":\"<div/>\"}}",
        "{\"resourceType\":\"Patient\",\"text\":{\"status\":\"x\",\"div\":\"<p/>\"}}",
        "{\"resourceType\":\"Patient\",\"active\":true,\"_active\":[]}" };
    for (String json : refused)
      assertThrows(ConfigurationException.class, () -> deserialize(fhir(), json), json);
  }

  @Test
  void serializesGenericMessagesWithArraysAndReadableOutput() throws Exception
  {
    // Without types, every value is written as a string. Siblings marked isArrayElement join into
    // one array, an isArray container becomes an array of its child's values, and xsi:nil is
    // written as null.
    String xml = "<json xmlns=\"urn:emds:json\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
        + "<a xsi:type=\"xsd:int\">1</a><b isArrayElement=\"true\">x</b><b isArrayElement=\"true\" xsi:type=\"xsd:boolean\">true</b>"
        + "<c isArray=\"true\"><d>2</d></c><e xsi:nil=\"true\"/></json>";
    assertEquals("{\n\t\"a\": \"1\",\n\t\"b\": [\n\t\t\"x\",\n\t\t\"true\"\n\t],\n\t\"c\": [\n\t\t\"2\"\n\t],\n\t\"e\": null\n}",
        serialize(new JsonSerializerConfig(), xml));
    JsonSerializerConfig typed = compact();
    typed.setConsiderXsi(true);
    typed.setConsiderXsiNil(true);
    // With xsi types considered, xsd:int gives the number 1 and xsd:boolean the literal true.
    assertEquals("{\"a\":1,\"b\":[\"x\",true],\"c\":[\"2\"],\"e\":null}", serialize(typed, xml));
    JsonSerializerConfig array = compact();
    array.setWriteArray(true);
    // With writeArray the root's children become array entries; here each r becomes an object, and
    // the empty other adds nothing.
    assertEquals("[{\"a\":\"1\"},{\"a\":\"2\"}]", serialize(array, "<list><r><a>1</a></r><r><a>2</a></r><other/></list>"));
    // a root without child elements, as [] is read without a container, is [] again
    assertEquals("[]", serialize(array, "<json xmlns=\"urn:emds:json\"/>"));
    JsonSerializerConfig onlyFirst = compact();
    onlyFirst.setWriteAll(false);
    assertEquals("[]", serialize(onlyFirst, "<json xmlns=\"urn:emds:json\"/>"));
    // The greedy regex replaces everything from "<a " to the end with one boolean element, so this
    // checks that "1" typed as xsd:boolean is written as true.
    assertEquals("{\"a\":true}", serialize(typed, xml.replaceAll("<a .*</json>", "<a xsi:type=\"xsd:boolean\">1</a></json>")));
  }

  @Test
  void serializesTypedByMessageType() throws Exception
  {
    JsonSerializerConfig config = compact();
    config.setTypeRef(ORDER);
    assertEquals(ORDER_JSON, serialize(config, ORDER_XML));
    // The type also turns "1" for a boolean into true, so both inputs give the same JSON.
    assertEquals(ORDER_JSON, serialize(config, ORDER_XML.replace("<paid>true", "<paid>1")));
  }

  @Test
  void serializesTypedByXmlSchema() throws Exception
  {
    JsonSerializerConfig config = compact();
    config.setSchemaReference(ORDER_SCHEMA);
    assertEquals(ORDER_JSON, serialize(config, ORDER_XML));
    assertEquals(ORDER_JSON, serialize(config, ORDER_XML.replace("<paid>true", "<paid>1")));
    // a type of attributes alone is an empty object; a root type with a choice alone is an object
    assertEquals(ORDER_JSON.replace("}]}", "}],\"flag\":{}}"), serialize(config, ORDER_XML.replace("</order>", "<flag on=\"true\"/></order>")));
    assertEquals("{}", serialize(config, "<pick xmlns=\"urn:order\"/>"));
  }

  @Test
  void typedSerializersRefuseValuesAndElementsTheTypeDoesNotAllow()
  {
    JsonSerializerConfig byType = compact();
    byType.setTypeRef(ORDER);
    JsonSerializerConfig bySchema = compact();
    bySchema.setSchemaReference(ORDER_SCHEMA);
    // The test expects each to fail: id "x" is not an int, the second lacks paid and items, and
    // the third has an element x the type does not know.
    String[] refused = { "<order xmlns=\"urn:order\"><id>x</id><paid>true</paid><customer/><item><sku/><price>1</price></item></order>",
        "<order xmlns=\"urn:order\"><id>1</id><customer/></order>",
        "<order xmlns=\"urn:order\"><id>1</id><paid>true</paid><customer/><item><sku/><price>1</price></item><x/></order>" };
    // Both ways of typing (message type and schema) must refuse the same three inputs.
    for (JsonSerializerConfig config : new JsonSerializerConfig[] { byType, bySchema })
    {
      for (String xml : refused)
        assertThrows(EpiBaseException.class, () -> serialize(config, xml), xml);
    }
  }

  @Test
  void serializesFhirResourceTypeFirstAndPrimitivesWithUnderscoreSiblings() throws Exception
  {
    JsonSerializerConfig config = compact();
    config.setSchemaReference(PATIENT);
    // The serializer writes resourceType first and the remaining members in schema order, so
    // birthDate and _birthDate come last. Reading the result back must give PATIENT_XML again.
    String json = serialize(config, PATIENT_XML);
    assertEquals("{\"resourceType\":\"Patient\",\"id\":\"p1\","
        + "\"text\":{\"status\":\"generated\",\"div\":\"<div xmlns=\\\"http://www.w3.org/1999/xhtml\\\">John <b>Doe</b></div>\"},"
        + "\"extension\":[{\"url\":\"urn:nick\",\"valueString\":\"Jo\"}],\"active\":true,"
        + "\"name\":[{\"id\":\"n1\",\"family\":\"Doe\",\"given\":[\"John\",\"J\"],\"_given\":[null,{\"extension\":[{\"url\":\"urn:x\",\"valueBoolean\":true}]}]}],"
        + "\"birthDate\":\"1970-01-01\",\"_birthDate\":{\"id\":\"b\",\"extension\":[{\"url\":\"urn:day\",\"valueBoolean\":false}]}}", json);
    assertEquals(PATIENT_XML, deserialize(fhir(), json));
    // a primitive without a value has its extensions under "_name" alone, or null in the values; an id
    // alone also goes under "_name"
    String absent = "<extension url=\"urn:absent\"><valueString value=\"unknown\"/></extension>";
    String xml = "<Patient xmlns=\"http://hl7.org/fhir\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><active id=\"a\" value=\"1\"/><name><given>"
        + absent + "</given><given id=\"g\" value=\"B\"/></name><birthDate>" + absent + "</birthDate></Patient>";
    String absentJson = "{\"extension\":[{\"url\":\"urn:absent\",\"valueString\":\"unknown\"}]}";
    json = serialize(config, xml);
    // active with value "1" and id "a" gives true plus "_active" holding the id. The first given
    // has no value, so it is null in "given" and its extension goes into "_given". birthDate has
    // no value, so only "_birthDate" appears.
    assertEquals("{\"resourceType\":\"Patient\",\"active\":true,\"_active\":{\"id\":\"a\"},\"name\":[{\"given\":[null,\"B\"],\"_given\":["
        + absentJson + ",{\"id\":\"g\"}]}],"
        + "\"_birthDate\":" + absentJson + "}", json);
    // Read back, the boolean comes out as "true" and not as the original "1", which is the only
    // change to the XML.
    assertEquals(xml.replace("\"1\"", "\"true\""), deserialize(fhir(), json));
  }

  @Test
  void fhirSerializerRefusesAMissingRequiredElement()
  {
    JsonSerializerConfig config = compact();
    config.setSchemaReference(PATIENT);
    // text lacks its required status, and the message is expected to name that element.
    assertTrue(assertThrows(ConfigurationException.class, () -> serialize(config, "<Patient xmlns=\"http://hl7.org/fhir\"><text/></Patient>"))
        .getMessage().contains("status"));
  }
}
