/*
 * Swing editor for HL7InConfig. The constructor creates a form builder and all widgets with their
 * listeners; getComponent lays them out into a panel once and caches it. initialize copies a
 * config into the widgets and records the scenario id, so it must run before storeChanges.
 * storeChanges first rebuilds the type lookup through MessageTypeLookupFactory, then writes every
 * widget value back into the same config. Listeners keep dependent widgets in step: the parse mode
 * controls the strict-only options and the primary pattern, the alternate lookup mode controls
 * whether its pattern is editable, and the length check enables the limit field.
 */
package emds.epi.impl.adapter.hl7;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.impl.adapter.stream.SerializationEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.JStringComboBox;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Used to edit setting for the message type resolution.
 *
 *
 */
public class HL7InEditor implements SerializationEditor {

    private HL7InConfig config;
    /**
     * Created in the constructor and filled by layoutComponents; rows can only be appended, so the
     * layout must run once.
     */
    private DefaultFormBuilder builder;
    private JPanel panel;
    private JComboBox parseMode;
    private JCheckBox dontParseBox;
    private JTextField typePattern1;
    private JTextField typePattern2;
    private JEncodingBox encodingBox;
    private JStringComboBox emptyElementHandling;

    private JFormattedTextField nameLength;
    private JStringComboBox checkNameChars;
    private JStringComboBox checkNameLen;

    private JStringComboBox typeLookupMode1;
    private JStringComboBox typeLookupMode2;
    /**
     * Unique id of the scenario given to initialize, passed on to MessageTypeLookupFactory in
     * storeChanges.
     */
    private String scenarioIdentifier;

    private JStringComboBox validateMessage;

    /**
     * The three modes are compared with == elsewhere; this works because the parse-mode combo box
     * holds these same String instances as its items.
     */
    static final String MODE_DYNAMIC = LocalizedStringRepository.get("description.dynamic_(create_message_structure_dynamically)"); // NOI18N
    static final String MODE_STRICT = LocalizedStringRepository.get("description.type_(use_internal_message_type_for_serialization)"); // NOI18N
    static final String MODE_LAX = LocalizedStringRepository.get("description.lax_(use_internal_message_type_when_possible)"); // NOI18N
    /**
     * Two entries for a JStringComboBox that converts between them and the validateMessage flag
     * through selectByBoolean and getBooleanVal.
     */
    private static String[] MESSAGE_VALIDATION = {
        LocalizedStringRepository.get("description.disabled"),
        LocalizedStringRepository.get("description.enabled")
    };

    /**
     * Kept as a literal, unlike the localized labels around it.
     */
    static final String MODE_EMPTY_DEFAULT = "Default"; // NOI18N
    static final String MODE_EMPTY_CREATE = LocalizedStringRepository.get("description.create_empty_elements"); // NOI18N

    static final String MODE_NAMELEN_DISABLED = LocalizedStringRepository.get("description.disabled");
    static final String MODE_NAMELEN_CHECK = LocalizedStringRepository.get("description.limit_segment_name_length");
    static final String MODE_NAMECHAR_DISABLED = LocalizedStringRepository.get("description.disabled");
    static final String MODE_NAMECHAR_CHECK = LocalizedStringRepository.get("description.check_segment_names");

    /**
     * MODE_LOOKUP_NN appears only in the alternate list, as its first entry, which stands for
     * stored mode -1; the other entries line up with stored modes 0, 1 and 2.
     */
    static final String MODE_LOOKUP_NN = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_NN");
    static final String MODE_LOOKUP_0 = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_0");
    static final String MODE_LOOKUP_1 = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_1");
    static final String MODE_LOOKUP_2 = LocalizedStringRepository.get("description.MODE_MESSAGE_TYPE_LOOKUP_2");

    public HL7InEditor() {
        final FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", ""); // NOI18N
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
        createComponents();
    }

    /**
     * Appends a titled separator.
     *
     * @param title
     *            the separator title
     */
    public final void appendSeparator(final String title) {
        builder.appendSeparator(title);
    }

    /**
     * Adds a constraints-conform JLabel and component. The first parameter
     * specifies the label text, the second parameter specifies the component
     * to be aligned.
     *
     * @param title
     *            the label text
     * @param component
     *            a component to be placed
     */
    public void appendComponent(final String title, final Component component) {
        builder.append(title, component);
    }

    /**
     * Add a component and span all columns with this component.
     *
     * @param component
     *            component
     */
    public void appendComponent(final Component component) {
        // A span of 3 covers the label, gap and field columns of the layout.
        builder.append(component, 3);
    }

    /**
     * Creates the editor components and their listeners.
     */
    public void createComponents() {
        final NumberFormat numberFormat = NumberFormat.getIntegerInstance();
        // Item order matters: setEnabledTypePattern1 treats index 0, MODE_DYNAMIC, as the dynamic
        // case, and the box starts with this first item selected.
        parseMode = new JComboBox(new String[]{MODE_DYNAMIC, MODE_STRICT, MODE_LAX});
        dontParseBox = new javax.swing.JCheckBox();

        typePattern1 = new JTextField(20);
        typePattern1.setToolTipText(LocalizedStringRepository.get("description.pattern_for_message_type"));

        typePattern2 = new JTextField(20);
        typePattern2.setToolTipText(LocalizedStringRepository.get("description.pattern_for_message_type"));

        encodingBox = new JEncodingBox();

        emptyElementHandling = new JStringComboBox(new String[]{MODE_EMPTY_DEFAULT, MODE_EMPTY_CREATE});

        // Integer format, so the field holds a Number, which storeChanges reads back with
        // intValue.
        nameLength = new javax.swing.JFormattedTextField(numberFormat);
        checkNameChars = new JStringComboBox(new String[]{MODE_NAMECHAR_DISABLED, MODE_NAMECHAR_CHECK});
        checkNameLen = new JStringComboBox(new String[]{MODE_NAMELEN_DISABLED, MODE_NAMELEN_CHECK});

        typeLookupMode1 = new JStringComboBox(new String[]{MODE_LOOKUP_0, MODE_LOOKUP_1, MODE_LOOKUP_2});
        // One more entry than the primary list, so the selected index is the stored alternate mode
        // plus one.
        typeLookupMode2 = new JStringComboBox(new String[]{MODE_LOOKUP_NN, MODE_LOOKUP_0, MODE_LOOKUP_1, MODE_LOOKUP_2});
        validateMessage = new JStringComboBox(MESSAGE_VALIDATION);

        typeLookupMode2.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(final java.awt.event.ItemEvent evt) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    // The alternate pattern is editable for index 1 or higher and read-only for
                    // index 0, MODE_LOOKUP_NN.
                    typePattern2.setEditable(typeLookupMode2.getSelectedIndex() > 0);
                }
            }
        });

        checkNameLen.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                nameLength.setEnabled(checkNameLen.getBooleanVal());
            }
        });

        parseMode.addItemListener(new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(final java.awt.event.ItemEvent evt) {
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    // Skipping simple fields and validating messages apply only in strict mode;
                    // the identity check holds because the items are the mode constants.
                    dontParseBox.setEnabled(parseMode.getSelectedItem() == MODE_STRICT);
                    validateMessage.setEnabled(parseMode.getSelectedItem() == MODE_STRICT);
                }
                setEnabledTypePattern1(parseMode.getSelectedIndex());
            }
        });

    }

    /**
     * Appends rows to the shared builder. getComponent calls it once; a second call would add
     * every row again.
     */
    protected void layoutComponents() {
        appendSeparator(LocalizedStringRepository.get("serializer.settings"));
        appendComponent(LocalizedStringRepository.get("description.mode"), parseMode);
        appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
        appendComponent(LocalizedStringRepository.get("description.empty_elements"), emptyElementHandling);
        appendComponent(LocalizedStringRepository.get("description.dont_parse_simple_fields"), dontParseBox);
        appendComponent(LocalizedStringRepository.get("description.validate_message_type"), validateMessage);
        appendSeparator(LocalizedStringRepository.get("description.messagetype.primary"));
        appendComponent(LocalizedStringRepository.get("description.messagetype.lookupmode"), typeLookupMode1);
        appendComponent(LocalizedStringRepository.get("description.type_lookup"), typePattern1);
        appendSeparator(LocalizedStringRepository.get("description.messagetype.alternative"));
        appendComponent(LocalizedStringRepository.get("description.messagetype.lookupmode"), typeLookupMode2);
        appendComponent(LocalizedStringRepository.get("description.type_lookup"), typePattern2);

        appendSeparator(LocalizedStringRepository.get("description.segmentname-verification"));
        appendComponent(LocalizedStringRepository.get("description.length"), checkNameLen);
        appendComponent(LocalizedStringRepository.get("description.limit"), nameLength);
        appendComponent(LocalizedStringRepository.get("description.characters"), checkNameChars);
    }

    @Override
    public Component getComponent() {
        if (panel == null) {
            layoutComponents();
            panel = builder.getPanel();
        }
        return panel;
    }

    @Override
    public boolean hasChanged() {
        // Always reports a change, so callers that check it store the widget values on every save.
        return true;
    }

    public String getMode() {
        // Dynamic wins over lax, so a config with both flags true shows MODE_DYNAMIC; only both
        // false gives MODE_STRICT.
        if (config.isDynamic()) {
            return MODE_DYNAMIC;
        } else if (config.isLax()) {
            return MODE_LAX;
        } else {
            return MODE_STRICT;
        }
    }

    public void setEnabledTypePattern1(final int parsModeSelectedIndex) {
        // Index 0 is MODE_DYNAMIC, where the primary pattern field is disabled; strict and lax
        // enable it.
        if (parsModeSelectedIndex == 0) {
            typePattern1.setEnabled(false);
        } else {
            typePattern1.setEnabled(true);
        }
    }

    @Override
    public void initialize(final ProcessScenarioReader scenario, final MessageSerializationConfig serializationConfig) {
        // The cast throws ClassCastException for any other config type.
        this.config = (HL7InConfig) serializationConfig;
        this.scenarioIdentifier = scenario.getUnqiueID();
        final String mode = getMode();
        parseMode.setSelectedItem(mode);
        // Set directly because item listeners fire only on a change of selection. The box starts
        // on MODE_DYNAMIC, so loading a dynamic config fires no event.
        setEnabledTypePattern1(parseMode.getSelectedIndex());
        dontParseBox.setSelected(config.isDontParseSimpleFields());
        // Set directly for the same reason; only strict mode enables these widgets.
        dontParseBox.setEnabled(mode == MODE_STRICT);
        validateMessage.setEnabled(mode == MODE_STRICT);

        typePattern1.setText(config.getMessageTypePattern());
        // The stored primary mode is used as the index directly, so it must lie within 0 to 2, the
        // range of the three entries.
        typeLookupMode1.setSelectedIndex(config.getPimaryMessageLookupMode());

        typePattern2.setText(config.getAlternateMessageTypePattern());
        // Shift by one: stored -1, which also results from an empty alternate pattern, selects
        // index 0 (MODE_LOOKUP_NN), and stored 1 selects index 2.
        typeLookupMode2.setSelectedIndex(config.getAlternateMessageLookupMode() + 1);
        // Set directly since no item event fires when the index is already selected, as with index
        // 0 on a fresh box.
        typePattern2.setEditable(typeLookupMode2.getSelectedIndex() > 0);

        encodingBox.setSelectedItem(config.getEncoding());
        emptyElementHandling.selectByBoolean(config.isCreateEmptyElements());

        checkNameLen.selectByBoolean(config.isCheckNameLen());
        checkNameChars.selectByBoolean(config.isCheckNameChars());
        nameLength.setValue(config.getMaxSegmentNameLen());

        validateMessage.selectByBoolean(config.isValidateMessage());
    }

    @Override
    public void storeChanges() throws EpiBaseException {
        // This runs before any config setter, so an exception from it leaves the config unchanged.
        // The alternate index gets the same minus-one shift as the stored mode.
        MessageTypeLookupFactory.createTypeLookupFromConfiguration(scenarioIdentifier,
                typeLookupMode1.getSelectedIndex(), typePattern1.getText(),
                typeLookupMode2.getSelectedIndex() - 1, typePattern2.getText());

        // At most one of dynamic and lax ends up true; strict mode stores both as false, which
        // getMode reads back as MODE_STRICT.
        config.setDynamic(parseMode.getSelectedItem() == MODE_DYNAMIC);
        config.setLax(parseMode.getSelectedItem() == MODE_LAX);
        // Outside strict mode the flag is stored as false, even if the disabled checkbox is
        // ticked.
        final boolean dontParseSimpleFields = (parseMode.getSelectedItem() == MODE_STRICT) && dontParseBox.isSelected();
        config.setDontParseSimpleFields(dontParseSimpleFields);
        final String encoding = (String) encodingBox.getSelectedItem();
        config.setEncoding(encoding);
        config.setMessageTypePattern(typePattern1.getText());

        config.setPimaryMessageLookupMode(typeLookupMode1.getSelectedIndex());

        config.setAlternateMessageTypePattern(typePattern2.getText());

        // Index 0 stores -1; index 3 (MODE_LOOKUP_2) stores 2.
        config.setAlternateMessageLookupMode(typeLookupMode2.getSelectedIndex() - 1);

        config.setCreateEmptyElements(emptyElementHandling.getBooleanVal());
        config.setCheckNameChars(checkNameChars.getBooleanVal());
        config.setCheckNameLen(checkNameLen.getBooleanVal());
        config.setValidateMessage(validateMessage.getBooleanVal());

        // Holds the value set in initialize or parsed from user input; intValue truncates a number
        // outside the int range.
        final Number value = (Number) nameLength.getValue();
        config.setMaxSegmentNameLen(value.intValue());
    }

}
