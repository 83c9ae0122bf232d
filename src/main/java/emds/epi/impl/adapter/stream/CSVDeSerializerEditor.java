/*
 * Swing editor that copies a CSV deserializer configuration into input controls, lays them out in
 * a form, and writes the edited values back into the same configuration object. initialize must
 * run before layoutComponents and storeChanges, because it creates every control those methods
 * read. The dynamic-lookup checkbox, the column-name table and the skip-lines listener are created
 * only when the configuration references a message type. Later edits enable the checkbox and the
 * table only while the skip-lines value is exactly 1, which marks a single header line. Both the
 * document listener and the action listener re-check that condition.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.jdesktop.swingx.JXTable;

public class CSVDeSerializerEditor extends CSVSerializationEditor  implements DocumentListener, ActionListener {

    private CSVDeSerializerConfig serializerConfig;

    private JEncodingBox encodingBox;

    private JTextField separatorField;

    private JTextField quoteField;

    private JFormattedTextField skipLinesField;

    private JCheckBox dynamicLookupBox;

    private ColumnLookupTableModel tableModel;

    private JXTable columnLookupTable;

    private JCheckBox ignoreEmptyFieldsBox;

    @Override
    public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializationConfig) {
        // The configuration object is kept and modified in place by storeChanges.
        this.serializerConfig = (CSVDeSerializerConfig) serializationConfig;

        String separatorString = serializerConfig.getSeparator();
        char quoteChar = serializerConfig.getQuoteChar();
        int skipLines = serializerConfig.getSkip();

        this.encodingBox = new JEncodingBox();
        this.encodingBox.setSelectedItem(serializerConfig.getEncoding());

        this.quoteField = new JTextField();
        // '\0' stands for "no quote character". It is shown as an empty field, and storeChanges
        // turns an empty field back into '\0'.
        if (quoteChar != '\0') {
            // This builds a one-character string from the char. For example, a quote char '"'
            // produces the field text "\"".
            StringBuilder text = new StringBuilder("x");
            text.setCharAt(0, quoteChar);
            this.quoteField.setText(text.toString());
        } else {
            this.quoteField.setText("");
        }

        this.separatorField = new JTextField();
        this.separatorField.setText(separatorString);

        Reference<MessageType> msgTypeRef = serializerConfig.getMsgTypeRef();
        initializeTypeBox(scenario, msgTypeRef);

        NumberFormat integerFormat = NumberFormat.getIntegerInstance();
        // Because the field uses an integer format, getValue yields a Number (or null), which
        // actionPerformed and storeChanges cast.
        this.skipLinesField = new JFormattedTextField( integerFormat);
        this.skipLinesField.setValue(skipLines);

        // Without a type reference the lookup controls stay null. layoutComponents and
        // storeChanges check for null before using them.
        if(msgTypeRef != null){
            this.dynamicLookupBox = new JCheckBox();
            this.dynamicLookupBox.setSelected(serializerConfig.isDynamicColumnLookup());
            this.dynamicLookupBox.setEnabled(this.serializerConfig.allowsDynamicColumnLookup());
            this.dynamicLookupBox.addActionListener(this);

            this.tableModel = new ColumnLookupTableModel();
            initializeHeaderColumns(scenario, serializerConfig.getHeaderNames(), serializerConfig.getElementNames(),
                    serializerConfig.getMsgTypeRef());

            this.columnLookupTable = new JXTable( this.tableModel);
            // The table is editable at first only if dynamic lookup is already switched on in the
            // configuration.
            this.columnLookupTable.setEnabled(this.serializerConfig.isDynamicColumnLookup());
            ListSelectionModel selectionModel = this.columnLookupTable.getSelectionModel();
            selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // The listener is registered only in this branch because documentChanged uses
            // dynamicLookupBox and columnLookupTable, which exist only here.
            this.skipLinesField.getDocument().addDocumentListener(this);
        }

        this.ignoreEmptyFieldsBox = new JCheckBox();
        this.ignoreEmptyFieldsBox.setSelected(serializerConfig.isSkipEmptyFields());
    }

    /**
     * This reacts to the raw text of the skip-lines field, not its committed value. Only the exact
     * text "1" enables the checkbox; "2", "" or " 1" disable both the checkbox and the table.
     */
    private void documentChanged( DocumentEvent e){
        Document doc = e.getDocument();
        int dlen = doc.getLength();
        String text = "";
        try {
            if (dlen > 0)
                text = doc.getText( 0, dlen );

            // The table also requires the checkbox to be ticked. For example, text "1" with the
            // box unticked enables the box but leaves the table disabled.
            boolean enableTypeLookup = "1".equals(text);
            this.dynamicLookupBox.setEnabled(enableTypeLookup);
            this.columnLookupTable.setEnabled(enableTypeLookup && this.dynamicLookupBox.isSelected());

        } catch (BadLocationException ble) {

        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The table state depends on the committed value here, so text typed but not yet committed
        // is not considered. An empty field gives null, which counts as not 1.
        if(event.getSource() == this.dynamicLookupBox){
            Number skipValue = (Number) this.skipLinesField.getValue();
            boolean enableTypeLookup = skipValue != null && skipValue.intValue() == 1;
            this.columnLookupTable.setEnabled(enableTypeLookup && this.dynamicLookupBox.isSelected());
        }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        documentChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        documentChanged(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        documentChanged(e);
    }

    /**
     * This adds one table row per child of the message type's line element. Each element's display
     * name is paired with the header name stored at the same position in elementNames. For
     * example, with elementNames ["id","name"], headerNames ["ID","Full Name"] and a child "name",
     * indexOf gives 1, so the header is "Full Name". A child "date" that is not in the list gets
     * the header "date".
     */
    private void initializeHeaderColumns(ProcessScenarioReader scenario, List<String> headerNames, List<String> elementNames, Reference<MessageType> msgTypeRef) {
        if(msgTypeRef == null){
            return;
        }

        try {
            MessageType msgType = scenario.load(msgTypeRef);
            RootElementDef root = msgType.getContentTree(scenario);
            // The first child of the root is taken as the line element, whose children are the
            // columns.
            BaseContentDef line = root.getChildDefs().get(0);

            for (BaseContentDef  childDef: line.getChildDefs()) {
                String elementName = childDef.getDisplayName();
                String headerName = elementName;
                // indexOf returns the first match, so a duplicated element name always uses the
                // first stored header.
                int index = elementNames.indexOf(elementName);
                if(index >= 0){
                    headerName = headerNames.get(index);
                }
                this.tableModel.addRow(headerName, elementName);
            }
        }catch (Exception e){
            // If the type can't be loaded, the table stays without its column names
        }
    }

    /**
     * Components appear in this order. The type box and the lookup section are added only when
     * they were created.
     */
    protected void layoutComponents() {

        appendComponent(LocalizedStringRepository.get("description.encoding"), this.encodingBox);
        appendComponent(LocalizedStringRepository.get("description.separator_character"), this.separatorField);
        appendComponent(LocalizedStringRepository.get("description.quote_character"), this.quoteField);
        appendComponent(LocalizedStringRepository.get("description.skip_lines"), this.skipLinesField);
        appendComponent(LocalizedStringRepository.get("description.ignore_empty_fields"), this.ignoreEmptyFieldsBox);

        if(this.msgTypeBox != null){
            appendComponent(LocalizedStringRepository.get("description.result_type"), this.msgTypeBox);
        }

        if(this.columnLookupTable != null){
            appendComponent(LocalizedStringRepository.get("container.dynamic_column_names"), this.dynamicLookupBox);

            this.columnLookupTable.setVisibleRowCount(8);
            JScrollPane tablePane = new JScrollPane(this.columnLookupTable);
            appendComponent(LocalizedStringRepository.get("container.column_names"), tablePane);
        }
    }

    @Override
    public void storeChanges() throws EpiBaseException {
        String encoding = (String) this.encodingBox.getSelectedItem();
        this.serializerConfig.setEncoding(encoding);

        // The regex strips only leading and trailing spaces, so "  ;  " becomes ";".
        String separatorText = this.separatorField.getText().replaceAll("^ +| +$", "");
        // An empty separator or one of spaces only is stored as ","; a tab stays.
        if(separatorText.length() == 0){
            this.serializerConfig.setSeparator(",");
        }else {
            this.serializerConfig.setSeparator(separatorText);
        }

        // trim() also removes tabs and other whitespace. Only the first remaining character is
        // kept, so "'x" stores '\''.
        String quoteText = this.quoteField.getText().trim();
        if(quoteText.length() == 0) {
            this.serializerConfig.setQuoteChar('\0');
        } else{
            this.serializerConfig.setQuoteChar(quoteText.charAt(0));
        }

        Number skipLines = (Number)this.skipLinesField.getValue();
        this.serializerConfig.setSkip(skipLines.intValue());


        if(this.msgTypeBox != null){
            Reference<MessageType> msgTypeRef = this.msgTypeBox.getSelectedReference();
            this.serializerConfig.setMsgTypeRef(msgTypeRef);
        }

        if(this.dynamicLookupBox != null){
            // True is stored only if the box is both enabled and ticked. A ticked box that was
            // disabled because skip-lines is not 1 stores false.
            this.serializerConfig.setDynamicColumnLookup(this.dynamicLookupBox.isEnabled() && this.dynamicLookupBox.isSelected());
        }

        // The header and element name lists are replaced by the table contents only when the
        // table was built and the config allows dynamic lookup.
        if(this.tableModel != null && this.serializerConfig.allowsDynamicColumnLookup()) {
            // The two lists are read back from the table so that the next initializeHeaderColumns
            // can pair header and element names by position.
            this.serializerConfig.setHeaderNames(this.tableModel.getHeaderNames());
            this.serializerConfig.setElementNames(this.tableModel.getElementNames());
        }

        this.serializerConfig.setSkipEmptyFields(this.ignoreEmptyFieldsBox.isSelected());
    }

}
