/*
 * Swing form that edits an HCMDeserializerConfig. showMessageType must be called before initialize
 * and getComponent for the message-type box to appear, because initialize only fills an existing
 * box and the panel is built once. initialize copies the config into the controls, hasChanged
 * compares the controls with the config, and storeChanges writes them back.
 */
package emds.epi.impl.adapter.hcm;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HCMDeserializerEditor implements MessageTypeSerializerEditor {

	private HCMDeserializerConfig config;
	private JPanel panel;
	private JCheckBox createEmptyFieldsBox;
	private JRadioButton unixButton;
	private JRadioButton windowsButton;
	private JRadioButton macOsButton;
	private ScenarioElementComboBox<MessageType> msgTypeBox;

	@Override
	public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig deserializerConfig) {
		config = (HCMDeserializerConfig)deserializerConfig;
		createEmptyFieldsBox = new JCheckBox();
		createEmptyFieldsBox.setSelected(config.isWriteEmptyValues());
		windowsButton = new JRadioButton("Windows");
		windowsButton.setActionCommand("Windows");
		unixButton = new JRadioButton("Unix");
		unixButton.setActionCommand("Unix");
		macOsButton = new JRadioButton("MacOS");
		macOsButton.setActionCommand("MacOS");
		ButtonGroup group = new ButtonGroup();
		group.add(windowsButton);
		group.add(unixButton);
		group.add(macOsButton);
		// CRLF and any other stored delimiter select Windows, since only \n and \r have their own
		// buttons.
		String lineEnd = config.getLineDelimiter();
		if (lineEnd.equals("\n")) {
			unixButton.setSelected(true);
		} else if (lineEnd.equals("\r")) {
			macOsButton.setSelected(true);
		} else {
			windowsButton.setSelected(true);
		}
		// Without a prior showMessageType(true) the box is null, so the message type is neither
		// shown nor edited.
		if (msgTypeBox != null) {
			msgTypeBox.initialize(scenario);
			Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
			msgTypeBox.selectByReference(msgTypeRef);
		}
	}

	@Override
	public void showMessageType(boolean showMsgTypeBox) {
		if(showMsgTypeBox) {
			msgTypeBox = new ScenarioElementComboBox<>(MessageType.class);
		} else {
			msgTypeBox = null;
		}
	}

	@Override
	public Component getComponent() {
		// The panel is built on the first call and reused, so later changes to msgTypeBox do not
		// reach it.
		if (panel == null) {
			FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow","");
			DefaultFormBuilder builder = new DefaultFormBuilder(layout);
			builder.setDefaultDialogBorder();
			if(msgTypeBox != null) {
				builder.append(LocalizedStringRepository.get("description.message_type"),msgTypeBox);
			}
			builder.append(LocalizedStringRepository.get("description.create_empty_fields"),createEmptyFieldsBox);
			builder.append(LocalizedStringRepository.get("description.line_end"),windowsButton);
			builder.append("",unixButton);
			builder.append("",macOsButton);
			panel = builder.getPanel();
		}
		return panel;
	}

	/**
	 * Inverse of the mapping in initialize; with no button selected it falls back to CRLF.
	 */
	private String getLineEnd() {
		if (unixButton.isSelected()) {
			return "\n";
		}
		if (macOsButton.isSelected()) {
			return "\r";
		}
		return "\r\n";
	}

	@Override
	public boolean hasChanged() {
		if(createEmptyFieldsBox.isSelected() != config.isWriteEmptyValues()) {
			return true;
		}
		if(!getLineEnd().equals(config.getLineDelimiter())) {
			return true;
		}
		// The message type only counts while the box exists; Objects.equals treats two null
		// references as equal.
		if(msgTypeBox != null) {
			Reference<MessageType> newMsgTypeRef = msgTypeBox.getSelectedReference();
			Reference<MessageType> oldMsgTypeRef = config.getMsgTypeRef();
			if(!Objects.equals(newMsgTypeRef, oldMsgTypeRef)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void storeChanges() throws EpiBaseException {
		config.setWriteEmptyValues(createEmptyFieldsBox.isSelected());
		config.setLineDelimiter(getLineEnd());
		// With no box, the stored message type is left unchanged.
		if(msgTypeBox != null) {
			Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
			config.setMsgTypeRef(msgTypeRef);
		}
	}

}
