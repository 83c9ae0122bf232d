package emds.epi.impl.adapter.stream.xdt;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

/**
 * Settings for XDTMessageSerializer: the message type whose content tree defines the layout, and
 * the character set.
 */
public class XDTSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    /**
     * XDT-XSD-template
     */
    private Reference<MessageType> msgTypeRef;

    /**
     * Character set of XDT-message
     */
    private XDTCharset charset = XDTCharset.LATIN1;

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        // Without a message type there is nothing to reference; configure later rejects a missing
        // reference.
        if (msgTypeRef != null) {
            referenceList.add(msgTypeRef);
        }
    }


    @Override
    public String getDefaultEncoding() {
        // The encoding name comes from the same charset used for the writer and for the charset
        // number fields.
        return charset.getCSName();
    }

    @Override
    public String getDefaultContentType() {
        return "text/xdt";
    }

    /**
     * Returns a reference to the message type used as template.
     *
     * @return value of the property
     */
    public Reference<MessageType> getMsgTypeRef() {
        return msgTypeRef;
    }

    /**
     * Sets a new reference to the message type used as template.
     *
     * @param msgTypeRef
     *         reference pointing to the message type used as template
     */
    public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
        this.msgTypeRef = msgTypeRef;
    }

    /**
     * Returns the chosen charset.
     *
     * @return currently set value
     */
    public XDTCharset getCharset() {
        return charset;
    }

    /**
     * Sets the charset.
     *
     * @param charset
     *         a valid instance of a charset
     */
    public void setCharset(XDTCharset charset) {
        this.charset = charset;
    }

    @Override
    public boolean needsMessageType() {
        // The serializer cannot run without a message type: configure throws
        // ConfigurationException when none is set.
        return true;
    }
}
