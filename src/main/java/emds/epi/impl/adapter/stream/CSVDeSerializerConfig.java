/*
 * Holds the settings for reading CSV content: encoding, separator, quote character, the number of
 * rows to skip, an optional message type reference, and parallel lists of header and element
 * names. Dynamic column lookup is allowed only when rows are skipped and a type is set.
 * getColumnMap pairs the two name lists by position.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * configuration data for deserialization of CSV content
 *
 *
 */
public class CSVDeSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults are ISO-8859-1, a comma separator, a double-quote quote character and no skipped
     * rows.
     */
    private String encoding = "ISO-8859-1";
    private String separator = ",";
    private char quoteChar = '"';

    private int skip = 0;

    /**
     * May be null, and needsMessageType still returns false.
     */
    private Reference<MessageType> msgTypeRef;

    private boolean dynamicColumnLookup;

    /**
     * Paired with elementNames by index, which getColumnMap relies on.
     */
    private List<String> headerNames = new ArrayList<String>();

    private List<String> elementNames = new ArrayList<String>();

    private boolean skipEmptyFields;

    /**
     * @see emds.epi.decl.modell.MessageSerializationConfig#needsMessageType()
     */
    @Override
    public boolean needsMessageType() {
        return false;
    }

    @Override
    public String getDefaultEncoding() {
        // Returns the configured encoding, so it follows setEncoding rather than staying fixed.
        return encoding;
    }

    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // Appended after the superclass's references, and only when a type is set.
        if (msgTypeRef != null) {
            referenceList.add(msgTypeRef);
        }
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public void setQuoteChar(final char quoteChar) {
        this.quoteChar = quoteChar;
    }

    /**
     * @return the separator
     */
    public String getSeparator() {
        return separator;
    }

    /**
     * @param separator
     *            the separator to set
     */
    public void setSeparator(final String separator) {
        this.separator = separator;
    }

    /**
     * @return the skip
     */
    public int getSkip() {
        return skip;
    }

    /**
     * @param skip
     *            the skip to set
     */
    public void setSkip(final int skip) {
        this.skip = skip;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param encoding
     *            the encoding to set
     */
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    @Override
    public String getDefaultContentType() {
        return "text/csv";
    }

    /**
     * @return the msgTypeRef
     */
    @Override
    public Reference<MessageType> getMsgTypeRef() {
        return msgTypeRef;
    }

    /**
     * @param msgTypeRef
     *            the msgTypeRef to set
     */
    @Override
    public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
        this.msgTypeRef = msgTypeRef;
    }

    public boolean allowsDynamicColumnLookup() {
        // Requires both conditions: skip 1 with a type set allows dynamic lookup, while skip 0 or
        // a null type does not.
        return skip > 0 && msgTypeRef != null;
    }

    /**
     * @return the dynamicColumnLookup
     */
    public boolean isDynamicColumnLookup() {
        return dynamicColumnLookup;
    }

    /**
     * @param dynamicColumnLookup
     *            the dynamicColumnLookup to set
     */
    public void setDynamicColumnLookup(boolean dynamicColumnLookup) {
        this.dynamicColumnLookup = dynamicColumnLookup;
    }

    /**
     * @return the header names
     */
    public List<String> getHeaderNames() {
        // A null list set through the setter reads back as an empty immutable list. Otherwise the
        // stored list itself is returned, so changes made by callers alter this config.
        if (headerNames == null) {
            return Collections.EMPTY_LIST;
        }
        return headerNames;
    }

    /**
     * @param names
     *            the header names to set
     */
    public void setHeaderNames(List<String> names) {
        headerNames = names;
    }

    /**
     * @return the elementNames
     */
    public List<String> getElementNames() {
        if (elementNames == null) {
            return Collections.EMPTY_LIST;
        }
        return elementNames;
    }

    /**
     * @param names
     *            the element names to set
     */
    public void setElementNames(List<String> names) {
        elementNames = names;
    }

    /**
     * Builds a fresh map from header name to element name by position: headers [a, b] with
     * elements [x, y] give {a=x, b=y}. A repeated header keeps the element at its last position.
     * An element list shorter than the header list makes get throw IndexOutOfBoundsException.
     */
    public Map<String, String> getColumnMap() {
        Map<String, String> columnMap = new HashMap<String, String>();
        for (int index = 0; index < getHeaderNames().size(); index++) {
            columnMap.put(getHeaderNames().get(index), getElementNames().get(index));
        }
        return columnMap;
    }

    /**
     * @return the skipEmptyFields
     */
    public boolean isSkipEmptyFields() {
        return skipEmptyFields;
    }

    /**
     * @param skipEmptyFileds
     *            the skipEmptyFields to set
     */
    public void setSkipEmptyFields(boolean skipEmptyFileds) {
        this.skipEmptyFields = skipEmptyFileds;
    }
}
