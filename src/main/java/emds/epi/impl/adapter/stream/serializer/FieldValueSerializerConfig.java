/*
 * Settings for the fixed-width serializer: output encoding, line end and the message type that
 * describes the record layout. The defaults are ISO-8859-1 and a single line feed. The message
 * type has no default and must be set, as needsMessageType reports.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

public class FieldValueSerializerConfig 
extends MessageSerializationConfig 
implements MessageTypeSerializerConfig {

    private static final long serialVersionUID = 1L;
    
    private String encoding = "ISO-8859-1";

    private int buffersize = 4096;

    private String lineEnd = "\n";

    private Reference<MessageType> typeRef;

    /**
     * Returns the current encoding, so after setEncoding it no longer gives the initial
     * ISO-8859-1.
     */
    public String getDefaultEncoding() {
        return encoding;
    }

    /**
     * Only narrows the result type; the copying itself is done by the superclass.
     */
    public FieldValueSerializerConfig clone() {
        return (FieldValueSerializerConfig) super.clone();
    }

    /**
     * Adds the message type reference when one is set, so it is listed among the elements this
     * configuration depends on.
     */
    public void getReferenceElements(ProcessScenarioReader scenario,
            List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        if (typeRef != null) {
            referenceList.add(typeRef);
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getLineEnd() {
        return lineEnd;
    }

    public void setLineEnd(String lineEnd) {
        this.lineEnd = lineEnd;
    }

    public Reference<MessageType> getMsgTypeRef() {
        return typeRef;
    }

    public void setMsgTypeRef(Reference<MessageType> typeRef) {
        this.typeRef = typeRef;
    }
    
    public boolean needsMessageType() {
        return true;
    }

}
