/*
 * Provides a Swing form for editing a DefaultSerializerConfig: the encoding, a checkbox for
 * truncating too-long fixed-length values and, optionally, the message type. showMessageType must
 * come before initialize, which builds the controls from the config. getComponent builds the panel
 * once and caches it, hasChanged compares the controls with the config, and storeChanges writes
 * them back. A checked box maps to the behaviour string TRUNCATE and an unchecked box to
 * THROW_ERROR.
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
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class DefaultSerializerEditor implements MessageTypeSerializerEditor {

	// ---------------------------------------------------------------------------------
	// References
	// ---------------------------------------------------------------------------------

	private DefaultFormBuilder builder;
	private JPanel panel;
	private DefaultSerializerConfig config;

	// ---------------------------------------------------------------------------------
	// Components
	// ---------------------------------------------------------------------------------

	private JEncodingBox encodingBox;
	private JCheckBox truncateFixedValuesBox;
	private ScenarioElementComboBox<MessageType> msgTypeBox;
	
	// ---------------------------------------------------------------------------------
	// Constructor
	// ---------------------------------------------------------------------------------

	public DefaultSerializerEditor() {
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
	}

	@Override
	public void showMessageType(boolean showMsgTypeBox) {
		// Must precede initialize, which fills the combo box only if it exists at that point.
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
		this.config = (DefaultSerializerConfig)serializerConfig;
		
		encodingBox = new JEncodingBox();
		encodingBox.setSelectedItem(config.getEncoding());
		
		truncateFixedValuesBox = new JCheckBox();
		// Only the exact string TRUNCATE checks the box. A null value or any other string,
		// including THROW_ERROR, leaves it clear.
		boolean truncateValues = "TRUNCATE".equals(config.getFixedLengthExceedBehaviour());
		truncateFixedValuesBox.setSelected(truncateValues);
		
		if (msgTypeBox != null) {
			msgTypeBox.initialize(scenario);
			Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
			msgTypeBox.selectByReference(msgTypeRef);
		}
	}

	@Override
	public Component getComponent() {
		// The panel is built once and cached, because appending again would add duplicate rows to
		// the builder.
		if (panel == null) {
			builder.append(LocalizedStringRepository.get("description.encoding"), encodingBox);
			builder.append(LocalizedStringRepository.get("description.truncate_too_long_values"),  truncateFixedValuesBox);
			
			if (msgTypeBox != null) {
				builder.append(LocalizedStringRepository.get("description.message_type"), msgTypeBox);
			}

			panel = builder.getPanel();
		}
		return panel;
	}

	@Override
	public boolean hasChanged() {
		
		String newEncoding = (String)encodingBox.getSelectedItem();
		String oldEncoding = config.getEncoding();
		if (!newEncoding.equals(oldEncoding))
			return true;
		
		// Example: a config with a null behaviour and an unchecked box gives THROW_ERROR, which
		// does not equal null. hasChanged therefore returns true until storeChanges has written a
		// behaviour.
		String newBehaviour = truncateFixedValuesBox.isSelected() ? "TRUNCATE" : "THROW_ERROR";
		String oldBehaviour = config.getFixedLengthExceedBehaviour();
		if (!newBehaviour.equals(oldBehaviour)) 
			return true;
		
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
		String encoding = (String)encodingBox.getSelectedItem();
		config.setEncoding(encoding);
		
		// The unchecked state is stored as THROW_ERROR, never as null.
		String fixedLengthExceedBehaviour = truncateFixedValuesBox.isSelected() ? "TRUNCATE" : "THROW_ERROR";
		config.setFixedLengthExceedBehaviour(fixedLengthExceedBehaviour);
		
		// Without the combo box, the stored message type is kept as it was.
		if (msgTypeBox != null) {
			Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
			config.setMsgTypeRef(msgTypeRef);
		}
	}
}
