/*
 * Finds the content tree (RootElementDef) for an HCM message within a process scenario.
 * loadHCMSchemas must run first. It opens the scenario, creates the schema resolver and empty
 * caches, and indexes each XML schema whose target namespace begins with hcmNamespacePrefix by the
 * rest of that namespace. getTypeDef(msgname, eigner) then looks for a declared MessageType with a
 * matching root element. Only if none matches does it expand the element from the indexed schema,
 * caching parsed schemas and expanded trees. The reference-based getTypeDef and toBytes need no
 * prior loading.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.ScenarioSchemaResolver;
import emds.epi.decl.modell.schema.SchemaParser;
import emds.epi.decl.modell.schema.TypeExpander;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Base class for the HCM handlers. Contains the common methods.
 * @see HCMDeserializer
 */
public abstract class AbstractHCMHandler {

	/** this is the namespace which all imported HCM schemas have */
	public static final String hcmNamespacePrefix = "http://emds.de/HCM/v1.2/";

	protected static Logger logger = Logger.getLogger("emds.runtime.adapter.hcm");

	/** this is the limit for one message block */
	public static final int blocklimit = 4096;

	/**
	 * Scenario opened by loadHCMSchemas; every later lookup in this class reads from it.
	 */
	private ProcessScenarioReader processScenario;

	/**
	 * Schema infos keyed by the part of their target namespace after hcmNamespacePrefix, the value
	 * callers pass as eigner.
	 */
	private Map<String,ScenarioElementInfo> hcmSchemas;

	/**
	 * Parsed schemas cached per schema reference, so a schema is parsed at most once between calls
	 * of loadHCMSchemas.
	 */
	private Map<Reference<XMLSchema>,ParsedSchema> parsedSchemas;

	/** fixed type tree of a configured message type, or null if types are resolved per message */
	protected RootElementDef typeTree;

	/**
	 * Replaces all lookup state for the given scenario and drops earlier caches. The raw list from
	 * getInfos is iterated as typed infos, hence the suppressed warnings.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void loadHCMSchemas(String processScenarioID) throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",PersistenceService.class);
		processScenario = persistenceService.getProcessScenarioReader(processScenarioID);
		resolver = new ScenarioSchemaResolver(processScenario);
		List<ScenarioElementInfo> infos = processScenario.getInfos("XMLSchema");
		hcmSchemas = new HashMap<>();
		parsedSchemas = new HashMap<>();
		expandedTypes = new HashMap<>();
		for(ScenarioElementInfo<XMLSchema> info : infos) {
			Map<String, String> infoProperties = info.getProperties();
			// When the info carries no properties, the schema is loaded and handed the info before
			// targetNamespace is read from the info below.
			if(infoProperties == null) {
				XMLSchema xmlSchema = processScenario.load(info.getReference());
				xmlSchema.setInfoProperties(info);
			}
			String namespace = info.getProperty("targetNamespace");
			if(namespace != null && namespace.startsWith(hcmNamespacePrefix)) {
				String eigner = namespace.substring(hcmNamespacePrefix.length());
				hcmSchemas.put(eigner, info);
			}
		}
	}

	/**
	 * Returns the parsed schema for an eigner key, parsing it on first use and serving the cached
	 * copy afterwards.
	 */
	@SuppressWarnings("unchecked")
	private ParsedSchema getParsedSchema(String eigner) throws EpiBaseException {
		ScenarioElementInfo<XMLSchema> schemaInfo = hcmSchemas.get(eigner);
		// An eigner with no indexed schema is a configuration error, reported with the full
		// namespace it would need.
		if(schemaInfo == null) {
			String targetNamespace = hcmNamespacePrefix + eigner;
			throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_xml_schema_for_target_namespace_{0}",targetNamespace));
		}
		Reference<XMLSchema> ref = schemaInfo.getReference();
		ParsedSchema parsed = parsedSchemas.get(ref);
		if(parsed == null) {
			XMLSchema schema = processScenario.load(ref);
			SchemaParser parser = new SchemaParser(schema);
			parsed = parser.parseSchemaDefinition();
			parsedSchemas.put(ref, parsed);
		}
		return parsed;
	}

	/** this map will contain the expanded XML schema elementtypes under computed key values */
	private Map<String,RootElementDef> expandedTypes;

	/**
	 * This is the schema resolver for expanding XML schema definitions into
	 * elementdefs
	 */
	private ScenarioSchemaResolver resolver;

	private RootElementDef resolveSchemaType(String msgname, String eigner) throws EpiBaseException {
		// Example: msgname ABC and eigner XY give key ABC/XY, so a later request for the same pair
		// returns the same tree object.
		String typeKey = msgname + '/' + eigner;
		RootElementDef elementDef = expandedTypes.get(typeKey);
		if(elementDef != null) {
			return elementDef;
		}
		ParsedSchema parsedSchema = getParsedSchema(eigner);
		String targetNamespace = parsedSchema.getTargetNamespace();
		elementDef = new RootElementDef(targetNamespace,true,true);
		String elementFormDefault = parsedSchema.getElementFormDefault();
		// Any elementFormDefault other than exactly "qualified", including null, leaves elements
		// unqualified.
		elementDef.setElementFormQualified("qualified".equals(elementFormDefault));
		TypeExpander expander = new TypeExpander(elementDef,parsedSchema,resolver);
		expander.expandRoot(targetNamespace, msgname, -1);
		expandedTypes.put(typeKey, elementDef);
		return elementDef;
	}

	/**
	 * True when the loaded message type's root element QName equals {targetNamespace}msgname.
	 */
	private boolean isNamed(ScenarioElementInfo<MessageType> typeInfo, String msgname, String targetNamespace) {
		QName messageTypeQName = new QName(targetNamespace, msgname);
		MessageType type = processScenario.load(typeInfo.getReference());
		return messageTypeQName.equals(type.getMessageTypeRootName());
	}

	/**
	 * Looks for a scenario MessageType whose root element is {hcmNamespacePrefix+eigner}msgname.
	 * Types named like the message are checked first, and the others are loaded only if none of
	 * those matches; returns null when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	private RootElementDef searchType(String msgname, String eigner) throws EpiBaseException {
		String targetNamespace = hcmNamespacePrefix + eigner;
		List<ScenarioElementInfo> typeInfos = processScenario.getInfos("MessageType");
		List<Reference<MessageType>> otherTypes = new ArrayList<Reference<MessageType>>();
		for(ScenarioElementInfo<MessageType> typeInfo: typeInfos) {
			// A type whose name matches but whose root differs is neither returned nor kept for
			// the second pass.
			if(msgname.equals(typeInfo.getName())) {
				if(isNamed(typeInfo, msgname, targetNamespace)) {
					return processScenario.load(typeInfo.getReference()).getContentTree(processScenario);
				}
			} else {
				otherTypes.add(typeInfo.getReference());
			}
		}
		QName messageTypeQName = new QName(targetNamespace, msgname);
		for(Reference<MessageType> typeRef: otherTypes) {
			MessageType type = processScenario.load(typeRef);
			if(messageTypeQName.equals(type.getMessageTypeRootName())) {
				return type.getContentTree(processScenario);
			}
		}
		return null;
	}

	/**
	 * A declared message type wins over schema expansion. The search result is not cached, so each
	 * call rescans the scenario's message types.
	 */
	protected RootElementDef getTypeDef(String msgname, String eigner) throws EpiBaseException {
		RootElementDef typeDef = searchType(msgname, eigner);
		if(typeDef != null) {
			return typeDef;
		}
		return resolveSchemaType(msgname, eigner);
	}

	/**
	 * Loads the type from the scenario named in the reference itself, so it does not depend on
	 * loadHCMSchemas.
	 */
	protected RootElementDef getTypeDef(Reference<MessageType> msgTypeRef) throws EpiBaseException {
		String processScenarioID = msgTypeRef.getProcessScenarioID();
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",PersistenceService.class);
		ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(processScenarioID);
		MessageType type = scenario.load(msgTypeRef);
		return type.getContentTree(scenario);
	}

	/**
	 * Encodes text, such as a line delimiter, with the named charset; an unknown charset name
	 * makes Charset.forName throw.
	 */
	protected static byte[] toBytes(String charsetName, String text) {
		Charset charset = Charset.forName(charsetName);
		// The buffer holds four characters, so text longer than four makes append throw
		// BufferOverflowException; flip then limits encoding to the appended characters.
		CharBuffer charBuf= CharBuffer.allocate(4);
		charBuf.append(text);
		charBuf.flip();
		ByteBuffer byteBuf = charset.encode(charBuf);
		return byteBuf.array();
	}

}
