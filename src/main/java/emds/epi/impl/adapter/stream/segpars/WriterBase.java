package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CallbackBase implementation for HL7 writers
 *
 *
 */
public abstract class WriterBase implements WriterCallback {

    // Message type resolver component in charge of resolving the final type name used to store the parsed message
    protected  MessageTypeResolver messagetypeResolver = null;
    /**
     * Both maps are keyed by slash-separated child paths within the header segment, as built by
     * intFlatenSegment; either may be null.
     */
    private Map<String, String> resolverMap = null;
    private Map<String, String> specialNames = null;

    /**
     * Constructor of the default strategy
     *
     */
    protected WriterBase(Map<String, String> resolveMap, Map<String, String> specialNames) {
        this.resolverMap = resolveMap;
        this.specialNames = specialNames;
    }
    
    /**
     * Set the message type resolver to use during message parsing
     * @param messagetypeResolver
     */
    public void setMessageTypeResolver(MessageTypeResolver messagetypeResolver) {
        this.messagetypeResolver = messagetypeResolver;
    }    

    /**
     * The segment name identifier.
     *
     * @return the segment name identifier.
     */
    public abstract String getMessageSegmentName();

    /**
     * @see WriterCallback#inferHeaderFields(StructuredNode)
     */
    @Override
    public Map<String, String> inferHeaderFields(StructuredNode rootNode) throws EpiBaseException {
        // Only the first segment named like getMessageSegmentName is flattened. Null is returned
        // when none exists, and any failure is wrapped.
        NodeIterator iterator = rootNode.getChildren();
        try {
            while (iterator.hasNext()) {
                StructuredNode node = iterator.next();
                if (getSegmentName(node).equals(getMessageSegmentName())) {
                    return parseMessageSegment(node);
                }
            }
        } catch (Exception ae) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_load_message_header_segment"), ae, true);
        }

        return null;
    }
    
    /**
     * Returns the flat content of the field as a list of simple strings
     *
     * @param field the field to flatten
     * @return a list representing the content of this field
     * @throws Exception
     */
    public List<String> getFlatContent(StructuredNode field) throws Exception{

        // Only one level is read: one string per direct child, or a single entry with the node's
        // own value when it has no children.
        NodeIterator nodeIterator = field.getChildren();
        List<String> result = new ArrayList<String>();
        if (nodeIterator.hasNext()) {
            while (nodeIterator.hasNext()) {
                StructuredNode node = nodeIterator.next();
                result.add(node.getNodeValue(SimpleTypes.STRING, ""));
            }
        } else {
            result.add(field.getNodeValue(SimpleTypes.STRING, ""));
        }

        return result;
    }

    /**
     * Without a resolver map the node's local name is returned. Otherwise the value mapped for
     * parentPath is returned, or parentPath itself.
     */
    protected String resolveName(String parentPath, StructuredNode node) {
        String name = node.getName().getLocalPart();
        if (resolverMap == null) {
            return name;
        }

        if (resolverMap.containsKey(parentPath)) {
            return resolverMap.get(parentPath);
        } else {
            return parentPath;
        }
    }


    /**
     * Leaf values are stored under their path, made of local names joined by '/'. The segment's
     * own name is not part of the path. Example: child F9 with children C1 and C2 gives keys
     * "F9/C1" and "F9/C2". A leaf is also stored under its alias from resolverMap and
     * specialNames. The path entry is written last, so it wins if an alias equals a path.
     */
    protected void intFlatenSegment(String currentPath, Map<String, String> params,
                                        StructuredNode valueNode) throws Exception {

        NodeIterator nodeIterator = valueNode.getChildren();
        if (!nodeIterator.hasNext()) {
            if (resolverMap != null && resolverMap.containsKey(currentPath)) {
                params.put(resolverMap.get(currentPath), valueNode.getNodeValue(SimpleTypes.STRING, ""));
            }
            if (specialNames != null && specialNames.containsKey(currentPath)) {
                params.put(specialNames.get(currentPath), valueNode.getNodeValue(SimpleTypes.STRING, ""));
            }
            params.put(currentPath, valueNode.getNodeValue(SimpleTypes.STRING, ""));
        } else {
            while (nodeIterator.hasNext()) {
                StructuredNode childNode = nodeIterator.next();

                String childPath = currentPath;
                if (childPath == null) {
                    childPath = childNode.getName().getLocalPart();
                } else {
                    childPath = childPath + '/' + childNode.getName().getLocalPart();
                }
                intFlatenSegment(childPath, params, childNode);
            }
        }
    }


    /**
     * Parses generic information from the message header that is needed to parse the message.
     *
     * @param messageHeader the message header to parse.
     * @return map of the header values keyed by their path within the segment
     *
     * @throws Exception if some problem occurred during parsing / processing.
     */
    protected Map<String, String> parseMessageSegment(StructuredNode messageHeader) throws Exception {
        Map<String, String> params = new HashMap<String, String>();

        // A null start path keeps the segment name out of the keys. A header without children
        // stores its value under the null key, which HashMap accepts.
        intFlatenSegment(null, params, messageHeader);
        return params;
    }
}
