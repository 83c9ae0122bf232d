/*
 * Writes messages as fixed-width text lines, one line per record under the root. configure must
 * run first: it loads the configured message type from the process scenario and builds one
 * reusable ComplexVar for each complex child of the root element, keyed by its display name.
 * serializeMessage then walks the root children of a structured message and resets, fills and
 * writes each child whose local name has a var. getMessageConstructor hands the same var map to a
 * FieldValueConstructur for event-driven writing.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ExtMessageSerializer;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FieldValueSerializer implements ExtMessageSerializer {
    protected static Logger logger = Logger.getLogger("emds.runtime.serializer.fields");

    static final String DEFAULT_FILE_ENDING = "txt";
    
    private FieldValueSerializerConfig config;
    
    /**
     * Built once in configure and reused by every serializeMessage call and every constructor,
     * which is why each record resets its var before filling it.
     */
    private Map<String, ComplexVar> nodeMap;

    private ProcessScenarioReader processScenario;
    private Writer output;

    public void configure(String processScenarioID,
            MessageSerializationConfig serializerConfig)
            throws EpiBaseException {
        this.config = (FieldValueSerializerConfig) serializerConfig;
        this.nodeMap = new HashMap<String, ComplexVar>();
        // The persistence service must be registered, since the scenario reader comes from it and
        // is later used to load the message type.
        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        processScenario = persistenceService.getProcessScenarioReader(processScenarioID);
        for (ComplexNodeInfo nodeInfo : getNodeTypes()) {
            ComplexVar var = new ComplexVar(nodeInfo);
            nodeMap.put(nodeInfo.getName(), var);
        }
    }
    
    /**
     * Only element children of the root that are not simple become record types, each laid out as
     * a line ending with the configured line end; other children are skipped.
     */
    private List<ComplexNodeInfo> getNodeTypes() throws EpiBaseException {
        String lineEnd = config.getLineEnd();
        List<ComplexNodeInfo> nodeTypes = new ArrayList<ComplexNodeInfo>();
        XMLElementDef elementDef = getRootElement();
        for (BaseContentDef childDef : elementDef.getChildDefs()) {
            if (childDef instanceof XMLElementDef) {
                XMLElementDef nodeDef = (XMLElementDef) childDef;
                if (nodeDef.isSimple()) continue;
                ComplexNodeInfo nodeInfo = new LineNodeInfo(nodeDef, lineEnd);
                nodeTypes.add(nodeInfo);
            }
        }
        return nodeTypes;
    }

    private XMLElementDef getRootElement() throws EpiBaseException {
        // Loads the referenced message type from the scenario on each call; its content tree
        // supplies the record definitions.
        MessageType messageType = processScenario.load(config.getMsgTypeRef());
        return messageType.getContentTree(processScenario);
    }
    
    public String getCharsetName() {
        return config.getEncoding();
    }

    public String getContentType() {
        return "text/fixed"; 
    }

    public String getDefaultFileEnding() {
        return DEFAULT_FILE_ENDING;
    }

    public List<AdapterDetailInfo> getState() throws EpiBaseException {
        return null; //Don't support return data
    }

    public void resetState() throws EpiBaseException {
        //nothing
    }

    public void serializeMessage(Message msgOut, OutputStream out, 
            Map<String, Object> requestProperties) throws EpiBaseException {
        logger.log(Level.CONFIG, "Serializing message {0}", msgOut.getMessageID());
        StructuredValue structValue = msgOut.getContent(StructuredValue.class);
        // Only messages that offer their content as a StructuredValue can be written this way.
        if (structValue == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_fixed_length_field_serialization"), false);
        }
        try {
            StructuredNode rootNode = structValue.getRoot();
            // The writer wraps the caller's stream and is flushed but not closed, so the caller
            // keeps ownership of the stream. An unknown encoding name raises
            // UnsupportedEncodingException, an IOException, which is wrapped below.
            output = new OutputStreamWriter(out, config.getEncoding()); 
            NodeIterator children = rootNode.getChildren();
            //Write each child as a line
            while (children.hasNext()) {
                StructuredNode record = children.next();
                String tagname = record.getName().getLocalPart();
                
                ComplexVar var = nodeMap.get(tagname);
                // Root children without a matching record definition produce no line.
                if (var == null) {
                    continue;
                }
                var.resetValue();
                var.setValue(record);
                var.writeValue(output);
            }
            children.close();
            output.flush();
        } catch (EpiBaseException e) {
            // EpiBaseExceptions, such as those from the vars, pass on unchanged. Other failures
            // are wrapped, with IOException given the flag true and everything else the flag
            // false.
            throw e;
        }  catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, true);
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, false);
        } finally {
            // The structured value is closed on every path, including failure.
            ResourceHelper.close(structValue);
        }
    }
    
    public void serializeMessage(Message msgOut, OutputStream out,
            Map<String, Object> requestProperties, HeaderCallback header)
            throws EpiBaseException {
        // The header callback is not used, so the output is the same as without it.
        serializeMessage(msgOut, out, requestProperties);
    }


    /**
     * The returned constructor writes with the configured encoding and closes the given stream's
     * writer when it is closed.
     */
    public MessageConstructor getMessageConstructor(OutputStream out,
            Map<String, Object> requestProperties) throws EpiBaseException {
        try {
            Writer writer = new OutputStreamWriter(out, config.getEncoding());
            return new FieldValueConstructur(nodeMap, writer);
        } catch (UnsupportedEncodingException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_constructor"), e, false);
        }
    }
    
    public boolean isBinary() {
        return false;
    }
    
    public void setTargetIsCreatedNew(boolean isTargetNew) {
        
    }
    


}
