/*
 * Settings bean for reading HL7 messages: parse-mode flags, type patterns with their lookup modes,
 * encoding, and segment-name checks. Several getters substitute defaults, so what they return can
 * differ from the stored field. HL7InConfigSerialization writes these getter results, not the raw
 * fields.
 */
package emds.epi.impl.adapter.hl7;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * HL 7 serilization configuration.
 *
 *
 */
public class HL7InConfig extends MessageSerializationConfig {

    private static final long serialVersionUID = 1L;
    /**
     * A new config starts in dynamic mode because dynamic is true and lax is false;
     * HL7InEditor.getMode gives dynamic priority over lax.
     */
    private boolean dynamic = true;
    private String messageTypePattern;
    private String encoding = "ISO-8859-1";
    private boolean lax = false;
    private boolean createEmptyElements = false;

    /**
     * Limit that goes with checkNameLen; the editor enables its input only while the length check
     * is selected.
     */
    private int maxSegmentNameLen = 3;
    private boolean checkNameLen = false;
    private boolean checkNameChars = false;
    private boolean dontParseSimpleFields = false;
    private boolean validateMessage = false;

    /**
     * Defaults to 0. The editor uses it directly as the index into its three-entry primary lookup
     * list, so it must stay within 0 to 2.
     */
    private int pimaryMessageLookupMode;
    private String alternateMessageTypePattern;
    private int alternateMessageLookupMode;

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * Returns the raw field, so it is null after setEncoding(null), where getEncoding returns
     * "UTF-8" instead.
     */
    public String getDefaultEncoding() {
        return encoding;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public String getMessageTypePattern() {
        // With no pattern set, a fixed default pattern is returned. writeToExternal stores this
        // result, so after a round trip the default is held explicitly.
        if (messageTypePattern == null) {
            return "$(MSH.9.1)_$(MSH.9.2)_$(MSH.12)";
        }
        return messageTypePattern;
    }

    public void setMessageTypePattern(String messageTypePattern) {
        this.messageTypePattern = messageTypePattern;
    }

    public String getEncoding() {
        // The field starts as "ISO-8859-1", so this fallback applies only after null has been set.
        if (encoding == null) {
            // defaults to UTF-8
            return "UTF-8";
        }
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public boolean isLax() {
        return lax;
    }

    public void setLax(boolean lax) {
        this.lax = lax;
    }

    public boolean isCreateEmptyElements() {
        return createEmptyElements;
    }

    public void setCreateEmptyElements(boolean createEmptyElements) {
        this.createEmptyElements = createEmptyElements;
    }

    public int getMaxSegmentNameLen() {
        return maxSegmentNameLen;
    }

    public void setMaxSegmentNameLen(int maxSegmentNameLen) {
        this.maxSegmentNameLen = maxSegmentNameLen;
    }

    public boolean isCheckNameChars() {
        return checkNameChars;
    }

    public void setCheckNameChars(boolean checkNameChars) {
        this.checkNameChars = checkNameChars;
    }

    public boolean isCheckNameLen() {
        return checkNameLen;
    }

    public void setCheckNameLen(boolean checkNameLen) {
        this.checkNameLen = checkNameLen;
    }

    public boolean isDontParseSimpleFields() {
        return dontParseSimpleFields;
    }

    public void setDontParseSimpleFields(boolean dontParseSimpleFields) {
        this.dontParseSimpleFields = dontParseSimpleFields;
    }

    public int getPimaryMessageLookupMode() {
        return pimaryMessageLookupMode;
    }

    public void setPimaryMessageLookupMode(int pimaryMessageLookupMode) {
        this.pimaryMessageLookupMode = pimaryMessageLookupMode;
    }

    public String getAlternateMessageTypePattern() {
        return alternateMessageTypePattern;
    }

    public void setAlternateMessageTypePattern(String alternateMessageTypePattern) {
        this.alternateMessageTypePattern = alternateMessageTypePattern;
    }

    public int getAlternateMessageLookupMode() {
        // Without an alternate pattern, the stored mode is ignored and -1 is returned. For
        // example, pattern "" with stored mode 2 gives -1. The editor adds one to this value, so
        // -1 selects its first entry.
        if (alternateMessageTypePattern == null || alternateMessageTypePattern.length() == 0) {
            return -1;
        }
        return alternateMessageLookupMode;
    }

    public void setAlternateMessageLookupMode(int alternateMessageLookupMode) {
        this.alternateMessageLookupMode = alternateMessageLookupMode;
    }

    /**
     * enables validation against message type
     */
    public void setValidateMessage(boolean validateMessageType) {
        validateMessage = validateMessageType;
    }

    /**
     *  returns true if validation is enabled
     *
     */
    public boolean isValidateMessage() {
        return validateMessage;
    }
}
