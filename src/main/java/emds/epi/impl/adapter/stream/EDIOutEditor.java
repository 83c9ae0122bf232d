package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.impl.adapter.stream.segpars.EDIUtil;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JDefaultExtField;
import emds.util.swing.JEncodingBox;
import emds.util.swing.JStringComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The Class EDIOutEditor.
 */
public class EDIOutEditor implements SerializationEditor {

	/** The configuration. */
	private EDIOutConfig config;
	/** Jgoodies form builder. */
	private DefaultFormBuilder builder;
	/** The base panel. */
	private JPanel panel;
	/** The parsemode(DYNAMIC or STRICT). */
	private JComboBox parseMode;
	/** The message type pattern for dynamic creation. */
	private JTextField typePattern;
	/** For the chooser of the decimal separator */
	private JTextField decimalSeparator;
	/**
	 * The chooser for the used encoding.
	 */
	private JEncodingBox encodingBox;
	/** For the chooser of the used edi mode(EDIFACT,ANSI X12) */
	private JStringComboBox ediMode;
	/** For the writing of a newline character after every edifact segment, can be enabled or disabled */
	private JStringComboBox writeNewLineAfterSegment;
	/** For the user-defined segment separator in edifact*/
	private JDefaultExtField segmentSeparator;
	/** For the user-defined element separator in edifact*/
	private JDefaultExtField elementSeparator;
	/** For the user-defined component separator in edifact*/
	private JDefaultExtField componentSeparator;
	/** For the user-defined release character in edifact*/
	private JDefaultExtField releaseCharacter;
	
	/** The Constant MODE_DYNAMIC . */
	static final String MODE_DYNAMIC = LocalizedStringRepository
			.get("description.dynamic_(create_message_structure_dynamically)");

	/** The Constant MODE_STRICT . */
	static final String MODE_STRICT = LocalizedStringRepository
			.get("description.type_(use_internal_message_type_for_serialization)");

	/** The Constant MODE_EDIFACT . */
	static final String MODE_EDIFACT = "Edifact";

	/** The Constant MODE_ANSI_X12 . */
	static final String MODE_ANSI_X12 = "Ansi X12";
	
	/** The Constant MODE_MEWLINE_NO . */
	static final String MODE_MEWLINE_NO = LocalizedStringRepository.get("description.disabled");

	/** The Constant MODE_MEWLINE_YES . */
	static final String MODE_MEWLINE_YES = LocalizedStringRepository.get("description.enabled");
	

	/**
	 * Constructor.
	 */
	public EDIOutEditor() {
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
		// A span of 3 covers the label, gap and field columns.
		builder.append(component, 3);
	}

	/**
	 * Create components.
	 */
	public void createComponents() {
		// Selecting MODE_DYNAMIC stores dynamic=true; MODE_STRICT stores the typed mode.
		parseMode = new JComboBox(new String[] { MODE_DYNAMIC, MODE_STRICT });
		typePattern = new JTextField(20);
		// One column is only a width hint. storeChanges keeps just the first character typed.
		decimalSeparator = new JTextField(1);
		writeNewLineAfterSegment = new JStringComboBox(new String[] {MODE_MEWLINE_NO, MODE_MEWLINE_YES });
		encodingBox = new JEncodingBox();
		ediMode = new JStringComboBox(new String[] {MODE_EDIFACT, MODE_ANSI_X12 });
		final String defaultText =  LocalizedStringRepository.get("description.lt;use_defaultgt;");
		segmentSeparator = new JDefaultExtField(10, defaultText);
		componentSeparator = new JDefaultExtField(10, defaultText);
		elementSeparator = new JDefaultExtField(10, defaultText);
		releaseCharacter = new JDefaultExtField(10, defaultText);
		// Field enabling follows the selected variant and is updated only when this listener
		// fires.
		ediMode.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Index 1 is MODE_ANSI_X12 in the array above; reordering that array inverts this
				// test. For ANSI X12 the decimal separator is disabled, because the serializer
				// gives it only to the Edifact writer. The four separator fields become editable
				// in that mode and not in Edifact.
				final boolean enable = (ediMode.getSelectedIndex() == 1);
				decimalSeparator.setEnabled(!enable);
				segmentSeparator.setEditableWithDefault(enable);
				componentSeparator.setEditableWithDefault(enable);
				elementSeparator.setEditableWithDefault(enable);
				releaseCharacter.setEditableWithDefault(enable);
			}
		});
	
	}

	/**
	 * Layout components.
	 */
	protected void layoutComponents() {
		appendComponent(LocalizedStringRepository.get("description.edi-variant"), ediMode);
		appendComponent(LocalizedStringRepository.get("description.mode"), parseMode);
		appendComponent(LocalizedStringRepository.get("description.type_lookup"), typePattern);
		appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
		appendComponent("Newline after Segment",writeNewLineAfterSegment );
		appendSeparator(LocalizedStringRepository.get("description.special_characters"));
		appendComponent(LocalizedStringRepository.get("description.decimal_separator"), decimalSeparator);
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
		// again would append every row twice.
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
	 * Initialize.
	 * 
	 * @param sc
	 *            the scenario reader
	 * @param serializationConfig
	 *            the serialization config
	 * 
	 * @see SerializationEditor#initialize(emds.epi.decl.modell.ProcessScenarioReader,
	 *      emds.epi.decl.modell.MessageSerializationConfig)
	 */
	@Override
	public void initialize(ProcessScenarioReader sc, MessageSerializationConfig serializationConfig) {
		// initialize must run before storeChanges, which dereferences config.
		this.config = (EDIOutConfig) serializationConfig;
		// Dynamic maps to MODE_DYNAMIC and typed maps to MODE_STRICT, matching the test in
		// storeChanges.
		parseMode.setSelectedItem(config.isDynamic()?MODE_DYNAMIC:MODE_STRICT);
		typePattern.setText(config.getMessageTypePattern());
		// Concatenating with an empty string turns the char into a one-character string, e.g. ','
		// becomes ",".
		decimalSeparator.setText("" + config.getDecimalSeparator());
		// A null encoding is shown as UTF-8, so the next storeChanges writes "UTF-8" into the
		// config.
		encodingBox.setSelectedItem(config.getEncoding() != null ? config.getEncoding() : "UTF-8");
		ediMode.selectByBoolean(config.isAnsiX12());
		segmentSeparator.setText(config.getSegmentSeparator());
		elementSeparator.setText(config.getElementSeparator());
		componentSeparator.setText(config.getComponentSeparator());
		releaseCharacter.setText(config.getReleaseCharacter());
		writeNewLineAfterSegment.selectByBoolean(config.isWriteNewLineAfterSegment());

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
		// The identity check holds because the combo contains only the MODE_ constants.
		config.setDynamic(parseMode.getSelectedItem() == MODE_DYNAMIC);
		config.setMessageTypePattern(typePattern.getText());
		config.setAnsiX12(ediMode.getBooleanVal());
		// Only the first character is kept, e.g. ".," stores '.'; an empty field stores the default ','.
		config.setDecimalSeparator(decimalSeparator.getText().isEmpty() ? EDIUtil.DECIMAL_POINT
				: decimalSeparator.getText().charAt(0));
		final String encoding = (String) encodingBox.getSelectedItem();
		config.setEncoding(encoding);
		config.setSegmentSeparator(segmentSeparator.getText());
		config.setElementSeparator(elementSeparator.getText());
		config.setComponentSeparator(componentSeparator.getText());
		config.setReleaseCharacter(releaseCharacter.getText());
		config.setWriteNewLineAfterSegment(writeNewLineAfterSegment.getBooleanVal());

	}

}
