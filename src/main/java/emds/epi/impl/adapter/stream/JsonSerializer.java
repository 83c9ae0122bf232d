/*
 * Converts a DOM message into JSON text with a Gson JsonWriter. configure must run first because
 * serialize and getCharsetName read the stored config. When the config holds no type or schema
 * reference, a generic walk maps elements to objects, arrays and scalars; attributes mark arrays,
 * and optional xsi:type and xsi:nil handling controls the output. Otherwise, a type reference is
 * passed to TypedJsonWriter2. A schema reference goes to TypedJsonFhirWriter for the FHIR
 * namespace and to TypedJsonWriter1 for any other namespace. namespaceContext is instance state
 * that serialize rebuilds on each call and writeSimpleValue reads.
 */
package emds.epi.impl.adapter.stream;

import com.google.gson.stream.JsonWriter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceConverter;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.schema.AbstractSchemaResolver;
import emds.epi.decl.modell.schema.ChildElementCollector;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.modell.schema.SchemaNavigator;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * MessageSerializer implementation for json
 */
public class JsonSerializer implements MessageSerializer 
{
    /**
     * A schema whose target namespace equals this value is written with TypedJsonFhirWriter.
     */
    public static final String FHIR_NAMESPACE = "http://hl7.org/fhir";
    /**
     * The generic writeAll path at serialize checks for an "object" wrapper element in this
     * namespace.
     */
    public static final String GENERIC_JSON_NAMESPACE = "urn:emds:json";

    /**
     * Failures are logged here before they are wrapped in a TechnicalException.
     */
    private static final Logger logger = Logger.getLogger("emds.runtime.serializer.json");

    /**
     * Set by configure; the typed paths use it to fetch the scenario reader from the
     * PersistenceService.
     */
    private String processScenarioID;
    private JsonSerializerConfig jsonConfig;
    /**
     * Maps prefixes to URIs, taken from the xmlns declarations on the root element; it resolves
     * the prefix of xsi:type values.
     */
    private BasicNamespaceContext namespaceContext;

    public JsonSerializer() {
    }

    public void resetState() throws EpiBaseException {
    }

    public List<AdapterDetailInfo> getState() throws EpiBaseException {
        return null;
    }

    public void configure(String scenarioId, MessageSerializationConfig config) {
        processScenarioID = scenarioId;
        jsonConfig = (JsonSerializerConfig) config;
    }

    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties)
            throws EpiBaseException 
    {
        // Delegates with a null header callback; the four-argument overload does not use the
        // callback.
        serializeMessage(msgOut, out, requestProperties, null);
    }

    /**
     * The DOM representation is closed in the finally block even when serialize throws.
     */
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback header) throws EpiBaseException {
        DOMRepresentation domRep = msgOut.getContent(DOMRepresentation.class);
        Document document = domRep.getDocument();
        try {
            serialize(document, out);
        } finally {
            ResourceHelper.close(domRep);
        }
    }

    void serialize(Document document, OutputStream out) throws EpiBaseException {
        // Recreated on every call so that prefixes from an earlier message do not carry over.
        namespaceContext = new BasicNamespaceContext();
        try {
            // An unknown encoding name throws UnsupportedEncodingException, which is an
            // IOException and is therefore wrapped below with the flag true.
            JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(out, jsonConfig.getEncoding()));

            // Output is tab-indented when ident is set and compact otherwise.
            if (jsonConfig.isIdent())
                jsonWriter.setIndent("\t");

            Element rootElement = document.getDocumentElement();

            Reference<XMLSchema> schemaRef = jsonConfig.getSchemaReference();
            Reference<MessageType> typeRef = jsonConfig.getTypeRef();
            // The generic path applies only when both references are null. If both are set, the
            // type reference wins.
            if (typeRef==null && schemaRef==null)
            { 
                // writeArray is checked before writeAll, so it takes priority. Only the first run
                // of same-named children is written, and a root without child elements gives [].
                if (jsonConfig.isWriteArray()) {
                    readNamespaceContext(rootElement);
                    Element firstChild = XMLHelper.getFirstChildElement(rootElement, "*");
                    writeEmbeddedArray(firstChild, jsonWriter);
                } else {
                    // If the first child is an "object" element in GENERIC_JSON_NAMESPACE, that
                    // wrapper is written; otherwise the whole root is written as the value.
                    if (jsonConfig.isWriteAll()) {
                        readNamespaceContext(rootElement);
                        Element firstChild = XMLHelper.getFirstChildElement(rootElement, "*");
                        if (firstChild!= null && XMLHelper.isEqualToQName(new QName(GENERIC_JSON_NAMESPACE, "object"), firstChild))
                            writeContent(firstChild, jsonWriter);
                        else
                            writeContent(rootElement, jsonWriter);
                    } else {
                        // Only the first child element is written, as an array together with its
                        // same-named siblings when it carries isArrayElement; a root without child
                        // elements, as an empty array read without a container gives, is [].
                        readNamespaceContext(rootElement);
                        Element firstChild = XMLHelper.getFirstChildElement(rootElement, "*");
                        if (firstChild == null || firstChild.hasAttribute("isArrayElement"))
                            writeEmbeddedArray(firstChild, jsonWriter);
                        else
                            writeContent(firstChild, jsonWriter);
                    }
                }
            }
            else
            {
                PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
                ProcessScenarioReader scenarioReader = null;
                scenarioReader = persistenceService.getProcessScenarioReader(processScenarioID);

                if (typeRef!=null)
                {
                    MessageType type = scenarioReader.load(typeRef);
                    RootElementDef typeTree = type.getContentTree(scenarioReader);
                    TypedJsonWriter2 typedJsonWriter = new TypedJsonWriter2(jsonWriter, typeTree);
                    typedJsonWriter.writeJson(rootElement);
                }
                else
                {
                    XMLSchema xmlSchema = scenarioReader.load(schemaRef);
                    AbstractSchemaResolver resolver = new ScenarioSchemaResolver(scenarioReader);
                    SchemaNavigator navigator = new SchemaNavigator(resolver, ChildElementCollector.class);
                    String tns = xmlSchema.getTargetNamespace();
                    // Registers the target namespace under a location made of "orch:" plus the
                    // marshalled reference, so that the navigator can resolve the schema through
                    // the scenario.
                    navigator.registerSchema(tns, "orch:" +  ReferenceConverter.marshal(schemaRef));

                    if (FHIR_NAMESPACE.equals(tns)) {
                        ParsedSchema parsedSchema = navigator.getSchema(FHIR_NAMESPACE, null);
                        TypedJsonFhirWriter typedJsonWriter = new TypedJsonFhirWriter(jsonWriter, parsedSchema);
                        typedJsonWriter.writeFhirResource(rootElement);
                    } else {
                        TypedJsonWriter1 typedJsonWriter = new TypedJsonWriter1(jsonWriter, navigator);
                        typedJsonWriter.writeJson(rootElement);
                    }
                }
            }
            // The OutputStreamWriter buffers, so nothing may reach the stream without this flush.
            // The stream itself is left open.
            jsonWriter.flush();
        } catch (NumberFormatException nfe) {
            // A NumberFormatException, thrown when xsi:type-driven parsing fails, is wrapped with
            // the flag false; an IOException is wrapped with the flag true.
            logger.log(Level.SEVERE, "Failed to write json message", nfe);
            throw new TechnicalException("error while serializing message to json", nfe, false);
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "Failed to write json message", ioe);
            throw new TechnicalException("error while serializing message to json", ioe, true);
        }
    }

    /**
     * Reads only prefixed xmlns:p declarations on this one element. Default xmlns declarations
     * have no prefix and are skipped, and declarations on descendants are not seen.
     */
    private void readNamespaceContext(Element rootElement) {
        NamedNodeMap attrs = rootElement.getAttributes();
        int len = attrs.getLength();
        for (int i = 0; i < len; i++) {
            Attr attr = (Attr) attrs.item(i);
            String aPrefix = attr.getPrefix();
            String value = attr.getValue();
            if (aPrefix != null) {
                String ln = attr.getLocalName();
                String aNsUri = attr.getNamespaceURI();
                if (aPrefix.equals("xmlns") && "http://www.w3.org/2000/xmlns/".equals(aNsUri)) {
                    namespaceContext.put(ln, value);
                }
            }
        }
    }

    public String getContentType() {
        return "application/json";
    }

    public String getDefaultFileEnding() {
        return "json";
    }

    public String getCharsetName() {
        // Reads jsonConfig, so configure must have been called first.
        return jsonConfig.getEncoding();
    }

    /**
     * Turns every child element, whatever its name, into one array item.
     */
    private void writeContainerArray(JsonWriter writer, Element parent) throws IOException {
        writer.beginArray();
        for (Element child = XMLHelper.getFirstChildElement(parent, "*"); child != null; child = XMLHelper.getNextSiblingElement(child, "*"))
            writeContent(child, writer);
        writer.endArray();
    }

    /**
     * This returns the first sibling that is not part of the array, or null at the end. For
     * example, children a, a, b give an array of two and return b; no child gives [].
     */
    private Element writeEmbeddedArray(Element child, JsonWriter writer) throws IOException {
        // With a null child, arrayName is null and the loop never runs, so only [] is written.
        // Otherwise the run ends at the first sibling with a different local name.
        String arrayName = child == null ? null : getLocalName(child);
        writer.beginArray();
        while (child != null && getLocalName(child).equals(arrayName)) {
            writeContent(child, writer);
            child = XMLHelper.getNextSiblingElement(child, "*");
        }
        writer.endArray();
        return child;
    }

    /**
     * Falls back to the tag name because getLocalName returns null for elements created without
     * namespace support.
     */
    private static String getLocalName(Element element) {
        String localName = element.getLocalName();
        if (localName == null)
            localName = element.getTagName();
        return localName;
    }

    /**
     * Each child's local name becomes a key. A child marked isArrayElement starts a run of
     * same-named siblings that is written as one array under one key, and the following siblings
     * need no mark. For example, children a(marked), a, b give "a":[…,…],"b":….
     */
    private void writeObject(Element jsonObject, JsonWriter writer) throws IOException {
        writer.beginObject();
        Element child = XMLHelper.getFirstChildElement(jsonObject, "*");
        while (child != null) {
            writer.name(getLocalName(child));
            if (child.hasAttribute("isArrayElement"))
                child = writeEmbeddedArray(child, writer);
            else {
                writeContent(child, writer);
                child = XMLHelper.getNextSiblingElement(child, "*");
            }
        }
        writer.endObject();
    }

    private void writeContent(Element element, JsonWriter writer) throws IOException {
        // The checks run in order: an isArray attribute first, then complex content, then a scalar
        // value.
        if (element.hasAttribute("isArray"))
            writeContainerArray(writer, element);
        else if (XMLHelper.isComplexElement(element))
            writeObject(element, writer);
        else {
            // getAttributeNS returns an empty string when the attribute is absent, so
            // "true".equals covers that case.
            String nilValue = element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil");
            // With content, the element gives null only when considerXsiNil is set and xsi:nil is
            // true. Without content, it gives "" when considerXsiNil is set and xsi:nil is not
            // true, and null otherwise. For example, <a/> gives null by default and "" with
            // considerXsiNil.
            if (element.getFirstChild() != null) {
                if (jsonConfig.isConsiderXsiNil() && "true".equals(nilValue))
                    writer.nullValue();
                else
                    writeSimpleValue(element, writer);
            } else if (jsonConfig.isConsiderXsiNil() && !"true".equals(nilValue))
                writer.value("");
            else
                writer.nullValue();
        }
    }

    public void writeSimpleValue(Element element, JsonWriter writer) throws NumberFormatException, IOException {
        String value = XMLHelper.getTextContent(element);
        boolean isIntegral = false, isInteger = false;
        boolean isDouble = false, isDecimal = false;
        boolean isBoolean = false;
        // xsi:type is honoured only when considerXsi is on. An unprefixed type name (colonIdx <=
        // 0) falls through to a plain string.
        if (jsonConfig.isConsiderXsi() && element.hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type")) {
            String typeName = element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
            int colonIdx = typeName.indexOf(':');
            if (colonIdx > 0) {
                String prefix = typeName.substring(0, colonIdx);
                String localName = typeName.substring(colonIdx + 1);
                String namespaceUri = namespaceContext.getNamespaceURI(prefix);

                // The empty check runs before the namespace check, so any prefixed type other than
                // "string" rejects empty text, even a type in another namespace.
                if (value.isEmpty() && !"string".equals(localName))
                    throw new IOException("value of type " + typeName + " must not be empty!");

                // The prefix must resolve to the XML Schema namespace; any other URI leaves the
                // value as a string.
                if ("http://www.w3.org/2001/XMLSchema".equals(namespaceUri)) {
                    if ("int".equals(localName) || "long".equals(localName))
                        isIntegral = true;
                    else if ("double".equals(localName) || "float".equals(localName))
                        isDouble = true;
                    else if ("integer".equals(localName))
                        isInteger = true;
                    else if ("decimal".equals(localName))
                        isDecimal = true;
                    else if ("boolean".equals(localName))
                        isBoolean = true;
                }
            }
        }
        // For example, xs:int "42" becomes the number 42. A malformed number throws
        // NumberFormatException, which serialize catches.
        if (isIntegral)
            writer.value(Long.parseLong(value));
        else if (isDouble)
            writer.value(Double.parseDouble(value));
        else if (isBoolean)
            writer.value(Boolean.valueOf(value).booleanValue() || "1".equals(value));
        else if (isInteger)
            writer.value(new BigInteger(value));
        else if (isDecimal)
            writer.value(new BigDecimal(value));
        else
            writer.value(value);
    }

    public boolean isBinary() {
        return false;
    }

    public void setTargetIsCreatedNew(boolean writeIt) {
    }
}
