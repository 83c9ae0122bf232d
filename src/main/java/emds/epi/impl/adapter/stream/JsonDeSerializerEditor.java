/*
 * Builds a form for editing a JSON deserializer configuration and copies values between the form
 * and that configuration. initialize loads the configuration into the widgets, getComponent lays
 * them out once on its first call, and storeChanges writes the widget values back into the same
 * configuration object. Choosing an entry in the schema box switches the form between two modes: a
 * schema-bound mode, where the namespace comes from the schema and the generic options are fixed
 * and disabled, and a generic mode, where those options can be edited. Layout reads the
 * configuration, so initialize must run before the first getComponent call.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;
import emds.epi.decl.modell.XMLSchema;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JsonDeSerializerEditor implements SerializationEditor, ActionListener {

	/**
	 * These combo labels are also the values compared in initialize and storeChanges, so the text
	 * and the arrayAsContainer mapping stay in step.
	 */
	private final static String CONTAINER = "As container";
	private final static String MULTIPLE_ELEMENT = "As multiple element";
    /**
     * Offers only schemas whose targetNamespace property equals
     * JsonDeSerializerConfig.FHIR_NAMESPACE.
     */
    private static final ScenarioFilter<XMLSchema> XML_SCHEMA_FILTER = new ScenarioFilter<XMLSchema>()
    {
        public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<XMLSchema> schemaInfo)
        {
            return JsonDeSerializerConfig.FHIR_NAMESPACE.equals(schemaInfo.getProperty("targetNamespace"));
        }
    };

	/**
	 * Set by initialize and stays null until then; layoutComponents and storeChanges dereference
	 * it.
	 */
	private JsonDeSerializerConfig config;
	private DefaultFormBuilder builder;
	private JPanel panel;

	private JEncodingBox encodingBox;
	private JCheckBox strictBox;
	private JCheckBox recursiveNamesBox;
	private JCheckBox createNullValuesBox;
	private JCheckBox writeXsiBox;
	private JTextField namespaceField;
	private JComboBox arrayHandlingBox;
	private JCheckBox legacyBehaviourBox;
    private ScenarioElementComboBox<XMLSchema> xmlSchemaBox;


	public JsonDeSerializerEditor() {
		// Defines a right-aligned label column, a 4dlu gap and a growing field column; the builder
		// adds a row with each append.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		createComponents();
	}

	/**
	 * Runs in the constructor so that initialize can fill the widgets before any layout; the
	 * editor listens to the schema box to switch modes.
	 */
	private void createComponents() {
		encodingBox = new JEncodingBox();
		recursiveNamesBox = new JCheckBox();
        recursiveNamesBox.setToolTipText("name array elements like <arrayname>Element");
		strictBox = new JCheckBox();
		strictBox.setToolTipText(LocalizedStringRepository.get("description.unset_to_ignore_syntax_errors"));
		createNullValuesBox = new JCheckBox();
		writeXsiBox = new JCheckBox();
		legacyBehaviourBox = new JCheckBox();
		namespaceField = new JTextField();
		namespaceField.setToolTipText(LocalizedStringRepository.get("description.urn_syntax"));
		arrayHandlingBox = new JComboBox(new String[] { CONTAINER, MULTIPLE_ELEMENT });
        xmlSchemaBox = new ScenarioElementComboBox<XMLSchema>(XMLSchema.class);
        xmlSchemaBox.addActionListener(this);
	}

	/**
	 * Called only once, from getComponent. The legacy checkbox row is added only when the
	 * configuration is in legacy mode at that moment.
	 */
	private void layoutComponents() {
		builder.append(LocalizedStringRepository.get("description.schema"), xmlSchemaBox);
		builder.append(LocalizedStringRepository.get("description.namespace"), namespaceField);
		builder.append(LocalizedStringRepository.get("description.encoding"), encodingBox);
		builder.append("Strict", strictBox);
		builder.appendSeparator("generic deserializer");
		builder.append(LocalizedStringRepository.get("description.array_handling"), arrayHandlingBox);
		builder.append(LocalizedStringRepository.get("description.recursive_element_names"), recursiveNamesBox);
		builder.append(LocalizedStringRepository.get("description.create_null_values"), createNullValuesBox);
		builder.append(LocalizedStringRepository.get("description.create_xsi_type"), writeXsiBox);
		boolean isLegacyBehaviour = config.isLegacyBehaviour();
		if (isLegacyBehaviour) {
			builder.append("legacy behaviour (wrong)", legacyBehaviourBox);
		}
	}

	public Component getComponent() {
		// Builds the panel lazily on the first call; later calls return the same panel without
		// laying it out again.
		if (panel == null) {
			layoutComponents();
			panel = builder.getPanel();
		}
		return panel;
	}

	/**
	 * Returns true in every case, so no change tracking is done.
	 */
	public boolean hasChanged() {
		return true;
	}

	public void initialize(ProcessScenarioReader scenarioReader, MessageSerializationConfig serializationConfig) {
		this.config = (JsonDeSerializerConfig) serializationConfig;
        strictBox.setSelected(config.isStrict());
        encodingBox.setSelectedItem(config.getEncoding());

        String namespaceUri = config.getNamespace();
        Reference<emds.epi.decl.modell.XMLSchema> schemaRef = config.getSchemaRef();
        // When a schema reference is stored, the namespace field shows that schema's
        // targetNamespace instead of the stored namespace.
        if (schemaRef != null) {
            ScenarioElementInfo<emds.epi.decl.modell.XMLSchema> schemaInfo = scenarioReader.getElementInfo(schemaRef);
            namespaceUri = schemaInfo.getProperty("targetNamespace");
        }

        xmlSchemaBox.setFilter(XML_SCHEMA_FILTER);
        xmlSchemaBox.initialize(scenarioReader, LocalizedStringRepository.get("description.ltgeneric_typegt"));
        xmlSchemaBox.selectByReference(schemaRef);
        namespaceField.setText(namespaceUri);
        createNullValuesBox.setSelected(config.isCreateNullValues());
        recursiveNamesBox.setSelected(config.isRecursiveNames());
        // true maps to CONTAINER and false maps to MULTIPLE_ELEMENT.
        arrayHandlingBox.setSelectedItem(config.isArrayAsContainer() ? CONTAINER : MULTIPLE_ELEMENT);
        writeXsiBox.setSelected(config.isWriteXsi());
        legacyBehaviourBox.setSelected(config.isLegacyBehaviour());
	}

	public void storeChanges() throws EpiBaseException 
	{
		config.setEncoding((String) encodingBox.getSelectedItem());
		config.setCreateNullValues(createNullValuesBox.isSelected());
		config.setWriteXsi(writeXsiBox.isSelected());
		config.setStrict(strictBox.isSelected());
		config.setRecursiveNames(recursiveNamesBox.isSelected());
		config.setNamespace(namespaceField.getText());
		config.setSchemaRef(xmlSchemaBox.getSelectedReference());
		// Stores true only when CONTAINER is selected.
		config.setArrayAsContainer(arrayHandlingBox.getSelectedItem().equals(CONTAINER));
		// When the legacy box is unchecked, the behaviour is set to "V4.6.0". When it is checked,
		// the stored behaviour is left unchanged. If the row was never shown, initialize left the
		// box unchecked, so "V4.6.0" is written.
		if (!legacyBehaviourBox.isSelected()) {
			config.setBehaviour("V4.6.0");
		}
	}

    @Override
    public void actionPerformed(ActionEvent event)
    {
        if (xmlSchemaBox == event.getSource()) 
        {
            ScenarioElementInfo<emds.epi.decl.modell.XMLSchema> schemaInfo = xmlSchemaBox.getSelectedElement();
            // A selected schema switches to schema-bound mode. No selection falls back to the
            // generic JSON namespace and re-enables the options.
            if (schemaInfo!=null)
            {
                String namespaceUri = schemaInfo.getProperty("targetNamespace");
                namespaceField.setText(namespaceUri);
                setGeneric(false);
            }
            else
            {
                namespaceField.setText(JsonSerializer.GENERIC_JSON_NAMESPACE);
                setGeneric(true);
            }
        }
    }

    /**
     * With false, encoding is forced to UTF-8, strict is turned on and null values are turned off,
     * and then the options are disabled. With true, the options are only re-enabled and keep their
     * current values.
     */
    private void setGeneric(boolean generic)
    {
        if (!generic)
        {
            encodingBox.setSelectedItem("UTF-8");
            strictBox.setSelected(true);
            createNullValuesBox.setSelected(false);
        }
        encodingBox.setEnabled(generic);
        strictBox.setEnabled(generic);
        createNullValuesBox.setEnabled(generic);
        writeXsiBox.setEnabled(generic);
        recursiveNamesBox.setEnabled(generic);
        namespaceField.setEnabled(generic);
        arrayHandlingBox.setEnabled(generic);
    }
}
