package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.PositionalMessageConstructor;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.messagestore.GenericPositionalMessageConstructor;
import emds.epi.impl.messagestore.TypedPositionalMessageConstructor;
import emds.epi.impl.util.ProcessScenarioHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * This is a parser for segment based files that is able to parse through all
 * of the elements. It parses through the elements, the fields and the
 * components of each field and creates the message with it.
 * 
 */
public abstract class LeveledParser {

	private Logger logger;


	protected EncodingCharacters encChars = null;
	protected Stack<String> context = new Stack<String>();
	protected int parsedSegment = 0;
	protected Escape escape = null;
	protected String scenarioID;
	protected boolean modeDynamic = false;
	protected MessageTypeResolver messageTypeResolver = null;
	protected boolean lax = false;
	protected List<String> messageStart = new ArrayList<String>();
	protected int maxCacheSize = 20;
	protected boolean createEmptyElements = false;
	protected boolean dontSplitSimpleFields = false;
	protected Map<String, Reference<MessageType>> availableMessageTypes = new HashMap<String, Reference<MessageType>>();
	protected Set<String> availabeMessageTypeNames = new HashSet<String>();
	private boolean validateMessage = false;

	/**
	 * Constructor Method.
	 * 
	 * @param scenarioID
	 *            The scenario ID
	 * @param encChars
	 *            The encoding characters
	 * @throws EpiBaseException
	 */
	public LeveledParser(String scenarioID, EncodingCharacters encChars) throws EpiBaseException {
		// getFormatType() is called here, before subclass fields are initialized, so
		// implementations must return a constant and not read their own instance fields. A format
		// type of "HL7" gives the logger "emds.runtime.adapter.hl7".
		logger = Logger.getLogger("emds.runtime.adapter." + getFormatType().toLowerCase());
		this.encChars = encChars;
		escape = new Escape();
		this.scenarioID = scenarioID;
		// The type map and the name set are built once, for the scenario given here. setScenarioID
		// later changes only the ID passed to the resolver, not these collections.
		availableMessageTypes = ProcessScenarioHelper.createElementMapForType(scenarioID, MessageType.class);
		availabeMessageTypeNames.addAll(availableMessageTypes.keySet());
	}

	public void setValidateMessage(boolean validateMessage) {
		this.validateMessage = validateMessage;
	}

	public EncodingCharacters getEncoding() {
		return encChars;
	}

	protected abstract String getFormatType();

	/**
	 * Getter method. Method allows you to check if the current parser should
	 * process fields with empty values.
	 * 
	 * @return Returns true if empty fields should be processed.
	 */
	public boolean isCreateEmptyElements() {
		return createEmptyElements;
	}

	/**
	 * Setter method. Use this method to define if fields with empty values will
	 * be processed.
	 * 
	 * @param createEmptyElements
	 *            Set to true to enable the processing of empty fields.
	 */
	public void setCreateEmptyElements(boolean createEmptyElements) {
		this.createEmptyElements = createEmptyElements;
	}

	/**
	 * Getter method. Allows to read the current configured maximum number of
	 * segements to cache for an eventual header lookup.
	 * 
	 * @return The current maximum number of segments to cache.
	 */
	public int getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * Setter method. Use this method to configure the maximum number of
	 * segments to cache for an eventual header lookup.
	 * 
	 * @param maxCacheSize
	 *            The maxmimum number of segments to cache for an eventual
	 *            header lookup.
	 */
	public void setMaxCacheSize(int maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * Method to init a new Parsing Context
	 */
	public void initParseContext() {
		context.clear();
	}

	/**
	 * Methode to push current working element on context stack
	 * 
	 * @param contextInformation
	 *            The element searched
	 */
	public void pushContextInformation(String contextInformation) {
		context.push(contextInformation);
	}

	/**
	 * Methode to remove the parsers current working information
	 */
	public void popContextInformation() {
		context.pop();
	}

	/**
	 * Method to set the current message resolver.
	 * 
	 * @param messageTypeResolver
	 *            The new message type resolver
	 */

	public void setMessageTypeResolver(MessageTypeResolver messageTypeResolver) {
		this.messageTypeResolver = messageTypeResolver;
	}

	/**
	 * Method to set the scenario ID.
	 * 
	 * @param scenarioID
	 *            the scenario ID to set
	 */

	public void setScenarioID(String scenarioID) {
		this.scenarioID = scenarioID;
	}

	/**
	 * Set the dynamic mode
	 * 
	 * @param modeDynamic
	 */
	public void setModeDynamic(boolean modeDynamic) {
		this.modeDynamic = modeDynamic;
	}

	/**
	 * Set the behaviour of splitting fields.
	 * 
	 * @param dontSplit
	 *            Set to true to prevent field content read to be split.
	 */
	public void setDontSplitSimpleFields(boolean dontSplit) {
		this.dontSplitSimpleFields = dontSplit;
	}

	/**
	 * Set to laxmode
	 * 
	 * @param lax
	 */
	public void setLax(boolean lax) {
		this.lax = lax;
	}

	/**
	 * Method to read a segment from the input reader. Reading stops at the
	 * segment separator or at the end of the input.
	 * 
	 * @param message
	 *            The reader to read the segment from.
	 * @return The segment read, without the separator.
	 * @throws java.io.IOException
	 */
	protected String readSegment(Reader message) throws IOException {
		StringBuilder segment = new StringBuilder();
		int value = 0;

		// read() returns -1 at end of input, and a zero character also ends the loop, so both end
		// the segment the same way.
		while ((value = message.read()) > 0) {
			char data = (char) value;
			// The separator check comes before the line-break skip, so a separator of '\r' or '\n'
			// still ends the segment.
			if (data == encChars.getSegmentSeparator()) {
				return segment.toString();
			}
			// Skip \r and \n within a segment
			if (data == '\n' || data == '\r') {
				continue;
			}
			segment.append(data);
		}
		// At end of input this returns whatever was collected, which is an empty string once the
		// input is used up. An empty segment between two separators also gives an empty string,
		// and callers treat both as the end of the message.
		return segment.toString();
	}

	/**
	 * Method to check if the identifier is a valid segment identifier. The
	 * default implementation does nothing.
	 * 
	 * @param name
	 *            The name to check
	 * @throws EpiBaseException
	 */
	public void checkSegmentValid(String name) throws EpiBaseException {
	}

	/**
	 * Method to create a segment name
	 * 
	 * @param segment
	 *            The name of the segment
	 * @return The name of the segment
	 * @throws EpiBaseException
	 */
	public String makeSegmentName(String segment) throws EpiBaseException {
		return segment;
	}

	/**
	 * Split the some input data based on a specific separator string.
	 * 
	 * @param data
	 *            The input data to split
	 * @param separator
	 *            The seperator for the input
	 * @return A list of strings containing the split input.
	 */
	public abstract List<String> split(String data, char separator);

	/**
	 * Check, if a string contains an subcomponents.
	 * 
	 * @param component
	 *            Component or field string.
	 * @param level
	 *            Level of the component in the message tree.
	 * @return True if string contains subcomponents, false otherwise.
	 */
	public abstract boolean containsSubComponents(String component, int level);

	/**
	 * Check, if a field contains repetitons
	 * 
	 * @param field
	 * @return True if a field contins repetitions, false if not.
	 */
	public abstract boolean containsRepeatingField(String field);

	/**
	 * Method to return the name of the message segment
	 * 
	 * @return The message segment name
	 */
	public abstract String getMessageSegmentName();

	/**
	 * Method to parse a Message header.
	 * 
	 * @param messageConstructor
	 *            Message constructor to set fields to
	 * @param header
	 *            The header to parse
	 * @throws EpiBaseException
	 */
	public abstract void handleMessageHeader(PositionalMessageConstructor messageConstructor, String header)
			throws EpiBaseException;

	/**
	 * Method to infere the encoding and escape characters.
	 * 
	 * @param line
	 */
	public abstract void inferEncodingAndEscape(String line);

	/**
	 * Method to parse a component
	 * 
	 * @param level
	 *            Level
	 * @param messageConstructor
	 *            Message-Constructor
	 * @param data
	 *            The data to parse
	 * @param isRepeating
	 *            Flag indicating if the component is a repeating element
	 * @throws EpiBaseException
	 */
	protected void parseComponent(int level, PositionalMessageConstructor messageConstructor, String data,
			boolean isRepeating) throws EpiBaseException {
		// A repeating field is split on the repetition separator without changing the level.
		// Anything else is split on the separator for this level.
		List<String> components = split(data, isRepeating ? encChars.getRepetitionSeparator() : encChars
				.getLevelSeparator(level));
		// An empty split still adds one null value, so the field keeps its position.
		if (components.size() == 0) {
			messageConstructor.addValue(null);
		} else {
			for (int i = 0; i < components.size(); ++i) {
				String component = components.get(i);
				// forceSimpleValue() lets the constructor keep the whole component as one escaped
				// value even when it contains deeper separators.
				if (containsSubComponents(component, level + 1)
						&& !messageConstructor.forceSimpleValue()) {
					messageConstructor.createStructure();
					logger.log(Level.FINEST, "Parsing component: {0} ", component);
					parseComponent(level + 1, messageConstructor, component, false);
					messageConstructor.closeStructure();
				} else {
					// A null entry inside a repetition is written as an empty string, so the
					// number of repetitions is kept.
					if (isRepeating && component == null) {
						messageConstructor.addValue("");
					} else {
						messageConstructor.addValue(escape.unescape(component));
					}
				}
				// The flag is set after each element, so every later addition counts as a
				// repetition of the first. It is cleared once the last one is written.
				if (isRepeating) {
					messageConstructor.setRepeat(true);
				}
			}
			if (isRepeating) {
				messageConstructor.setRepeat(false);
			}
		}
	}

	/**
	 * Method to parse a segment
	 * 
	 * @param messageConstructor
	 *            The message constructor
	 * @param data
	 *            The data to parse
	 * @throws EpiBaseException
	 */
	public void parseSegment(PositionalMessageConstructor messageConstructor, String data) throws EpiBaseException {
		// Element 0 is the segment name and fields start at index 1. For example, "ABC|1|x^y" with
		// '|' as the level 0 separator gives segment ABC with fields "1" and "x^y".
		List<String> fields = split(data, encChars.getLevelSeparator(0));
		parsedSegment++;
		// Push and pop are not in a finally block. If parsing throws, the entries stay on the
		// stack, so getParseContext() still shows the failing segment and field until
		// initParseContext() clears it.
		pushContextInformation(String.format("Parsing segment [%d], [%s]", parsedSegment, data));

		messageConstructor.createStructure(makeSegmentName(fields.get(0)));
		for (int i = 1; i < fields.size(); ++i) {
			pushContextInformation(String.format("Parsing field[%d]: %s", i, fields.get(i)));
			logger.log(Level.FINEST, "Parsing field: {0}", i);
			
			// Repetition is checked first. A repeated field is parsed from level 0 so that it
			// splits on the repetition separator, and each repetition is then checked for level 1
			// components.
			if (containsRepeatingField(fields.get(i))) {
				parseComponent(0, messageConstructor, fields.get(i), true);
			} else if (containsSubComponents(fields.get(i), 1)
					&& !messageConstructor.forceSimpleValue()) {
				messageConstructor.createStructure();
				// Components of a field are split with the level 1 separator, and subcomponents
				// are checked at level 2.
				parseComponent(1, messageConstructor, fields.get(i), false);
				messageConstructor.closeStructure();
			} else {
				messageConstructor.addValue(escape.unescape(fields.get(i)));
			}
			popContextInformation();
		}
		messageConstructor.closeStructure();
		popContextInformation();

	}

	/***
	 * Method to parse a message root element.
	 * 
	 * @param line
	 *            The first line to parse
	 * @param message
	 *            The message to parse
	 * @param props
	 *            Collection with the optional Parameters
	 * @return The message constructor to reuse
	 * @throws EpiBaseException
	 * @throws IOException
	 */
	private PositionalMessageConstructor parseMessageRoot(String line, Reader message, Map<String, String> props)
			throws EpiBaseException, IOException {
		List<String> baseSegments = new ArrayList<String>();

		// Segments that come before the message segment are collected. At most 10 may come first:
		// when an 11th non-matching segment is collected, parsing fails. At end of input the empty
		// segment never matches, so a missing message segment also ends in this exception.
		while (!line.startsWith(getMessageSegmentName())) {
			baseSegments.add(line);
			line = addToMessageCache(readSegment(message));
			if (baseSegments.size() > 10) {
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.failed_to_parse_message._no_message_header_was_found"),
						false);
			}
		}
		// The message segment is always the last entry, and only its fields are used to resolve
		// the type. The first entry is handled as the header. If the first line is itself the
		// message segment, it is only handled as the header.
		baseSegments.add(line);
		List<String> fields = split(baseSegments.get(baseSegments.size() - 1), encChars.getLevelSeparator(0));
		PositionalMessageConstructor messageConstructor = createMessageConstructor(fields, props);
		try {
			pushContextInformation("Parsing message header: " + baseSegments.get(0));
			handleMessageHeader(messageConstructor, baseSegments.get(0));
			popContextInformation();
			String currentLine = null;
			// Parse all types as segments
			for (int i = 1; i < baseSegments.size(); ++i) {
				currentLine = baseSegments.get(i);
				logger.log(Level.FINEST, "Parsing segment: {0}", currentLine);
				parseSegment(messageConstructor, currentLine);
			}
		} catch (EpiBaseException e) {
			// The caller never receives the constructor on failure, so its inner constructor is
			// closed here.
			ResourceHelper.close(messageConstructor.getMessageConstructor());
			throw e;
		}
		return messageConstructor;
	}

	/**
	 * Method to find the type definition for a given name.
	 * 
	 * @param messageName
	 *            The name of the message to create a mesage type for
	 * @return The active reference for this message type
	 * @throws EpiBaseException
	 */
	private Reference<MessageType> findMessageType(String messageName) throws EpiBaseException {
		// Checked first so an unknown name gives a configuration error that names the type.
		if (!availableMessageTypes.containsKey(messageName)) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.{0}_not_available_in_the_repository", new Object[] { messageName }));
		}
		return availableMessageTypes.get(messageName);
	}

	/***
	 * Method to load a message type and return a structure definition.
	 * 
	 * @param typeName
	 *            The name of the type to load
	 * @return The loaded type definition, if one was found.
	 * @throws EpiBaseException
	 */
	private RootElementDef loadTypeDefinitionFromRepository(String typeName) throws EpiBaseException {
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance(
				"PersistenceService", PersistenceService.class);
		PersistenceProvider<MessageType> persistenceProvider = persistenceService
				.getPersistenceProvider(MessageType.class);

		Reference<MessageType> messageTypeRef = findMessageType(typeName);

		MessageType messageType = persistenceProvider.loadElementByID(messageTypeRef);
		// The content tree is read with the scenario recorded in the reference, not with this
		// parser's scenarioID.
		String scenarioId = messageTypeRef.getProcessScenarioID();
		ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioId);

		return messageType.getContentTree(scenarioReader);
	}

	/**
	 * Getter method for the generic name.
	 * 
	 * @return Retrieve the qualified name for a generic message.
	 */
	public abstract QName getGenericName();

	/**
	 * Method to create a new message constructor
	 * 
	 * @param fields
	 *            The fields of the message
	 * @param props
	 *            Collection with the optional Parameters
	 * @return The message constructor
	 * @throws EpiBaseException
	 */
	protected PositionalMessageConstructor createMessageConstructor(List<String> fields, Map<String, String> props)
			throws EpiBaseException {
		RootElementDef rootDef = null;
		QName messageName = getGenericName();

		// If not in dynamic mode, we need to read the type definition
		if (!modeDynamic) {

			if (messageTypeResolver == null) {
				throw new TechnicalException(
						LocalizedStringRepository.get("exception.pattern_for_message_type_lookup_not_configured"),
						false);
			}
			String typeName = buildMessageTypeName(fields);
			// A resolver that finds no type leads to a configuration error with "null" as the
			// name.
			if (typeName == null) {
				throw new ConfigurationException(LocalizedStringRepository.get(
						"exception.{0}_not_available_in_the_repository", new Object[] { "null" }));
			}
			rootDef = loadTypeDefinitionFromRepository(typeName);
			messageName = rootDef.getName();
		}

		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore",
				MessageStore.class);
		MessageConstructor innerConstructor = msgStore.getMessageBuilder(messageName, props,
				MessageConstructor.class, false);

		// Until a positional constructor is returned, this method owns innerConstructor and closes
		// it if setup fails.
		try {
			String namespace = messageName.getNamespaceURI();

			if (rootDef == null) {
				BasicNamespaceContext namespaces = new BasicNamespaceContext();
				namespaces.addNamespace("tns", namespace);
				innerConstructor.setNamespaceContext(namespaces);

				return new GenericPositionalMessageConstructor(namespace, innerConstructor);
			} else {
				TypedPositionalMessageConstructor typedConst = new TypedPositionalMessageConstructor(innerConstructor,
						getFormatType());
				BasicNamespaceContext namespaces = new BasicNamespaceContext();

				// With qualified element form, the namespace becomes the default one. Otherwise
				// the prefix defined by the type is reused, falling back to "tns".
				if (rootDef.isElementFormQualified()) {
					namespaces.setDefaultNamespace(namespace);
				} else {
					BasicNamespaceContext defined = rootDef.getNamespaceContext();
					String prefix = defined.getRealPrefix(namespace);
					if (prefix == null) {
						prefix = "tns";
					}
					namespaces.addNamespace(prefix, namespace);
				}
				innerConstructor.setNamespaceContext(namespaces);

				// In lax mode a generic constructor is attached as a fallback. Not splitting
				// simple fields and validation apply only in strict mode.
				if (lax) {
					typedConst.setLaxConstructor(new GenericPositionalMessageConstructor(namespace, innerConstructor));

				} else {
					typedConst.setDontSplitSimpleFields(dontSplitSimpleFields);
					if (validateMessage) {
						typedConst.enableMessageValidation(rootDef);
					}
				}
				typedConst.setCreateEmptyElements(isCreateEmptyElements());
				typedConst.setBaseType(rootDef);
				return typedConst;
			}
		} catch (EpiBaseException e) {
			ResourceHelper.close(innerConstructor);
			throw e;
		}
	}

	/**
	 * Method to extract message properties from the currently processed
	 * message.
	 * 
	 * @param params
	 *            The map to which the message parameters should be added to.
	 * @param key
	 *            The key (fully qualified) for the current value.
	 * @param value
	 *            The associated value of this key.
	 * @return Returns true, if the implementing class could add the element
	 *         properties.
	 */
	public abstract boolean addElementProperties(Map<String, String> params, String key, String value);

	/**
	 * Method to resolve a message type to build the corresponding message
	 * 
	 * @param mshfields
	 *            The fields of the message
	 * @return The message type name
	 * @throws EpiBaseException
	 */
	public String buildMessageTypeName(List<String> mshfields) throws EpiBaseException {
		Map<String, String> params = new HashMap<String, String>();

		// Keys are "<first field>.<index>". For fields [ABC, x, y] this gives ABC.0=ABC, ABC.1=x
		// and ABC.2=y, unless addElementProperties() handles a key itself, in which case the raw
		// value is not stored here.
		String prefix = mshfields.get(0) + ".";
		for (int i = 0; i < mshfields.size(); ++i) {
			if (!addElementProperties(params, prefix + i, mshfields.get(i))) {
				params.put(prefix + i, mshfields.get(i));
			}
		}
		// This requires messageTypeResolver to be set. createMessageConstructor checks that before
		// calling.
		return messageTypeResolver.resolveMessageTypeName(scenarioID, availabeMessageTypeNames, params);
	}

	/**
	 * Read to header, used by message substitution.
	 * 
	 * @param message
	 *            The reader to read the header from.
	 * @return The header.
	 * @throws java.io.IOException
	 */
	public String readHeader(Reader message) throws IOException {
		return readSegment(message);
	}

	/**
	 * Method to parse a text based message into a ready message.
	 * 
	 * @param reader
	 *            The reader to read the message data from
	 * @param props
	 *            Collection with the optional Parameters.
	 * @return The parsed message
	 * @throws EpiBaseException
	 *             Problem with the parsing of the message (input)
	 * @throws java.io.IOException
	 */
	public Message parseMessage(Reader reader, Map<String, String> props) throws IOException, EpiBaseException {
		{ // Scope context information
			// The context, segment counter and header cache are per-message state kept in fields,
			// so calls on one instance must not overlap.
			initParseContext();
			parsedSegment = 0;
			messageStart.clear();
		}
		String currentLine = addToMessageCache(readHeader(reader));
		// The encoding must be inferred from the first segment before parseMessageRoot, because
		// every split uses encChars.
		inferEncodingAndEscape(currentLine);
		PositionalMessageConstructor messageConstructor = parseMessageRoot(currentLine, reader, props);

		try {
			currentLine = addToMessageCache(readSegment(reader));
			// An empty segment ends the message. This is either the end of input or two adjacent
			// separators.
			while (currentLine.length() > 0) {
				logger.log(Level.FINEST, "Parsing segment: {0}", currentLine);
				parseSegment(messageConstructor, currentLine);
				currentLine = addToMessageCache(readSegment(reader));
			}
			// done() must run before getMessage() so the message is complete.
			messageConstructor.done();
			return messageConstructor.getMessageConstructor().getMessage();
		} catch (TechnicalException t) {
			// Only technical errors are wrapped with the constructor's parser state. Other
			// EpiBaseExceptions propagate unchanged.
			throw new TechnicalException(messageConstructor.getParserState(), t, t.canRepeatAction());
		} finally {
			// The message is taken before this close, and the constructor is closed on success and
			// on failure alike.
			ResourceHelper.close(messageConstructor.getMessageConstructor());
		}
	}

	/**
	 * Method to add a segment to the current message cache. This allows to
	 * queue messages for possible reparsing once a message header is found. It
	 * will add the value to the storage, if there is still capacity. After the
	 * add the segment is returned to allow reuse of this segment.
	 * 
	 * @param segment
	 *            The segment, in raw format, to add to the storage. The segment
	 *            must not include any of the separator characters.
	 * @return The passed segment.
	 */
	private String addToMessageCache(String segment) {
		// Only the first maxCacheSize segments are kept, 20 by default, so segment 21 onward is
		// returned but not cached. reparseMessageHeader() works from this cache.
		if (messageStart.size() < maxCacheSize) {
			messageStart.add(segment);
		}
		return segment;
	}

	/**
	 * Method to validate, if the "Parser is running".
	 * 
	 * @return "True", if the parser has a running context.
	 */
	public boolean hasContext() {
		return (context != null) && (context.size() > 0);
	}

	/**
	 * Method to read the information of the current parser state as a string.
	 * 
	 * @return The current parser state
	 */
	public String getParseContext() {
		// Each deeper context entry is indented by one more space. For example, entries A and B
		// give "Parser state:\nA\n B".
		String contextMessage = "Parser state:\n";
		String ident = "";
		for (String element : context) {
			if (ident.length() > 0) {
				contextMessage += "\n";
			}
			contextMessage += ident + element;
			ident += " ";
		}

		return contextMessage;
	}

	/**
	 * Method to reparse the message header.
	 * 
	 * @param props
	 *            Collection with the optional Parameters.
	 * @return A message with the header information and the cached segments
	 *         as parsed by the parser.
	 * @throws EpiBaseException
	 */
	public Message reparseMessageHeader(Map<String, String> props) throws EpiBaseException {
		// Rebuilds a generic message from the cached segments only, with a volatile quality of
		// service. The reader is not read again.
		QName messageName = getGenericName();

		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore",
				MessageStore.class);
		MessageConstructor innerConstructor = null;
		GenericPositionalMessageConstructor genericConst = null;

		// The counter is reset so segment numbers in the context messages restart at 1. The
		// context stack is not cleared.
		parsedSegment = 0;
		try {
			RuntimeContext.obtainContext().disableMemoryManagement();
			innerConstructor = msgStore.getMessageBuilder(messageName, props,
					MessageConstructor.class, QualityOfService.VOLATILE, false);

			String namespace = messageName.getNamespaceURI();

			BasicNamespaceContext namespaces = new BasicNamespaceContext();
			namespaces.addNamespace("tns", namespace);
			innerConstructor.setNamespaceContext(namespaces);
			genericConst = new GenericPositionalMessageConstructor(namespace, innerConstructor);

			if (messageStart.isEmpty()) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.missing_message_header"), false);
			}
			// The first cached segment is always treated as the header.
			handleMessageHeader(genericConst, messageStart.get(0));
			// Parse all types as segements
			for (int i = 1; (i < messageStart.size()) && (messageStart.get(i).length() != 0); ++i) {
				logger.log(Level.FINEST, "Parsing segment: {0}", messageStart.get(i));
				parseSegment(genericConst, messageStart.get(i));
			}

			genericConst.done();
			return innerConstructor.getMessage();
		} finally {
			ResourceHelper.close(innerConstructor);
		}
	}

}
