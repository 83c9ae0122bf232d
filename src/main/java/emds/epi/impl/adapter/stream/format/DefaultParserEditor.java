/*
 * Provides a Swing form for editing a DefaultParserConfig. showMessageType decides whether a
 * message type combo box exists, and initialize copies the config's values into new controls.
 * getComponent lays the controls out once and caches the panel, hasChanged compares the controls
 * with the config, and storeChanges writes them back. Call order matters: showMessageType comes
 * before initialize, and initialize comes before getComponent, hasChanged or storeChanges, because
 * those methods read the controls and config that initialize sets.
 */
package emds.epi.impl.adapter.stream.format;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.text.NumberFormat;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

public class DefaultParserEditor implements MessageTypeSerializerEditor {

	// ---------------------------------------------------------------------------------
	// References
	// ---------------------------------------------------------------------------------

	private DefaultFormBuilder builder;
	private JPanel panel;
	private DefaultParserConfig config;

	// ---------------------------------------------------------------------------------
	// Components
	// ---------------------------------------------------------------------------------

	private JEncodingBox encodingBox;
	private JFormattedTextField bufferSizeField;
	private JCheckBox checkBox;
	private ScenarioElementComboBox<MessageType> msgTypeBox;
	
	// ---------------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------------

	public DefaultParserEditor() {
		// The layout has three columns: right-aligned labels, a four-dialog-unit gap and a growing
		// field column. Rows are added as controls are appended.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
	}

	@Override
	public void showMessageType(boolean showMsgTypeBox) {
		// Must run before initialize and getComponent, which both skip the combo box while it is
		// null.
		if (showMsgTypeBox)
			msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
		else
			msgTypeBox = null;
	}

	// ---------------------------------------------------------------------------------
	// Editor Interface
	// ---------------------------------------------------------------------------------

	@Override
	public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializerConfig) {
		this.config = (DefaultParserConfig)serializerConfig;

		encodingBox = new JEncodingBox();
		encodingBox.setSelectedItem(config.getEncoding());
		
		checkBox = new JCheckBox();
		checkBox.setToolTipText(LocalizedStringRepository.get("description.check_mandatory_fields"));
		checkBox.setSelected(config.isCheckCardinality());
		
		// The locale's integer format makes getValue return a Number, which hasChanged and
		// storeChanges cast to. The field is disabled, so the user cannot edit it.
		bufferSizeField = new JFormattedTextField(NumberFormat.getIntegerInstance());
		bufferSizeField.setEnabled(false);
		bufferSizeField.setValue(config.getBufferSize());
		
		if (msgTypeBox != null) {
			msgTypeBox.initialize(scenario);
			Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
			msgTypeBox.selectByReference(msgTypeRef);
		}
	}

	@Override
	public Component getComponent() {
		// The panel is built on the first call and cached, because the builder adds a new row on
		// every append and rebuilding would duplicate the rows.
		if (panel == null) {
			builder.append(LocalizedStringRepository.get("description.encoding"), encodingBox);

			if (msgTypeBox != null)
				builder.append(LocalizedStringRepository.get("description.message_type"), msgTypeBox);

			builder.append(LocalizedStringRepository.get("description.check_cardinality"), checkBox);
			panel = builder.getPanel();
		}
		return panel;
	}

	@Override
	public boolean hasChanged() {
		// Each setting is compared in turn, and the first difference returns true. For example, a
		// config holding ISO-8859-1 with the box showing UTF-8 returns true without checking the
		// other controls.
		String newEncoding = (String)(encodingBox.getSelectedItem());
		String oldEncoding = config.getEncoding();
		if (!newEncoding.equals(oldEncoding))
			return true;
		
		Number newBufferSize = (Number)(bufferSizeField.getValue());
		int oldBufferSize = config.getBufferSize();
		// A field with no value counts as unchanged, which matches storeChanges keeping the stored
		// size in that case.
		if (newBufferSize != null && newBufferSize.intValue() != oldBufferSize)
			return true;
		
		boolean newCheckCardinality = checkBox.isSelected();
		boolean oldCheckCardinality = config.isCheckCardinality();
		if (newCheckCardinality != oldCheckCardinality)
			return true;
		
		// The message type is compared only when the combo box was requested through
		// showMessageType.
		if (msgTypeBox != null) {
			Reference<MessageType> newMsgTypeRef = msgTypeBox.getSelectedReference();
			Reference<MessageType> oldMsgTypeRef = config.getMsgTypeRef();
			// An empty selection counts as a change only when the config has a message type.
			if (!Objects.equals(newMsgTypeRef, oldMsgTypeRef))
				return true;
		}
		
		return false;
	}

	@Override
	public void storeChanges() throws EpiBaseException {
		// Every setting is written back whether or not hasChanged reported a difference.
		String encoding = (String)encodingBox.getSelectedItem();
		config.setEncoding(encoding);
		
		Number bufferSize = (Number)(bufferSizeField.getValue());
		if (bufferSize != null)
			config.setBufferSize(bufferSize.intValue());
		
		config.setCheckCardinality(checkBox.isSelected());
		
		// Without the combo box, the config keeps its existing message type reference.
		if (msgTypeBox != null) {
			Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
			config.setMsgTypeRef(msgTypeRef);
		}
	}
}
