/*
 * Swing form that edits the name, description, start bytes and end bytes of a
 * DecorateStreamFilterConfig. initialize copies the config into text fields, getComponent builds
 * the panel on first use, and storeChanges writes the fields back. The byte fields are first
 * validated and normalized by checkEncodedString, which decodes with
 * DecorateStreamFilterConfig.parseBytes and re-encodes with encodeBytes.
 */
package emds.epi.impl.adapter.stream.filter;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.impl.adapter.stream.StreamFilterDisplay;
import emds.util.LocalizedStringRepository;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor for configuring a DecorateStreamFilter.
 */
public class DecorateStreamFilterEditor implements StreamFilterDisplay {
	private JPanel panel;
	/**
	 * Fields are created at declaration so initialize works even before getComponent has built the
	 * panel.
	 */
	private JTextField nameField = new JTextField(40);
	private JTextField descrField = new JTextField(40);
	private JTextField startBytesField = new JTextField(40);
	private JTextField endBytesField = new JTextField(40);
	
	@Override
	public void initialize(ProcessScenario scenario, StreamStepConfig configuration) {
		DecorateStreamFilterConfig config = (DecorateStreamFilterConfig) configuration;
		nameField.setText(config.getName());
		descrField.setText(config.getDescription());
		startBytesField.setText(config.getEncodedMessageStart());
		endBytesField.setText(config.getEncodedMessageEnd());
	}

	@Override
	public Component getComponent() {
		if (panel == null) {
			layoutComponents();
		}
		return panel;
	}

	protected void layoutComponents() {
		// The empty row specification works because DefaultFormBuilder.append adds a row for each
		// label and field pair.
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		
		builder.append(LocalizedStringRepository.get("description.name"), nameField);
		builder.append(LocalizedStringRepository.get("description.description"), descrField);
		builder.append(LocalizedStringRepository.get("description.start_bytes"), startBytesField);
		builder.append(LocalizedStringRepository.get("description.end_bytes"), endBytesField);
		// Both byte fields share one tooltip that describes the escape-coded input format.
		String hint = LocalizedStringRepository.get("description.enter_encoded_string_like_crx1");
		startBytesField.setToolTipText(hint);
		endBytesField.setToolTipText(hint);
		panel = builder.getPanel();
	}

	@Override
	public boolean hasChanged() {
		return true;
	}
	
	@Override
	public void storeChanges(StreamStepConfig configuration) throws ConfigurationException {
		DecorateStreamFilterConfig config = (DecorateStreamFilterConfig) configuration;
		config.setName(nameField.getText());
		config.setDescription(descrField.getText());
		// Name and description are already stored when an invalid start string throws, and the end
		// field is then left untouched.
		config.setEncodedMessageStart(checkEncodedString(startBytesField.getText()));
		config.setEncodedMessageEnd(checkEncodedString(endBytesField.getText()));
	}

	/**
	 * Round-trips through bytes to normalize the text, for example "\x0d" becomes byte 13 and then
	 * "\r", and "\x1b" stays "\x1b". An empty field parses to zero bytes, and encodeBytes returns
	 * null for that, so the config stores null and the filter writes nothing.
	 */
	public static String checkEncodedString(String repr) throws ConfigurationException {
		byte[] bytes = DecorateStreamFilterConfig.parseBytes(repr);
		if (bytes == null) {
			throw new ConfigurationException("invalid encoded string " + repr);
		}
		return DecorateStreamFilterConfig.encodeBytes(bytes);
	}
}
