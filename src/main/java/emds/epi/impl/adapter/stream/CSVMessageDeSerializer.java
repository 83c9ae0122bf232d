/*
 * Parses a CSV stream with opencsv into a message: the root element holds one line element per CSV
 * line, with one child element per column value. Column definitions come from the referenced
 * message type's line element. When dynamic lookup is on and a header line exists, that header
 * line replaces them, with names mapped through the configuration's column map. Otherwise columns
 * are generated as column0, column1 and so on. configure supplies the settings and
 * prepareMessageParsing opens the reader and fixes the columns. After that,
 * createMessageFromStream, or the StructuredValueCSV returned by getContent, reads lines through
 * readNextLine. Reader and column state are held in fields shared by these steps.
 */
package emds.epi.impl.adapter.stream;

import au.com.bytecode.opencsv.CSVReader;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ContentBasedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.stream.csv.ColumnDef;
import emds.epi.impl.adapter.stream.csv.StructuredValueCSV;
import emds.epi.impl.util.XMLNameToken;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class CSVMessageDeSerializer implements MessageDeSerializer,ContentBasedMessageDeSerializer {

    protected static Logger logger = Logger.getLogger("emds.runtime.deserializer.csv"); //$NON-NLS-1$

    /**
     * Namespace of the default root, line and generated column names.
     */
    private static String csvNamespace = "urn:emds:csv";

    private CSVDeSerializerConfig config;

    private String processScenarioID;

    private QName rootName;

    private QName lineName;

    private List<ColumnDef> columnDefs;

    private CSVReader myReader;

    private boolean genericColumnNames;

    private BasicNamespaceContext namespaces;

    private boolean skipEmptyFields;
    
    /**
     * These are defaults used until configure supplies a configuration: separator ";", root
     * "content" and line "line", all in the CSV namespace.
     */
    public CSVMessageDeSerializer() {
        this.config = new CSVDeSerializerConfig();
        this.config.setSeparator(";");
        this.skipEmptyFields = false;
        this.rootName = new QName(csvNamespace, "content");
        this.lineName = new QName(csvNamespace, "line");
        this.namespaces = new BasicNamespaceContext(csvNamespace);
    }

    public List<ColumnDef> getColumnDefs() {
        return this.columnDefs;
    }
    
    public QName getLineName() {
        return lineName;
    }

    public QName getRootName() {
        return rootName;
    }

    /**
     * Writes one line element for one CSV line. If the line has more values than known columns and
     * names are not generated, the extra values are dropped. For example, 5 values with 3 column
     * definitions keep only the first three.
     */
    private void buildLine(MessageConstructor builder, String[] arData) throws EpiBaseException {

        builder.createElement(this.lineName, null);

        int maxIdx = arData.length;
        if (!this.genericColumnNames && maxIdx > this.columnDefs.size()) {
            maxIdx = this.columnDefs.size();
        }
        for (int idx = 0; idx < maxIdx; idx++) {
            String value = arData[idx];
            ColumnDef columnDef = getColumnDef(idx);
            // A value is left out only when skipping empty fields is on, the value is empty and
            // the column is optional; in every other case it is added.
            if (!this.skipEmptyFields || !value.isEmpty() || !columnDef.isOptional()) {
                builder.addSimpleElement(columnDef.getName(), value);
            }
        }

        builder.closeElement();
    }

    /**
     * In generic mode the list grows up to the requested index, with names taken from each
     * position. For example, with 2 definitions and index 4, the entries column2, column3 and
     * column4 are added before the lookup.
     */
    public ColumnDef getColumnDef(int columnIndex) {
        if (this.genericColumnNames) {
            for (int i = this.columnDefs.size(); i <= columnIndex; i++) {
                QName columnName = new QName(csvNamespace, "column" + i);
                this.columnDefs.add(new ColumnDef(columnName));
            }
        }
        return this.columnDefs.get(columnIndex);
    }

    /**
     * Without a type reference the column definitions and names stay unchanged.
     */
    private void loadTypeRef() throws EpiBaseException {
        Reference<MessageType> msgTypeRef = this.config.getMsgTypeRef();
        if(msgTypeRef == null){
            return;
        }

        PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService",
                PersistenceService.class);

        ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(this.processScenarioID);
        MessageType type = scenario.load(msgTypeRef);

        RootElementDef rootDef = type.getContentTree(scenario);
        setTypeTree( rootDef);
    }
    
    /**
     * Takes the first child of the root as the line element and each of its children as a column,
     * keeping each column's optional flag. All children must be XMLElementDef, or the casts throw.
     * The namespaces, root name and line name are replaced as well.
     */
    public void setTypeTree( RootElementDef rootDef){
            this.namespaces = rootDef.getNamespaceContext();
            this.rootName = rootDef.getName();
            XMLElementDef lineDef = (XMLElementDef) rootDef.getChildDefs().get(0);
            this.lineName = lineDef.getName();
            List<ColumnDef> elementDefs = new ArrayList<ColumnDef>(lineDef.getChildDefCount());
            for (BaseContentDef child : lineDef.getChildDefs()) {
                XMLElementDef columnDef = (XMLElementDef) child;
                elementDefs.add( new ColumnDef( columnDef.getName(), columnDef.isOptional()));
            }

            this.columnDefs = elementDefs;        
    }

    private void prepareMessageParsing(InputStream extStream) throws EpiBaseException {
        try{

            Reader reader = new InputStreamReader(extStream, config.getEncoding());

            // With dynamic lookup the header counts as one of the lines to skip. The skip count is
            // therefore reduced by one so that readNext below returns the header. For example, a
            // skip of 1 makes CSVReader skip 0 lines and the header is read next.
            int skipCount = this.config.getSkip();
            if(this.config.isDynamicColumnLookup()){
                skipCount--;
            }
            this.skipEmptyFields = this.config.isSkipEmptyFields();

            String separator = this.config.getSeparator();
            // The two-character text "\t" in the configuration becomes a real tab. Only the first
            // character of the separator is passed to CSVReader.
            separator = separator.replace("\\t","\t");
            this.myReader = new CSVReader(reader,
                    separator.charAt(0),
                    this.config.getQuoteChar(),
                    skipCount);

            // The type is loaded before the header is read, so header columns replace the type's
            // columns and take the namespace of the type's root name.
            loadTypeRef();
            if(this.config.isDynamicColumnLookup()){
                String[] headLine = this.myReader.readNext();
                if (headLine != null){

                    Map<String, String> columnMap = this.config.getColumnMap();
                    this.columnDefs = new ArrayList<ColumnDef>(headLine.length);
                    for(String headName: headLine){
                        // A header missing from the column map is logged as a warning and turned
                        // into an element name with XMLNameToken.normalizeName.
                        String localName = columnMap.get( headName);
                        if(localName == null){
                            logger.warning(LocalizedStringRepository.get("error.csv_column_{0}_not_found",headName));
                            localName = XMLNameToken.normalizeName(headName);
                        }

                        QName columnName = new QName(this.rootName.getNamespaceURI(), localName);
                        this.columnDefs.add(new ColumnDef(columnName));
                    }
                }
            }

            // When neither a type nor a header supplied columns, names are generated by index in
            // getColumnDef.
            if(this.columnDefs == null){
                this.genericColumnNames = true;
                this.columnDefs = new ArrayList<ColumnDef>();
            }

        }catch( IOException e){
            // InputStreamReader reports an unsupported encoding name as an IOException, which ends
            // up here.
            throw new TechnicalException( "Failed to prepare csv-parser", e, true);
        }

    }

    public boolean isGenericColumnNames() {
        return genericColumnNames;
    }

    public boolean isSkipEmptyFields() {
        return skipEmptyFields;
    }

    @Override
    public Message createMessageFromStream(InputStream extStream, Map<String, String> properties,
            boolean optimizeForMassdata) throws EpiBaseException {

        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);

        MessageConstructor builder = null;
        try{
            prepareMessageParsing( extStream);

            // The builder is requested for the root name, which is either the default one or the
            // name taken from the type.
            builder = msgStore.getMessageBuilder(this.rootName, properties,
                    MessageConstructor.class, optimizeForMassdata);

            builder.setNamespaceContext(this.namespaces);

            String[] arData = null;
            // readNext returns null at the end of the stream, which ends the loop.
            while ((arData = readNextLine()) != null) {
                buildLine(builder, arData);
            }
            return builder.getMessage();

        } catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_parse_csv-stream"), e, true);
        }
        finally{
            // The builder is closed on both success and failure. It is still null if preparation
            // or getMessageBuilder threw.
            if( builder != null){
                builder.close();
            }
        }
    }
    public String[] readNextLine() throws IOException {
        String[] data = this.myReader.readNext();
        // In generic mode this makes sure a definition exists for each value of the line. A
        // 4-value line creates column0 to column3 if they are missing.
        if (data != null && this.genericColumnNames) {
            getColumnDef(data.length - 1);
        }
        return data;
    }


    @Override
    public void configure(String processScenarioID, MessageSerializationConfig messageDeSerializerConfig) {
        this.processScenarioID= processScenarioID;
        this.config= (CSVDeSerializerConfig) messageDeSerializerConfig;

    }

    @Override
    public void resetState() throws EpiBaseException {


    }

    @Override
    public List<AdapterDetailInfo> getState() throws EpiBaseException {

        return null;
    }

    @Override
    public <T extends ContentRepresentation> T getContent(Class<T> representation, StreamRepresentation streamRep,
                                                          InputStream input) throws EpiBaseException {
        // Only representations that StructuredValue can be assigned to are served; for any other
        // class the method returns null. The stream is prepared first, and the returned value
        // receives this deserializer with its reader and column definitions already set up.
        if (representation.isAssignableFrom(StructuredValue.class)) {
            prepareMessageParsing(input);
            return  representation.cast(new StructuredValueCSV( input, streamRep, this));
        }
        return null;
    }

    @Override
    public String inferEncoding(InputStream contentStream) {
        // This parser doesn't know how to decide about the encoding. Return null to indicate that
        // it can't help
        return null;
    }
}
