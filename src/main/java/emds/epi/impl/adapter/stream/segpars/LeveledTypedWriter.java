/*
 * Serializes a structured message tree into delimited segment text. The layout comes from a
 * message type definition loaded through the persistence service. serializeMessage picks the type
 * name with the MessageTypeResolver, using header fields that the WriterCallback infers, and falls
 * back to the root node's name. serializeStructValue then sets the per-message encoding characters
 * and lets the callback write a header. It walks the tree through serializeSegmentList,
 * serializeSegment and serializeField. These share the inherited characters, escape and
 * headerIsWritten state, plus segmentMap, which only non-strict mode fills.
 */
package emds.epi.impl.adapter.stream.segpars;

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
import emds.epi.impl.util.ProcessScenarioHelper;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class encapsulates a writer to generate HL7 messages based on HL7 type definitions stored in a repository
 *
 */
public class LeveledTypedWriter extends LeveledWriter {

    private static Logger logger = Logger.getLogger("emds.runtime.adapter.hl7");

    private String scenarioID = null;

    /**
     * Created only in lax mode; it then handles every leaf field whose definition has no children,
     * instead of the flattening done here.
     */
    private LeveledDynamicWriter laxWriter = null;
    /**
     * Maps message type names to repository references for this scenario; the constructor replaces
     * the initial empty map.
     */
    protected Map<String, Reference<MessageType>> availableMessageTypes = new HashMap<String, Reference<MessageType>>();
    /**
     * Copy of the type names handed to the MessageTypeResolver as the set of valid choices.
     */
    protected Set<String> availabeMessageTypeNames = new HashSet<String>();
    private MessageTypeResolver messageTypeResolver;
    /**
     * When true, each child must be named in its parent's definition and segment definitions come
     * from that parent; when false, segment definitions are looked up by name in segmentMap
     * instead.
     */
    private boolean strictSegmentOrder = true;

    /**
     * Constructor of the class instantiating a segment based writer
     *
     * @param isLax true if not strictly typed definitions should be
     * interpreted
     */
    public LeveledTypedWriter(String scenarioID, EncodingCharacters characters, WriterCallback writerCallback, boolean isLax,
                              MessageTypeResolver messageTypeResolver) throws EpiBaseException {
        super(characters, writerCallback);
        this.messageTypeResolver = messageTypeResolver;
        this.scenarioID = scenarioID;
        if (isLax) {
            laxWriter = new LeveledDynamicWriter(characters, writerCallback);
        }
        availableMessageTypes = ProcessScenarioHelper.createElementMapForType(scenarioID, MessageType.class);
        availabeMessageTypeNames.addAll(availableMessageTypes.keySet());
    }

    /**
     * Keeps the lax writer's escaping state in step with this writer's, since both may write
     * fields of the same segment.
     */
    @Override
    protected void enableEscaping(boolean enableIt) {
        super.enableEscaping(enableIt);
        if (laxWriter != null) {
            laxWriter.enableEscaping(enableIt);
        }
    }

    public void setStrictSegmentOrder(boolean strictSegmentOrder) {
        this.strictSegmentOrder = strictSegmentOrder;
    }

    /**
     * Serialize a field (and its components) of a segment
     *
     * @throws EpiBaseException
     *
     */
    private void serializeField(PrintStream writer, StructuredNode field, XMLElementDef fieldDef, int level)
            throws Exception {

        // At or beyond the deepest delimiter level, all nested content is flattened into one
        // escaped string joined by the flattening separator, so no further separators are emitted.
        if (level >= characters.getMaxLevel()) {
            StringBuilder data = new StringBuilder();
            getFlatContent(data, field);
            writer.print(escape.escape(data.toString()));
            return;
        }
        if (fieldDef.getChildDefCount() > 0) {
            // complex field on any level

            NodeIterator nodes = field.getChildren();
            // Children are copied into a list so data positions can be compared by index against
            // definition positions.
            List<StructuredNode> serializeInfo = new ArrayList<StructuredNode>();
            int posData = 0;
            int posType = 0;

            while (nodes.hasNext()) {
                serializeInfo.add(nodes.next());
            }
            // Data and definition children advance in parallel, and each skipped definition leaves
            // an empty slot. Example with definitions A,B,C and data A,C: write a, then a
            // separator because data remains; B mismatches, so another separator; then c. This
            // gives "a", separator, separator, "c". Trailing absent fields produce nothing.
            while (posData < serializeInfo.size() && posType < fieldDef.getChildDefCount()) {
                XMLElementDef child = (XMLElementDef) fieldDef.getChildDefs().get(posType);
                if (child.getName().getLocalPart().equals(serializeInfo.get(posData).getName().getLocalPart())) {
                    serializeField(writer, serializeInfo.get(posData++), child, level + 1);
                    if (posData < serializeInfo.size()) {
                        writer.print(characters.getLevelSeparator(level));
                    }
                    posType++;
                } else {
                    writer.print(characters.getLevelSeparator(level));
                    posType++;
                }
            }
        } else {
            // Leaf definition: flattened content is escaped while leaving the literals returned by
            // the callback for this level unescaped.
            if (laxWriter != null) {
                laxWriter.serializeComponent(writer, field, level);
            } else {
                StringBuilder data = new StringBuilder();
                getFlatContent(data, field);
                writer.print(escape.escape(data.toString(), writerCallback.getDisabledLiteralMapForLevel(level, characters, escape)));
            }
        }
    }

    /**
     * Serialize segment structure into HL7
     *
     * @param writer to stream the segment to
     * @param segment segment to serialize
     * @throws EpiBaseException
     *
     */
    private void serializeSegment(PrintStream writer, StructuredNode segment, XMLElementDef segmentDescription)
            throws Exception {

        NodeIterator nodes = segment.getChildren();

        // In non-strict mode serializeSegmentList passes a null definition, so the segment's own
        // definition must be found by name here.
        if (!strictSegmentOrder) {
            segmentDescription = segmentMap.get(segment.getName().getLocalPart());
        }

        List<StructuredNode> children = new ArrayList<StructuredNode>();
        // Output starts with the segment name followed by the level-0 field separator.
        writer.print(writerCallback.getSegmentName(segment));
        writer.print(characters.getLevelSeparator(0));

        while (nodes.hasNext()) {
            children.add(nodes.next());
        }

        int posData = 0;
        // posType advances every pass, and posData advances only on matching fields. Example with
        // definitions F1,F2,F3 and data F1,F1,F3: "SEG|f1~f1|" then an empty slot for F2 "|" then
        // "f3", giving "SEG|f1~f1||f3".
        for (int posType = 0; posData < children.size() && posType < segmentDescription.getChildDefCount(); posType++) {

            XMLElementDef fieldDef = (XMLElementDef) segmentDescription.getChildDefs().get(posType);
            String fieldName = fieldDef.getName().getLocalPart();

            if (fieldName.equals(children.get(posData).getName().getLocalPart()) == false) {
                //skip the current position
                writer.print(characters.getLevelSeparator(0));
                continue;
            }

            boolean isInner = false;
            // Consecutive data children with the same field name are repetitions joined by the
            // repetition separator. Ignored nodes are consumed but print nothing.
            while (posData < children.size() && fieldName.equals(children.get(posData).getName().getLocalPart())) {
                if (writerCallback.ignoreNode(children.get(posData)) == false) {

                    if (isInner) {
                        writer.print(characters.getRepetitionSeparator());
                    }

                    // The callback decides escaping per node; it is switched off again after the
                    // field so the next field starts unescaped.
                    enableEscaping(writerCallback.escape(children.get(posData)));
                    serializeField(writer, children.get(posData), fieldDef, 1);
                    enableEscaping(false);
                    isInner = true;
                }
                posData++;
            }

            if (isInner && posData < children.size()) {
                //only print it if further fields follow; else we
                //might produce placeholders for non existing fields
                writer.print(characters.getLevelSeparator(0));
            }
        }

        // A zero additional separator means none is written after the segment separator.
        writer.print(characters.getSegmentSeparator());
        if (characters.getAdditionalSegmentSeparator() != 0) {
            writer.print(characters.getAdditionalSegmentSeparator());
        }
    }

    /**
     * Serializes a segment lists as HL7 by recursively iterating on the
     * StructuredNodes and each time up to the next segment
     *
     * @param writer the PrintStream this list is written to
     * @param node the node whose children are serialized
     * @param nodeDef the structure definition for these nodes
     * @throws EpiBaseException
     */
    private void serializeSegmentList(PrintStream writer, StructuredNode node, XMLElementDef nodeDef)
            throws Exception {

        // In strict mode the allowed children are indexed by local name. Only membership is
        // checked, so a child appearing out of definition order is still accepted here.
        Map<String, XMLElementDef> childDefs = null;
        if (strictSegmentOrder) {
            /*
             * if a node contains any segments, put all of them into a hash map for fast access
             */
            childDefs = new HashMap<String, XMLElementDef>();
            for (BaseContentDef content : nodeDef.getChildDefs()) {
                XMLElementDef elementDef = (XMLElementDef) content;
                childDefs.put(elementDef.getName().getLocalPart(), elementDef);
            }
        }

        NodeIterator nodes = node.getChildren();
        while (nodes.hasNext()) {
            StructuredNode childNode = nodes.next();
            String childName = childNode.getName().getLocalPart();
            XMLElementDef childDef = null;
            if (strictSegmentOrder) {
                childDef = childDefs.get(childName);
                // A child not named in its parent's definition aborts serialization with a
                // ConfigurationException.
                if (childDef == null) {
                    throw new ConfigurationException("with respect to the Message type the HL7 segment " + childName + " is not allowed here");
                }
            }

            // Non-segment nodes are groups and are walked recursively with their own definition,
            // or null in non-strict mode.
            if (writerCallback.isSegment(childNode)) {
                // If the callback already wrote the header, the first header segment met in the
                // data is skipped and the flag cleared, so any later header segment is written
                // normally. Escaping is re-enabled after each written segment.
                if (!headerIsWritten) {
                    serializeSegment(writer, childNode, childDef);
                    enableEscaping(true);
                } else {
                    if (writerCallback.isHeaderSegment(childNode)) {
                        headerIsWritten = false;
                    } else {
                        serializeSegment(writer, childNode, childDef);
                        enableEscaping(true);
                    }
                }
            } else {
                serializeSegmentList(writer, childNode, childDef);
            }
        }
    }

    /**
     * Find a MessageType by name among the types available in the scenario
     *
     * @param messageName name of the message type
     * @return reference to the message type
     */
    private Reference<MessageType> findMessageType(String messageName) throws EpiBaseException {

        // Lookup is by exact name; an unknown name raises a ConfigurationException carrying the
        // localized message.
        if (availableMessageTypes.containsKey(messageName)) {
            return availableMessageTypes.get(messageName);
        }
        throw new ConfigurationException(LocalizedStringRepository.get("exception.{0}_not_available_in_the_repository", new Object[] { messageName }));
    }

    /**
     * Load MessageType definition from Repository
     *
     * @param typeName Name of the message type
     * @return Root node of the message type
     * @throws EpiBaseException
     */
    private RootElementDef loadTypeDefinitionFromRepository(String typeName) throws EpiBaseException {

        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
                PersistenceService.class);
        PersistenceProvider<MessageType> persistenceProvider = persistenceService.getPersistenceProvider(MessageType.class);

        Reference<MessageType> messageTypeRef = findMessageType(typeName);
        MessageType messageType = persistenceProvider.loadElementByID(messageTypeRef);

        // The content tree is resolved with the reader of the scenario that owns the reference,
        // which may differ from this writer's scenarioID.
        String scenarioId = messageTypeRef.getProcessScenarioID();
        ProcessScenarioReader scenarioReader = persistenceService.getProcessScenarioReader(scenarioId);
        return messageType.getContentTree(scenarioReader);
    }

    /**
     * Filled only in non-strict mode, keyed by local name. A later definition with the same name
     * overwrites an earlier one, and entries from earlier messages stay in the map.
     */
    private Map<String, XMLElementDef> segmentMap = new HashMap<String, XMLElementDef>();

    /**
     * Definitions without children are leaves and are not stored; their parents are recorded and
     * then searched recursively.
     */
    private void buildSegmentMap(XMLElementDef def) {
        if (def.getChildDefCount() == 0) {
            return;
        }
        segmentMap.put(def.getName().getLocalPart(), def);
        for (BaseContentDef content : def.getChildDefs()) {
            XMLElementDef element = (XMLElementDef) content;
            buildSegmentMap(element);
        }
    }

    /**
     * (non-Javadoc)
     *
     * @param msgOut The message to serialize
     * @throws EpiBaseException
     *
     * @see emds.epi.impl.adapter.stream.segpars.LeveledWriter#
     * serializeMessage
     * (emds.epi.decl.server.message.Message, java.io.PrintStream, java.util.Map)
     */
    @Override
    public void serializeMessage(Message msgOut, PrintStream writer, Map<String, Object> requestProperties) throws EpiBaseException {

        logger.log(Level.FINE, "Serializing message {0} to hl7 format", msgOut.getMessageID());
        StructuredValue structValue = msgOut.getContent(StructuredValue.class);
        // Only messages whose content is available as a StructuredValue can be written.
        if (structValue == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_the_hl7_serialization"), false);
        }

        try {
            StructuredNode rootNode = structValue.getRoot();
            String typeName = messageTypeResolver.resolveMessageTypeName(scenarioID, availabeMessageTypeNames, writerCallback.inferHeaderFields(rootNode));
            // A null or empty resolved name falls back to the root node's local name, which must
            // still exist in availableMessageTypes or findMessageType throws.
            if (typeName == null || typeName.length() == 0) {
                // Use the root node name as the message type name.
                typeName = rootNode.getName().getLocalPart();
            }

            RootElementDef typeDef = loadTypeDefinitionFromRepository(typeName);
            serializeStructValue(structValue, typeDef, writer);
        } catch (Exception e) {
            // Framework exceptions pass through unchanged; any other failure is wrapped in a
            // TechnicalException.
            if (e instanceof EpiBaseException) {
                throw (EpiBaseException) e;
            }
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_hl7_message"), e, false);
        } finally {
            // The structured value is closed on success and on failure, but the stream is flushed
            // only when serialization succeeded.
            ResourceHelper.close(structValue);
        }
        writer.flush();
    }

    private void serializeStructValue(StructuredValue structValue, RootElementDef typeDef, PrintStream writer) throws Exception {

        StructuredNode rootNode = structValue.getRoot();

        // The encoding characters are replaced per message with those the callback infers from the
        // root node, overriding the constructor's value.
        characters = writerCallback.inferEncoding(rootNode, escape);
        if (laxWriter != null) {
            // The lax writer receives this message's characters and its own Escape, built from this
            // writer's current one.
            laxWriter.characters = characters;
            laxWriter.setEscape(new Escape(escape));
        }
        // The segment map must exist before any segment is written, because non-strict
        // serializeSegment reads its definitions from it.
        if (!strictSegmentOrder) {
            buildSegmentMap(typeDef);
        }

        // If the callback writes no header, escaping starts disabled; each field in
        // serializeSegment still sets its own escaping state.
        headerIsWritten = writerCallback.writeHeader(writer, rootNode, characters);
        if (!headerIsWritten) {
            enableEscaping(false);
        }
        serializeSegmentList(writer, rootNode, typeDef);
    }
}
