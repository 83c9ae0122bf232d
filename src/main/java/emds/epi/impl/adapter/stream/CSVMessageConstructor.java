/*
 * Receives element events from a message builder and writes each complete top-level element as one
 * CSV row through CSVWriter; it never builds a Message, and getMessage returns null. createElement
 * and closeElement only adjust a depth counter. addSimpleElement, and addContent inside nested
 * elements, append values to currentValues. When closeElement brings depth back to 0, the
 * collected values become one row and the list is cleared. During a transaction, rows are buffered
 * in openRows until commitTransaction writes them or rollbackTransaction discards them together
 * with any partial row.
 */
package emds.epi.impl.adapter.stream;

import au.com.bytecode.opencsv.CSVWriter;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.TransactionalConstructor;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class CSVMessageConstructor implements TransactionalConstructor {

    /**
     * Number of elements currently open. A value of 0 means the constructor is between rows.
     */
    private int depth;

    private CSVWriter csvWriter;

    private List<String> currentValues;

    /**
     * Rows that are complete but held back until the open transaction is committed.
     */
    private List<String[]> openRows;

    private boolean isTransactionOpen;
    
    /**
     * Depth recorded when the transaction started, restored on rollback.
     */
    private int taDepth;

    @Override
    public boolean supportsTransaction() {

        return true;
    }

    @Override
    public void startTransaction() {
        this.isTransactionOpen = true;
        this.taDepth = this.depth;
        this.openRows.clear();
    }

    @Override
    public void commitTransaction() {
        // Buffered rows are written in the order they were completed. Flushing happens only in
        // close.
        for(String[] row: this.openRows){
            this.csvWriter.writeNext( row);
        }
        this.isTransactionOpen = false;
        this.openRows.clear();
    }

    public void initializeMessageBuilder(BaseMessageFactory baseMsgFactory, String externalReference, QName topicName, Map<String, String> messageProperties,
            QualityOfService qualityOfService, Date timestamp)  throws EpiBaseException{
    }

    public CSVMessageConstructor(CSVWriter csvWriter) {
        this.currentValues = new ArrayList<String>();
        this.openRows = new ArrayList<String[]>();
        this.isTransactionOpen = false;
        this.depth = 0;
        this.csvWriter = csvWriter;
    }

    @Override
    public String getBuilderName() {
        return this.getClass().getCanonicalName();
    }

    @Override
    public void setMessageType(QName messageType) throws EpiBaseException {

    }

    @Override
    public Message getMessage() throws EpiBaseException {

        return null;
    }

    @Override
    public void close() throws EpiBaseException {
        // The writer is flushed only when no element is open, so close has no effect in the middle
        // of a row. An IOException is wrapped in a TechnicalException.
        if (this.depth == 0) {
            try {
                this.csvWriter.flush();
            } catch (IOException e) {
                throw new TechnicalException(
                        LocalizedStringRepository.get("exception.failed_to_flush_message_constructor"), e, false);
            }
        }
    }

    @Override
    public void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException {

    }

    @Override
    public void createElement(QName elementName, String elementValue) throws EpiBaseException {
        // Only the nesting depth is tracked; rows are written in closeElement
        this.depth++;
    }

    @Override
    public void addContent(Object contentValue) throws EpiBaseException {
        // Content is collected only inside a nested element. With a row element at depth 1 and a
        // column element at depth 2, text inside the column is kept, while text directly under the
        // row is ignored.
        if (this.depth >1) {
            if (contentValue != null) {
                this.currentValues.add(contentValue.toString());
            }
            else {
                // A null entry is kept so that later values stay in their column positions.
                this.currentValues.add(null);
            }
        }
    }

    @Override
    public void setAttribute(String attributeName, Object attributeValue) throws EpiBaseException {
        // Attributes are ignored
    }
    @Override
    public void setAttribute(QName attributeName, Object attributeValue) throws EpiBaseException {
        // Attributes are ignored
    }

    @Override
    public void closeElement() throws EpiBaseException {
        this.depth--;

        if (this.depth == 0) {
            // A complete row has been created => write it to the csv file.
            String[] strArray = this.currentValues.toArray(new String[this.currentValues.size()]);
            if (this.isTransactionOpen){
                // Buffer the created row until the transaction is commited
                this.openRows.add(strArray);
            }
            else {
                // No transaction => directly write the created row to the csv file
                this.csvWriter.writeNext(strArray);
            }
            this.currentValues.clear();
        }
    }

    @Override
    public void addSimpleElement(QName elementName, Object elementValue) throws EpiBaseException {
        // Unlike addContent, this ignores depth and never changes it; every simple element adds
        // one column value.
        if (elementValue != null) {
            this.currentValues.add(elementValue.toString());
        }
        else {
            this.currentValues.add(null);
        }
    }

    @Override
    public void rollbackTransaction(Exception e) throws EpiBaseException {
        this.isTransactionOpen = false;
        // Depth returns to its value at transaction start, and values of the unfinished row are
        // dropped.
        this.depth = this.taDepth;
        this.openRows.clear();
        this.currentValues.clear();
    }


}
