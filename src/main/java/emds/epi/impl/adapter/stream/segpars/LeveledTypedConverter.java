package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceProvider;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.PositionalMessageConstructor;
import emds.epi.impl.util.ProcessScenarioHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A converter class to convert the basic message structure of a message in it's
 * segment layout. A level structured message is expected to be repesented
 * through the elements {@link emds.mapping.data.StructuredNode}.
 * 
 */
public class LeveledTypedConverter {

	/**
	 * The logger name is fixed to the hl7 channel whatever format the constructor writes.
	 */
	private static Logger logger = Logger.getLogger("emds.runtime.adapter.hl7");

	private WriterCallback writerCallback = null;
	private String scenarioID = null;
	private String messageType = null;

	public LeveledTypedConverter(String scenarioID, WriterCallback writerCallback, String messageType) {
		this.scenarioID = scenarioID;
		this.writerCallback = writerCallback;
		this.messageType = messageType;
	}

	/**
	 * Method to serialize a field saved as a structured tree.
	 * 
	 * @param constructor
	 *            The constructor to serialize the field to.
	 * @param field
	 *            The field to serialize
	 * @param fieldDef
	 *            The field definition of the field to serialize
	 * @param level
	 *            The nesting level of this field
	 * @throws Exception
	 */
	private void serializeField(PositionalMessageConstructor constructor, StructuredNode field, XMLElementDef fieldDef,
			int level) throws Exception {
		// A definition with child definitions becomes a nested structure. Otherwise the field is
		// written as one flat value.
		if (fieldDef.getChildDefCount() > 0) {
			constructor.createStructure();
			NodeIterator nodes = field.getChildren();
			List<StructuredNode> subFields = new ArrayList<StructuredNode>();
			while (nodes.hasNext()) {
				subFields.add(nodes.next());
			}

			// Iterate over the expected sub fields
			int posData = 0;
			int posType = 0;
			// Data children and child definitions are walked in order, and each definition without
			// a matching child adds a null placeholder. With definitions [A,B,C] and data [A,C]
			// the output is A, null, C. With data [C,A] it is null, null, C, and A is dropped,
			// because the walk stops when either list runs out.
			while ((posData < subFields.size()) && (posType < fieldDef.getChildDefCount())) {
				XMLElementDef childDef = (XMLElementDef) fieldDef.getChildDefs().get(posType);
				if (childDef.getName().getLocalPart().equals(subFields.get(posData).getName().getLocalPart())) {
					serializeField(constructor, subFields.get(posData++), childDef, level + 1);
				} else {
					constructor.addValue(null);
				}
				++posType;
			}
			constructor.closeStructure();
		} else {
			// For a leaf definition all descendant text is concatenated, so any deeper structure
			// in the data is flattened.
			StringBuilder data = new StringBuilder();
			getFlatContent(data, field);
			constructor.addValue(data.toString());
		}
	}

	/**
	 * Method to read the flat content of a node
	 * 
	 * @param result
	 *            The result buffer
	 * @param field
	 *            The field to read from
	 * @throws Exception
	 */
	private void getFlatContent(StringBuilder result, StructuredNode field) throws Exception {
		NodeIterator nodeIterator = field.getChildren();
		// Walks depth first. Only nodes without children add text, and a missing value counts as
		// an empty string.
		if (nodeIterator.hasNext()) {
			while (nodeIterator.hasNext()) {
				StructuredNode node = nodeIterator.next();
				getFlatContent(result, node);
			}
		} else {
			result.append(field.getNodeValue(SimpleTypes.STRING, ""));
		}
	}

	/**
	 * Method to serialize a segment tree.
	 * 
	 * @param constructor
	 *            The constructor to serialize the message to.
	 * @param segment
	 *            The segment to serialize
	 * @param segmentDescription
	 *            The segment description for the segment to serialize
	 * @throws Exception
	 */
	private void serializeSegment(PositionalMessageConstructor constructor, StructuredNode segment,
			XMLElementDef segmentDescription) throws Exception {
		NodeIterator nodes = segment.getChildren();
		List<StructuredNode> children = new ArrayList<StructuredNode>();

		// The segment name comes from the callback, not from the type definition.
		constructor.createStructure(writerCallback.getSegmentName(segment));
		while (nodes.hasNext()) {
			children.add(nodes.next());
		}

		// Iterate over the expected sub fields
		int posData = 0;
		int posType = 0;
		while ((posData < children.size()) && (posType < segmentDescription.getChildDefCount())) {
			XMLElementDef fieldDef = (XMLElementDef) segmentDescription.getChildDefs().get(posType);
			String fieldName = fieldDef.getName().getLocalPart();
			if (fieldName.equals(children.get(posData).getName().getLocalPart())) {
				boolean isInner = false;
				// Consecutive children with the same name are repetitions of one field. For
				// definitions [F1,F2] and data [F1,F1,F2] the output is F1, a repeated F1, then
				// F2.
				while ((posData < children.size()) && fieldName.equals(children.get(posData).getName().getLocalPart())) {
					if (isInner) {
						// The repeat flag is set before each child after the first and cleared
						// after the run.
						constructor.setRepeat(true);
					}
					serializeField(constructor, children.get(posData), fieldDef, 1);
					isInner = true;
					++posData;
				}
				if (isInner) {
					constructor.setRepeat(false);
				}
			} else {
				constructor.addValue(null);
			}
			++posType;
		}
		constructor.closeStructure();
	}

	/**
	 * Method to serialize a leveled data tree. A leveled data tree consists of
	 * segment levels. Each level, except for the leaf levels, represents an
	 * abstract node (or several of such nodes). The leafs are expected to be
	 * segments. This is determined by the provided type definition.
	 * 
	 * @param constructor
	 *            The constructor that allows to set the result message.
	 * @param node
	 *            The node to process
	 * @param nodeDef
	 *            The corresponding node definition
	 * @throws Exception
	 */
	private void serializeSegmentList(PositionalMessageConstructor constructor, StructuredNode node,
			XMLElementDef nodeDef) throws Exception {
		// Load all child definitions and put them into a map so that the
		// parsing can find them easily
		Map<String, XMLElementDef> childDefs = new HashMap<String, XMLElementDef>();
		for (BaseContentDef content : nodeDef.getChildDefs()) {
			XMLElementDef elementDef = (XMLElementDef) content;
			// Lookup is by local name only. If two definitions share a local name, the later one
			// replaces the earlier.
			childDefs.put(elementDef.getName().getLocalPart(), elementDef);
		}

		// Serialize the segments that are currently contained.
		NodeIterator nodes = node.getChildren();
		while (nodes.hasNext()) {
			StructuredNode childNode = nodes.next();
			String childName = childNode.getName().getLocalPart();
			XMLElementDef childDef = childDefs.get(childName);
			// Children without a matching definition are skipped without output.
			if (childDef == null) {
				continue;
			}
			// Check, if the current child is a segment
			if (writerCallback.isSegment(childNode)) {
				serializeSegment(constructor, childNode, childDef);
			} else {
				serializeSegmentList(constructor, childNode, childDef);
			}
		}
	}

	/**
	 * Method to find the type definition for a given name.
	 * 
	 * @param messageTypeName
	 *            The name of the message to create a mesage type for
	 * @return The active reference for this message type
	 * @throws EpiBaseException
	 */
	private Reference<MessageType> findMessageType(String messageTypeName) throws EpiBaseException {
		// The type is looked up through the scenario helper by name, with this converter's
		// scenarioID.
		return ProcessScenarioHelper.findScenarioElement(scenarioID, MessageType.class, messageTypeName);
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
		String scenarioId = messageTypeRef.getProcessScenarioID();
		ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioId);

		return messageType.getContentTree(scenarioReader);
	}

	/**
	 * Method to write the conversion of a message provided as a structured node
	 * to a positional message constructor if the message supports the access
	 * of the StructuredValue class. The resulting message is a flat message
	 * serialized as HL7 message string.
	 * 
	 * @param msgOut
	 *            Message to read the content from
	 * @param constructor
	 *            Target constructor
	 * @throws EpiBaseException
	 *             Problem with the serialization of the message (HL7)
	 */
	public void convertMessage(Message msgOut, PositionalMessageConstructor constructor) throws EpiBaseException {
		logger.log(Level.FINE, "Serializing message {0} to hl7 format", msgOut.getMessageID());

		StructuredValue structValue = msgOut.getContent(StructuredValue.class);

		// Only messages that expose a StructuredValue can be converted.
		if (structValue == null) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.message_doesn't_support_the_hl7_serialization"), false);
		}

		try {
			StructuredNode rootNode = structValue.getRoot();
			RootElementDef rootDef = loadTypeDefinitionFromRepository(messageType);
			serializeSegmentList(constructor, rootNode, rootDef);
		} catch (Exception e) {
			// Errors of the platform's own type are rethrown unchanged. Any other exception is
			// wrapped as a non-repeatable technical error.
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e;
			}
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_hl7_message"),
					e, false);
		} finally {
			// structValue is closed whether serialization succeeds or fails.
			ResourceHelper.close(structValue);
		}

	}

}
