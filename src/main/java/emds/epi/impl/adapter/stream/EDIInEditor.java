package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JDefaultExtField;
import emds.util.swing.JEncodingBox;
import emds.util.swing.JStringComboBox;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Class EDIInEditor.
 */
public class EDIInEditor implements SerializationEditor {

	/**
	 * The configuration.
	 */
	private EDIInConfig config;
	/**
	 * Jgoodies form builder.
	 */
	private DefaultFormBuilder builder;
	/**
	 * The base panel.
	 */
	private JPanel panel;
	/**
	 * The parsemode(STRICT, LAX, DYNAMIC).
	 */
	private JComboBox parseMode;
	/**
	 * The message type pattern for dynamic creation.
	 */
	private JTextField typePattern;
	/**
	 * The chooser for the used encoding.
	 */
	private JEncodingBox encodingBox;
	/**
	 * For the chooser of the used edi mode(EDIFACT,ANSI X12).
	 */
	private JStringComboBox ediMode;
	/** For the user-defined segment separator in edifact */
	private JDefaultExtField segmentSeparator;
	/** For the user-defined element separator in edifact */
	private JDefaultExtField elementSeparator;
	/** For the user-defined component separator in edifact */
	private JDefaultExtField componentSeparator;
	/** For the user-defined release character in edifact */
	private JDefaultExtField releaseCharacter;

	/** The Constant MODE_DYNAMIC . */
	static final String MODE_DYNAMIC = LocalizedStringRepository
			.get("description.dynamic_(create_message_structure_dynamically)");

	/** The Constant MODE_STRICT . */
	static final String MODE_STRICT = LocalizedStringRepository
			.get("description.validation_(compare_edi-message_to_a_edi-messagetype)");

	/** The Constant MODE_LAX. */
	static final String MODE_LAX = LocalizedStringRepository
			.get("description.lax_(use_internal_message_type_when_possible)");

	/** The Constant MODE_EDIFACT . */
	static final String MODE_EDIFACT = "Edifact";

	/** The Constant MODE_ANSI_X12 . */
	static final String MODE_ANSI_X12 = "Ansi X12";

	/**
	 * Constructor.
	 */
	public EDIInEditor() {
		// Three columns: right-aligned labels, a 4dlu gap, and a growing field column.
		final FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		createComponents();
	}

	/**
	 * Append separator.
	 * 
	 * @param title
	 *            the title
	 */
	public final void appendSeparator(String title) {
		builder.appendSeparator(title);
	}

	/**
	 * Adds the component to building field.
	 * 
	 * @param keyLabel
	 *            the key label
	 * @param component
	 *            the component
	 */
	public void appendComponent(String keyLabel, Component component) {
		builder.append(keyLabel, component);
	}

	/**
	 * Adds the component to two building field.
	 * 
	 * @param component
	 *            the component
	 */
	public void appendComponent(Component component) {
		// A span of 3 covers the label, gap and field columns, so the component takes the full
		// row.
		builder.append(component, 3);
	}

	/**
	 * Create components.
	 */
	public void createComponents() {
		// The order of items only sets display order. storeChanges compares the selection by
		// identity against these same constants.
		parseMode = new JComboBox(new String[] { MODE_DYNAMIC, MODE_STRICT, MODE_LAX });
		ediMode = new JStringComboBox(
				new String[] { MODE_EDIFACT, MODE_ANSI_X12 });
		typePattern = new JTextField(20);
		typePattern.setToolTipText(LocalizedStringRepository.get("description.pattern_for_message_type"));
		encodingBox = new JEncodingBox();

		// The same localized placeholder text is passed to all four separator fields.
		final String defaultText = LocalizedStringRepository.get("description.lt;use_defaultgt;");
		segmentSeparator = new JDefaultExtField(10, defaultText);
		componentSeparator = new JDefaultExtField(10, defaultText);
		elementSeparator = new JDefaultExtField(10, defaultText);
		releaseCharacter = new JDefaultExtField(10, defaultText);
	}

	/**
	 * Layout components.
	 */
	protected void layoutComponents() {
		appendComponent(LocalizedStringRepository.get("description.edi-variant"), ediMode);
		appendComponent(LocalizedStringRepository.get("description.mode"), parseMode);
		appendComponent(LocalizedStringRepository.get("description.type_lookup"), typePattern);
		appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
		appendSeparator(LocalizedStringRepository.get("description.default_characters"));
		appendComponent(LocalizedStringRepository.get("description.segment_separator"), segmentSeparator);
		appendComponent(LocalizedStringRepository.get("description.element_separator"), elementSeparator);
		appendComponent(LocalizedStringRepository.get("description.component_separator"), componentSeparator);
		appendComponent(LocalizedStringRepository.get("description.release_indicator"), releaseCharacter);
	}

	/**
	 * Gets the component.
	 * 
	 * @return the component
	 * 
	 * @see SerializationEditor#getComponent()
	 */
	@Override
	public Component getComponent() {
		// Layout runs once, on the first request. Later calls return the same panel; laying out
		// again would append every row to the builder a second time.
		if (panel == null) {
			layoutComponents();
			panel = builder.getPanel();
		}
		return panel;
	}

	/**
	 * Check if something has changes inside the editor.
	 * 
	 * @return true, if has changed
	 * 
	 * @see SerializationEditor#hasChanged()
	 */
	@Override
	public boolean hasChanged() {
		// Returns true unconditionally, so callers always go on to storeChanges.
		return true;
	}

	/**
	 * Gets the mode.
	 * 
	 * @return the mode
	 */
	public Object getMode() {
		// Dynamic wins over lax: a config with both flags set is shown as dynamic.
		if (config.isDynamic()) {
			return MODE_DYNAMIC;
		}
		if (config.isLax()) {
			return MODE_LAX;
		}
		return MODE_STRICT;
	}

	/**
	 * Initialize.
	 * 
	 * @param scenario
	 *            the scenario reader
	 * @param serializationConfig
	 *            the serialization config
	 * 
	 * @see SerializationEditor#initialize(emds.epi.decl.modell.ProcessScenarioReader,
	 *      emds.epi.decl.modell.MessageSerializationConfig)
	 */
	@Override
	public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializationConfig) {
		// initialize must run before getMode or storeChanges, which both dereference config.
		this.config = (EDIInConfig) serializationConfig;
		parseMode.setSelectedItem(getMode());
		// When no pattern is set this shows the default pattern, so storeChanges later writes it
		// back explicitly.
		typePattern.setText(config.getMessageTypePattern());
		ediMode.selectByBoolean(config.isAnsiX12());
		encodingBox.setSelectedItem(config.getEncoding());
		segmentSeparator.setText(config.getSegmentSeparator());
		elementSeparator.setText(config.getElementSeparator());
		componentSeparator.setText(config.getComponentSeparator());
		releaseCharacter.setText(config.getReleaseCharacter());

	}

	/**
	 * Store changes.
	 * 
	 * @throws EpiBaseException
	 *             the epi base exception
	 * 
	 * @see SerializationEditor#storeChanges()
	 */
	@Override
	public void storeChanges() throws EpiBaseException {
		final String encoding = (String) encodingBox.getSelectedItem();
		config.setEncoding(encoding);
		// The identity checks hold because the combo contains only the MODE_ constants. At most
		// one of dynamic and lax becomes true; strict leaves both false.
		config.setDynamic(parseMode.getSelectedItem() == MODE_DYNAMIC);
		config.setLax(parseMode.getSelectedItem() == MODE_LAX);
		config.setMessageTypePattern(typePattern.getText());
		config.setAnsiX12(ediMode.getBooleanVal());
		config.setSegmentSeparator(segmentSeparator.getText());
		config.setElementSeparator(elementSeparator.getText());
		config.setComponentSeparator(componentSeparator.getText());
		config.setReleaseCharacter(releaseCharacter.getText());

	}

}
