/*
 * Receives a message as a stream of element events and writes it as fixed-width lines instead of
 * building a message object. A depth counter tracks nesting. Level 1 is the root, level 2 elements
 * select a ComplexVar from the shared map by local name, and level 3 elements or simple elements
 * at level 2 fill its fields. Closing a level 2 element writes that record to the writer. Calls
 * must be properly nested, and elements at other levels are ignored.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

public class FieldValueConstructur implements MessageConstructor {
    private Map<String, ComplexVar> nodeMap;
    private Writer output;
    /**
     * Number of elements currently open. createElement raises it before the switch, and
     * closeElement switches before lowering it, so both switches see the level of the element
     * concerned.
     */
    private int depth = 0;
    
    /**
     * Record being filled, or null when the current level 2 element has no entry in the map, in
     * which case all of its content is dropped.
     */
    private ComplexVar complexVar;
    private SimpleVar simpleVar;

    public void initializeMessageBuilder(BaseMessageFactory messageFactory,
            String messageIdentfifier, QName msgType,
            Map<String, String> props, QualityOfService qos, Date date)
            throws EpiBaseException {
    }

    public FieldValueConstructur(Map<String, ComplexVar> nodeMap, Writer output) {
        depth = 0;
        this.nodeMap = nodeMap;
        this.output = output;
    }
    
    public String getBuilderName() {
        return getClass().getCanonicalName();
    }

    /**
     * Closes the writer passed in; with a writer such as OutputStreamWriter, lines written so far
     * only reach the stream once it is flushed or closed.
     */
    public void close() throws EpiBaseException {
        try {
            output.close();
        } catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_close_message_constructor"), e, false);
        }
    }

    public void setMessageType(QName messageType) throws EpiBaseException {
    }

    public void setNamespaceContext(BasicNamespaceContext namespaces) {
        
    }

    public Message getMessage() throws EpiBaseException {
        return null; //No XML message
    }

    public void createElement(QName qname, String keyName) {
        String localName = qname.getLocalPart();
        // Trace: the root opens at 1, record A at 2 (looked up and reset), and field x at 3
        // (looked up in A). Closing x sees 3 and clears the field, and closing A sees 2 and writes
        // A's line.
        switch (++depth) {
            case 2: //complex var from nodeMap
                complexVar = nodeMap.get(localName);
                if (complexVar != null) {
                    complexVar.resetValue();
                }
                break;
            case 3: //simple var from complex var
                if (complexVar != null) {
                    simpleVar = complexVar.getSimpleVar(localName);
                }
                break;
            default:
                //do nothing
        }
    }

    public void closeElement() throws EpiBaseException {
        switch (depth--) {
            case 2: //close complex var
                if (complexVar != null) {
                    complexVar.writeValue(output);
                }
                complexVar = null;
                break;
            case 3: //unset simple var
                simpleVar = null;
                break;
            default:
                //do nothing
        }
    }

    public void addContent(Object contentValue) {
        // Text content counts only inside a field element; content directly in a record or in the
        // root is dropped.
        if (depth == 3) {
            if (simpleVar != null) {
                simpleVar.setVarValue(contentValue);
            }
        }
    }

    public void addSimpleElement(QName qname, Object contentValue) {
        // A field given as a simple element inside a record is set at once, without opening level
        // 3.
        if (depth == 2) {
            if (complexVar != null) {
                String localName = qname.getLocalPart();
                SimpleVar localVar = complexVar.getSimpleVar(localName);
                if (localVar != null) {
                    localVar.setVarValue(contentValue);
                }                
            }
        }
    }

    public void setAttribute(String attributeName, Object contentValue) {
    }

    public void setAttribute(QName attributeName, Object contentValue) {
        
    }

}
