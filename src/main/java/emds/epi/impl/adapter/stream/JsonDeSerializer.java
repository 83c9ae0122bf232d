/*
 * Turns a JSON byte stream into a Message. The Message is built as an element tree through a
 * MessageConstructor obtained from the MessageStore service. configure must run first: it stores
 * the JsonDeSerializerConfig and, when a schema reference is set, parses that schema into
 * parsedSchema and a SchemaNavigator. createMessageFromStream then takes one of two paths. With a
 * schema and the FHIR namespace, the whole document is parsed into a Gson tree and handed to
 * FHIRJsonParser under a root named by resourceType; otherwise readObject and readArray stream the
 * tokens recursively, mapping each JSON key to an element name and each scalar to element content.
 * Both paths close the reader and the constructor in a finally block.
 */
package emds.epi.impl.adapter.stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.schema.AbstractSchemaResolver;
import emds.epi.decl.modell.schema.ChildElementCollector;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.modell.schema.SchemaNavigator;
import emds.epi.decl.modell.schema.SchemaParser;
import emds.epi.decl.modell.schema.TypeDefinition;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Deserializer that reads JSON messages from a stream.
 */
public class JsonDeSerializer implements MessageDeSerializer
{
    private static final Logger logger = Logger.getLogger("emds.runtime.serializer.json");

    private static final String ROOT = "json";// name of document root element
    /**
     * Element name for an object that has no key, used only in legacy mode (config behaviour
     * null).
     */
    private static final String OBJECT = "object";
    /**
     * Name given to an array that has no key, for example a top-level array.
     */
    private static final String ARRAY = "array";
    /**
     * Item element name inside an array container when recursiveNames is off.
     */
    private static final String ELEMENTNAME = "arrayElement";
    /**
     * Appended to the array name for item elements when recursiveNames is on, so array "a" yields
     * items named "aElement".
     */
    private static final String ELEMENTSUFFIX = "Element";
    
    /**
     * Set on typed elements when writeXsi is on; its "xsd:" values depend on the xsd prefix bound
     * in getNamespaceContext.
     */
    private static final QName xsiTypeAttributeName = new QName("http://www.w3.org/2001/XMLSchema-instance", "type", "xsi");
    /**
     * Marks JSON null values as nil elements when createNullValues is on.
     */
    private static final QName xsiNilAttributeName = new QName("http://www.w3.org/2001/XMLSchema-instance", "nil", "xsi");

    /**
     * Set by configure; every read path dereferences it, so configure must be called before
     * createMessageFromStream.
     */
    private JsonDeSerializerConfig config;
    /**
     * Stays null when the configuration has no schema reference, which sends every message down
     * the standard JSON path.
     */
    private ParsedSchema parsedSchema;
    private SchemaNavigator navigator;

    @Override
    public void configure(String processScenarioID, MessageSerializationConfig configuration) throws EpiBaseException
    {
        // The cast requires the configuration to be a JsonDeSerializerConfig; any other type fails
        // with ClassCastException.
        this.config = (JsonDeSerializerConfig)configuration;
        Reference<XMLSchema> schemaRef = config.getSchemaRef();
        
        if (schemaRef != null)
        {
            // access persistence to read schema
            PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
            // The schema reference is loaded from this process scenario, and the same scenario
            // backs the resolver passed to the navigator.
            ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(processScenarioID);
            
            setSchema(scenario.load(schemaRef), new ScenarioSchemaResolver(scenario));
        }
    }
    
    void setSchema(XMLSchema schema, AbstractSchemaResolver resolver) throws EpiBaseException
    {
        SchemaParser schemaParser = new SchemaParser(schema);
        this.parsedSchema = schemaParser.parseSchemaDefinition();
        this.navigator = new SchemaNavigator(resolver, ChildElementCollector.class);
        // The parsed schema is registered with the navigator under the schema's own target
        // namespace.
        this.navigator.registerSchema(parsedSchema.getTargetNamespace(), parsedSchema);
    }
    
    @Override
    public Message createMessageFromStream(InputStream extStream, Map<String,String> properties, boolean optimizeForMassData) throws EpiBaseException 
    {
    	JsonReader reader = null;
		try
		{
			// The configured charset decodes the bytes; an unknown charset name becomes a
			// TechnicalException before anything is read.
			reader = new JsonReader(new InputStreamReader(extStream, config.getEncoding()));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new TechnicalException("Invalid encoding "+config.getEncoding(), e, false);
		}
    
		// Strict mode is the default; turning it off lets Gson accept lenient syntax such as
		// unquoted names or comments.
		if (!config.isStrict())
		{
			reader.setLenient(true);
		}
		
		try
		{
			// The FHIR path needs both a parsed schema and the FHIR namespace; the FHIR namespace
			// without a schema reference is read as plain JSON.
			if ((parsedSchema != null) && JsonDeSerializerConfig.FHIR_NAMESPACE.equals(config.getNamespace()))
			{
				logger.config("read fhir message");
				return readFHIRMessage(reader, properties, optimizeForMassData);
			}
			
			logger.config("read standard json message");
			return readStandardJsonMessage(reader, ROOT, getNamespaceContext(), properties, optimizeForMassData);
		}
		catch (IOException e)
		{
			// Any IOException, including Gson's MalformedJsonException for bad syntax, is wrapped
			// in a TechnicalException.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_json_message"), e, true);
		}
    }
    
	private Message readFHIRMessage(JsonReader reader, Map<String,String> properties, boolean optimizeForMassData) throws EpiBaseException, IOException
	{
		MessageConstructor cons = null;
		try
		{
			JsonParser parser = new JsonParser();
			// The whole document is loaded into memory as a tree because the root element name
			// comes from resourceType. That member may appear anywhere among the root's members,
			// yet getConstructor needs the name before any content is written.
			JsonElement json = parser.parse(reader);
			if (!json.isJsonObject())
				throw new ConfigurationException("expected json object as root of FHIR document");
			
			JsonObject jsonObject = json.getAsJsonObject();
			JsonElement resourceType = jsonObject.get("resourceType");
			if (resourceType == null)
				throw new ConfigurationException("expected resourceType");
			
			if (!resourceType.isJsonPrimitive())
				throw new ConfigurationException("expected resourceType has type string");
			
			// For example {"resourceType":"Patient", ...} gives a root element Patient in the FHIR
			// namespace.
			String rootname = resourceType.getAsString();
			
			BasicNamespaceContext namespaces = new BasicNamespaceContext(JsonDeSerializerConfig.FHIR_NAMESPACE);
			namespaces.addNamespace("xhtml", "http://www.w3.org/1999/xhtml");
			
			cons = getConstructor(namespaces, rootname, properties, optimizeForMassData);
			
			readFHIRObjectContent(rootname, jsonObject, cons);
			// The message is taken before the finally block closes the constructor.
			return cons.getMessage();
		}
		finally
		{
			// Runs also when parsing or a resourceType check fails; cons is still null if the
			// failure comes before getConstructor.
			reader.close();
			ResourceHelper.close(cons);
		}
	}

	/**
	 * Looks up typeName as a complex type of the parsed schema and fails with a localized
	 * ConfigurationException naming both schema and type if it is absent. Otherwise a new
	 * FHIRJsonParser writes the object's content into cons. Requires setSchema to have run, since
	 * parsedSchema is dereferenced.
	 */
	public void readFHIRObjectContent(String typeName, JsonObject jsonObject, MessageConstructor cons) throws EpiBaseException
	{
		TypeDefinition typeDef = parsedSchema.lookupComplexTypeDef(typeName);
		if (typeDef == null)
		{
			XMLSchema schema = parsedSchema.getXMLSchema();
			String schemaName = schema.getName();
			String msg = LocalizedStringRepository.get("exception.schema_{0}_doesn't_contain_type_{1}", new Object[] {schemaName, typeName});
			throw new ConfigurationException(msg);
		}
		
		// parse document according to schema
		FHIRJsonParser fhirParser = new FHIRJsonParser(navigator, parsedSchema, cons);
		fhirParser.readFHIRObjectContent(typeDef, jsonObject);
	}
	
	/**
	 * The default namespace becomes the root element's namespace in getConstructor. The xsi and
	 * xsd prefixes are added only with writeXsi, matching the "xsd:string" style xsi:type values
	 * that readObject and readArray then write.
	 */
	BasicNamespaceContext getNamespaceContext()
	{
		BasicNamespaceContext namespaces = new BasicNamespaceContext(config.getNamespace());
		
		if (config.isWriteXsi())
		{
			namespaces.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			namespaces.put("xsd", "http://www.w3.org/2001/XMLSchema");
		}
		
		return namespaces;
	}

	private Message readStandardJsonMessage(JsonReader reader, String rootname, BasicNamespaceContext namespaces, Map<String,String> properties, boolean optimizeForMassData) 
			throws EpiBaseException, IOException
	{
		MessageConstructor cons = getConstructor(namespaces, rootname, properties, optimizeForMassData);
		try
		{
			// All content goes under the root element created by getConstructor, named "json" on
			// this path.
			read(reader, cons);
			return cons.getMessage();
		}
		finally
		{
			reader.close();
			ResourceHelper.close(cons);
		}
	}

	private MessageConstructor getConstructor(BasicNamespaceContext namespaces, String rootname, Map<String,String> properties, boolean optimizeForMassData)
			throws EpiBaseException
	{
		// get message store
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		String namespace = namespaces.getDefaultNamespace();

		// The caller's properties are copied, so adding the default Content-Type never changes the
		// caller's map; an existing Content-Type is kept.
		Map<String,String> messageProperties = new HashMap<String, String>(properties);
		if (!messageProperties.containsKey("Content-Type"))
		{
			messageProperties.put("Content-Type", config.getDefaultContentType());
		}
		// With default settings on the standard path the root is {urn:emds:json}json.
		MessageConstructor cons = msgStore.getMessageBuilder(new QName(namespace, rootname), messageProperties, MessageConstructor.class, optimizeForMassData);
		cons.setNamespaceContext(namespaces);
		return cons;
	}

    /**
     * Dispatches on the first token: an object or an array starts the recursion with no name, and
     * a scalar at top level is rejected.
     */
    public void read(JsonReader reader, MessageConstructor cons) throws IOException, EpiBaseException
    {
        JsonToken firstToken = reader.peek();
        // With a null name and default behaviour, the top object opens no element, so its members
        // become direct children of the root; in legacy mode they are wrapped in an "object"
        // element.
        if (firstToken == JsonToken.BEGIN_OBJECT)
        {
            readObject(reader, null, false, cons);
        }
        else if (firstToken == JsonToken.BEGIN_ARRAY)
        {
            // A top-level array has no key, so readArray names it "array".
            readArray(reader, null, false, false, cons);
        }
        else
        {
            throw new TechnicalException("Unsupported JSON content", false);
        }
    }

    private QName makeName(String localName)
    {
    	if (localName == null)
    		return null;
    	
    	// Every generated element lives in the configured namespace; JSON keys may be any string,
    	// so the key goes through XMLHelper.makeXML11Name before becoming a local name.
    	return new QName(config.getNamespace(), XMLHelper.makeXML11Name(localName));
    }

    /**
     * Reads one JSON object from its opening to its closing brace. objectName is the element that
     * wraps the members, or null to write them into the currently open element. isArrayElement
     * flags the object as an item of an array.
     */
    private void readObject(JsonReader reader, QName objectName, boolean isArrayElement, MessageConstructor builder) throws IOException, EpiBaseException
    {
        JsonToken token = null;
        // Holds the last member key; every value case uses it, and in an object a NAME token
        // always precedes its value.
        String tokenName = null;
        
        if (objectName == null)
        {
        	if (config.isLegacyBehaviour())
        	{
        		objectName = makeName(OBJECT);
        	}
        }
    	
        // The wrapper element is opened after beginObject and closed before endObject, keeping
        // element nesting in step with JSON nesting.
        reader.beginObject();
        if (objectName != null)
        {
        	builder.createElement(objectName, null);
        }
        
        if (isArrayElement)
        {
        	// Set on whichever element is open at this point, which is the object's own element
        	// when objectName is given.
        	builder.setAttribute("isArrayElement", "true");
        }
        	
        while (reader.hasNext())
        {
            token = reader.peek();
            switch (token)
            {
            case BEGIN_ARRAY:
            {
                // The raw key, not a QName, is passed because readArray derives item names from it
                // (for example "a" to "aElement").
                readArray(reader, tokenName, false, false, builder);
            }
            break;
            case BEGIN_OBJECT:
            {
                // A nested object always gets an element named after its key, for example
                // {"p":{"x":1}} gives p containing x.
                readObject(reader, makeName(tokenName), false, builder);
            }
            break;
            case NAME:
            {
                tokenName = reader.nextName();
            }
            break;
            case STRING:
            {
            	QName elementName = makeName(tokenName);
            	if (!config.isWriteXsi())
            	{
            		// Without writeXsi, scalars go through addSimpleElement and carry no type
            		// attribute.
            		builder.addSimpleElement(elementName, reader.nextString());
            	}
            	else
            	{
                	builder.createElement(elementName, null);
                	builder.setAttribute(xsiTypeAttributeName, "xsd:string");
                	builder.addContent(reader.nextString());
                	builder.closeElement();
            	}
            }
            break;
            case NUMBER:
            {
            	QName elementName = makeName(tokenName);
            	// nextString returns the number's literal text, so the type choice and the parse
            	// see every digit; for example 12345678901 becomes a long.
            	String svalue = reader.nextString();
            	String numericXsiType = getNumericXsiType(svalue);
            	Number nvalue = getNumber(svalue, numericXsiType);
            	if (!config.isWriteXsi())
            	{
            		builder.addSimpleElement(elementName, nvalue);
            	}
            	else
            	{
    				builder.createElement(elementName, null);
    				builder.setAttribute(xsiTypeAttributeName, "xsd:"+numericXsiType);
    				builder.addContent(nvalue);
    				builder.closeElement();
            	}
            }
            break;
            case BOOLEAN:
            {
            	QName elementName = makeName(tokenName);
            	if (!config.isWriteXsi())
            	{
            		builder.addSimpleElement(elementName, reader.nextBoolean());
            	}
            	else
            	{
                	builder.createElement(elementName, null);
                	builder.setAttribute(xsiTypeAttributeName, "xsd:boolean");
                	builder.addContent(reader.nextBoolean());
                	builder.closeElement();
            	}
            }
            break;
            case NULL:
            	// The null must be consumed even when no element is created, otherwise the loop
            	// would peek the same token forever.
            	reader.nextNull();
            	// With createNullValues off, a null member produces no element at all.
            	if (config.isCreateNullValues())
            	{
            		QName elementName = makeName(tokenName);
            		builder.createElement(elementName, null);
                	builder.setAttribute(xsiNilAttributeName, "true");
            		builder.closeElement();
            	}
            	break;

            // hasNext is false once the closing token is next, so these cases are not reached
            // inside the loop.
            case END_ARRAY:
            case END_DOCUMENT:
            case END_OBJECT:
            default:
                break;
            }
        }
        
        if (objectName != null)
        {
	        builder.closeElement();
        }
        reader.endObject();
    }

	/**
	 * Reads one JSON array. objectName is the array's key or null. forceCreateElement always opens
	 * a container element, and is used for arrays nested directly in arrays. isArrayElement flags
	 * that container as an item of the enclosing array.
	 */
	private void readArray(JsonReader reader, String objectName, boolean forceCreateElement, boolean isArrayElement, MessageConstructor builder) throws IOException, EpiBaseException
    {
        JsonToken token = null;
        String tokenName = null;

        // encode array in separate xml element
        if (objectName == null)
        {
            objectName = ARRAY;
        }

        reader.beginArray();
        // By default no container is opened and each item is named after the array's key, so
        // {"a":[1,2]} gives two a elements, each with isArrayElement="true".
        if (!config.isArrayAsContainer() && ! forceCreateElement)
        {
        	// hide container element
        	tokenName = objectName;
        }
        else
        {
            // open an xml element
            builder.createElement(makeName(objectName), null);

            // generate a name for array elements
            if (config.isRecursiveNames())
            {
            	// In container mode {"a":[1,2]} gives element a with isArray="true" holding
            	// aElement items, or arrayElement items when recursiveNames is off.
            	tokenName = objectName+ELEMENTSUFFIX;
            }
            else
            {
            	tokenName = ELEMENTNAME;
            }
            builder.setAttribute("isArray", "true");
        }
        
        if (isArrayElement)
        {
        	// isArrayElement is true only in readArray's own recursion, where forceCreateElement
        	// is true as well, so the attribute lands on the container just opened.
        	builder.setAttribute("isArrayElement", "true");
        }

        while (reader.hasNext())
        {
            token = reader.peek();
            switch (token)
            {
            case BEGIN_ARRAY:
            {
                // An array directly inside an array has no key, so it is forced into its own
                // container named by the current item name. In default mode {"a":[[1]]} gives an a
                // element (isArray, isArrayElement) holding an aElement item.
                readArray(reader, tokenName, true, true, builder);
            }
            break;
            case BEGIN_OBJECT:
            {
                readObject(reader, makeName(tokenName), true, builder);
            }
            break;
            case NAME:
            {
                tokenName = reader.nextName();
            }
            break;
            case STRING:
            {
                // Scalar items always get an explicit element flagged isArrayElement; writeXsi
                // only adds the type attribute.
                builder.createElement(makeName(tokenName), null);
                builder.setAttribute("isArrayElement", "true");
                if (config.isWriteXsi())
                {
                	builder.setAttribute(xsiTypeAttributeName, "xsd:string");
                }
                builder.addContent(reader.nextString());
                builder.closeElement();
            }
            break;
            case NUMBER:
            {
            	builder.createElement(makeName(tokenName), null);
                builder.setAttribute("isArrayElement", "true");
                String svalue = reader.nextString();
                String numericXsiType = getNumericXsiType(svalue);
                if (config.isWriteXsi())
                {
                	builder.setAttribute(xsiTypeAttributeName, "xsd:"+numericXsiType);
                }
                builder.addContent(getNumber(svalue, numericXsiType));
                builder.closeElement();
            }
            break;
            case BOOLEAN:
            {
                builder.createElement(makeName(tokenName), null);
                builder.setAttribute("isArrayElement", "true");
                if (config.isWriteXsi())
                {
                	builder.setAttribute(xsiTypeAttributeName, "xsd:boolean");
                }
                builder.addContent(reader.nextBoolean());
                builder.closeElement();
            }
            break;
            case NULL:
            	reader.nextNull();
            	if (config.isCreateNullValues())
            	{
                    builder.createElement(makeName(tokenName), null);
                    builder.setAttribute("isArrayElement", "true");
                    builder.setAttribute(xsiNilAttributeName, "true");
                	builder.closeElement();
            	}
            	break;

            case END_ARRAY:
            case END_DOCUMENT:
            case END_OBJECT:
            default:
                break;
            }
        }
        // Must mirror the condition that opened the container at the start, or element opens and
        // closes would not balance.
        if (config.isArrayAsContainer() || forceCreateElement)
        {
            builder.closeElement();
        }
        reader.endArray();
    }

	/**
	 * Chooses an XSD numeric type from the text length, not counting a leading '-' but counting
	 * '.', so that the type keeps every digit. For example, "123456789" (9) gives int, "1234567890"
	 * (10) gives long, and 19 or more digits gives integer. With a '.', "3.14" (4) gives float (six
	 * digits at most), 8 to 16 characters gives double, and longer gives decimal. A number with an
	 * exponent is never a float, whose range ends near 3.4e38, so 1e5 gives double.
	 */
	static String getNumericXsiType(String svalue)
	{
		// An empty string is classed as int, and getNumber then rejects it as an invalid int
		// value.
		if (svalue.isEmpty())
			return "int";
		
		int len = svalue.length();
		// The sign is not a digit, so "-123456789" still counts 9 and stays int.
		boolean isNeg = (svalue.charAt(0) == '-');
		if (isNeg)
			len--;
		
		int pidx = svalue.indexOf('.');
		boolean hasExponent = svalue.indexOf('e') >= 0 || svalue.indexOf('E') >= 0;
		if (pidx < 0 && !hasExponent)
		{
			// Nine digits are at most 999999999, below the int maximum 2147483647, and eighteen
			// digits stay below the long maximum of about 9.22e18, so neither type can overflow.
			if (len < 10)
				return "int";
			
			if (len < 19)
				return "long";
			
			return "integer";
		}
		
		// len here also counts the '.', so "-0.125" counts 5 and gives float.
		if (len < 8 && !hasExponent)
			return "float";
		
		// Exponent letters and signs count toward len as well, so "1.5e-10" counts 7 and gives
		// double.
		if (len < 17)
			return "double";
		
		return "decimal";
	}

	/**
	 * Parses the text into the Java type matching xsiType: Integer, Long, BigInteger, Double,
	 * Float or BigDecimal. Any other type name leaves the result null. Unparseable text fails as a
	 * TechnicalException naming both type and value.
	 */
	static Number getNumber(String s, String xsiType) throws EpiBaseException
	{
		Number result = null;
		try
		{
			if ("int".equals(xsiType)) 
				result = Integer.parseInt(s);
			else if ("long".equals(xsiType)) 
				result = Long.parseLong(s);
			else if ("integer".equals(xsiType)) 
				result = new BigInteger(s);
			else if ("double".equals(xsiType)) 
				result = Double.parseDouble(s);
			else if ("float".equals(xsiType)) 
				result = Float.parseFloat(s);
			else if ("decimal".equals(xsiType)) 
				result = new BigDecimal(s);
		}
		catch (NumberFormatException e)
		{
			throw new TechnicalException("invalid "+xsiType+" value: "+s, e, false);
		}
		
		return result;
	}
	
	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException
	{
		// No adapter details are kept, so null is returned rather than a list.
		return null;
	}

	/**
	 * No per-message state exists to reset; the fields hold only what configure set.
	 */
	@Override
	public void resetState() throws EpiBaseException
	{
	}
	
	@Override
	public String inferEncoding(InputStream extStream)
	{
		// Returns null; the charset actually used comes from config.getEncoding in
		// createMessageFromStream.
		return null;
	}

}
