/*
 * Turns a message whose content is a StructuredValue into CSV text, one row per child of the
 * content root. serializeMessage first loads an optional message type whose line element's
 * children fix the column order. It then opens a CSVWriter through initCSVWriter, which may first
 * write a fixed head line. Each row is collected in the shared lineValues list, either from the
 * row's leaf values in order or by matching children to the typed columns. configure supplies the
 * CSVSerializerConfig and scenario id, setTargetIsCreatedNew decides whether the head line is
 * written, and getMessageConstructor reuses the same writer setup.
 */
package emds.epi.impl.adapter.stream;

import au.com.bytecode.opencsv.CSVWriter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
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
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * lineValues, columnNames and writeHeadLine are per-instance fields that every serialization call
 * reads and changes.
 */
public class CSVMessageSerializer implements ExtMessageSerializer {
    static final String DEFAULT_FILE_ENDING = "csv";

    private CSVSerializerConfig config;
    /**
     * Only the initial capacity of lineValues; rows with more values simply grow the list.
     */
    private static final int defaultLineLength = 80;
    private List<String> lineValues;
    /**
     * Starts true, so the head line is written unless setTargetIsCreatedNew(false) is called
     * before the writer is created.
     */
    private boolean writeHeadLine;

    private String processScenarioID;
    /**
     * Stays null in untyped mode; only loadTypeDef assigns it, and only when the config has a
     * message type reference.
     */
    private List<QName> columnNames;

    public CSVMessageSerializer() {
        config = new CSVSerializerConfig();
        lineValues = new ArrayList<>(defaultLineLength);
        writeHeadLine = true;
    }

    @Override
    public void configure(String scenarioId, MessageSerializationConfig config) {
        // The config must be a CSVSerializerConfig, otherwise the cast throws ClassCastException.
        this.config = (CSVSerializerConfig) config;
        processScenarioID = scenarioId;
    }

    /**
     * Loads the referenced type through the registered PersistenceService and takes the root's
     * first child as the line definition; its child element names, in definition order, become the
     * columns. Every child definition is cast to XMLElementDef.
     */
    private void loadTypeDef() throws EpiBaseException {
        Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
        // Without a type reference columnNames keeps its current value, so a fresh instance writes
        // lines untyped.
        if (msgTypeRef == null) return;

        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(processScenarioID);
        MessageType type = scenario.load(msgTypeRef);
        RootElementDef rootDef = type.getContentTree(scenario);
        XMLElementDef lineDef = (XMLElementDef) rootDef.getChildDefs().get(0);
        columnNames = new ArrayList<>(lineDef.getChildDefCount());
        for(BaseContentDef child : lineDef.getChildDefs()) {
            XMLElementDef columnDef = (XMLElementDef) child;
            columnNames.add(columnDef.getName());
        }
    }

    /**
     * Walks the columns in type order and consumes a message child only when its name matches the
     * current column. Unmatched columns become empty strings. Example: columns a,b,c with children
     * a,c gives [a-value, "", c-value]; a line without children gives only empty strings.
     */
    private void fillTypedLine(StructuredNode node) throws Exception {
        NodeIterator children = node.getChildren();
        // Holds one child as a look-ahead. childName is null once the children are used up, and no
        // column equals null.
        StructuredNode child = children.hasNext() ? children.next() : null;
        QName childName = child == null ? null : child.getName();
        for(QName columnName : columnNames) {
            String value = "";
            if (columnName.equals(childName)) {
                value = child.getNodeValue(SimpleTypes.STRING, null);
                if (children.hasNext()) {
                    child = children.next();
                    childName = child.getName();
                } else {
                    childName = null;
                }
            }
            lineValues.add(value);
        }
        // A child still pending after the last column was out of order or unknown. Example:
        // columns a,b with children b,a gives "" for a, then b's value, leaving a unconsumed, so
        // this throws.
        if (childName != null || children.hasNext()) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.message_did_not_fit_the_selected_type"));
        }
    }

    /**
     * Collects leaf values depth-first in document order; a node with children contributes only
     * its leaves. Example: a line with leaf x and node y holding leaves y1,y2 gives [x, y1, y2].
     */
    private void fillLine(StructuredNode node) throws Exception {
        if (node.hasChildren()) {
            NodeIterator nodes = node.getChildren();
            while (nodes.hasNext()) {
                fillLine(nodes.next());
            }
        } else {
            String value = node.getNodeValue(SimpleTypes.STRING, null);
            lineValues.add(value);
        }
    }

    @Override
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties) throws EpiBaseException {
        // Passes a null HeaderCallback to the four-argument overload.
        serializeMessage(msgOut, out, requestProperties, null);
    }
    
    /**
     * Set to write head line, if target is recreated
     */
    @Override
    public void setTargetIsCreatedNew(boolean writeIt) {
        // Read only in initCSVWriter, so it affects writers created after the call.
        writeHeadLine = writeIt;
    }

    /**
     * Initialize CSV-Writer with given output stream
     */
    CSVWriter initCSVWriter(OutputStream out) throws IOException {
        // Characters are encoded with the configured encoding; an unknown encoding name makes
        // OutputStreamWriter throw UnsupportedEncodingException, an IOException.
        String encoding = config.getEncoding();
        Writer writer = new OutputStreamWriter(out, encoding);
        String lineEnd = config.getLineEnd();
        String headLine = config.getFirstLine();
        // The head line goes straight to the writer, so CSVWriter never quotes or escapes it, and
        // it ends with the same line end as the rows.
        if (writeHeadLine && (headLine != null)) {
            writer.write(headLine);
            writer.write(lineEnd);
            writer.flush();
        }
        String separator = config.getSeparator();
        // Turns the two typed characters backslash and t into a real tab. Only the first character
        // is used, so ";;" separates with ';'.
        separator = separator.replace("\\t", "\t");
        CSVWriter csvWriter = new CSVWriter(writer, separator.charAt(0),
                config.getQuotechar(), config.getEscapechar(), lineEnd);
        return csvWriter;
    }

    @Override
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback callback) throws EpiBaseException {
        StructuredValue structValue = msgOut.getContent(StructuredValue.class);
        // Content that cannot be read as a StructuredValue is rejected before anything is written.
        if (structValue == null) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_the_csv_serialization"), false);
        }
        try {
            // The type is loaded before the writer exists, so a type lookup failure writes
            // nothing, not even the head line.
            loadTypeDef();
            CSVWriter csvWriter = initCSVWriter(out);
            /* iterate over lines, which are stored as the root's children */
            StructuredNode root = structValue.getRoot();
            NodeIterator nodes = root.getChildren();
            while(nodes.hasNext()) {
                // lineValues is shared between rows and must be emptied before each row is filled.
                lineValues.clear();
                StructuredNode node = nodes.next();
                if (columnNames == null) {
                 /* get line node and fill lineValues */
                    fillLine(node);
                } else {
                    fillTypedLine(node);
                }
                /* write list as string array with CSV-Writer to file */
                String[] strArray = lineValues.toArray(new String[0]);
                csvWriter.writeNext(strArray);
            }
            // Flushes buffered text to the stream but leaves the stream open.
            csvWriter.flush();
        } catch (EpiBaseException ebe) {
            LogHelper.logError("Failed to write CSV-Message to stream", ebe);
            throw ebe;
        } catch (Exception e) {
            LogHelper.logError("Failed to write CSV-Message to stream", e);
            throw new TechnicalException(e, true);
        } finally {
            // Runs on success and on failure once the content was obtained, so structValue is
            // always closed.
            ResourceHelper.close(structValue);
        }
    }

    @Override
    public List<AdapterDetailInfo> getState() throws EpiBaseException {
        return null;
    }

    @Override
    public void resetState() throws EpiBaseException {
        /* not supported */
    }

    @Override
    public String getContentType() {
        return "text/csv";
    }

    @Override
    public String getCharsetName() {
        // Matches the encoding initCSVWriter uses for the bytes.
        return this.config.getEncoding();
    }

    @Override
    public String getDefaultFileEnding() {
        return DEFAULT_FILE_ENDING;
    }

    @Override
    public MessageConstructor getMessageConstructor(OutputStream out, Map<String, Object> requestProperties) throws TechnicalException {
        try {
            // The constructor receives a writer built like the one in serializeMessage, so the
            // head line rule applies here as well.
            return new CSVMessageConstructor(initCSVWriter(out));
        } catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_message_constructor"), e, false);
        }
    }

    @Override
    public boolean isBinary() {
        return false;
    }
}
