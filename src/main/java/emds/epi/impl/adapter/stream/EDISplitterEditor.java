/*
 * Builds a small Swing form for editing an EDISplitterConfig's segment separator and skip-UNB
 * flag, then writes the edited values back into that same config object. initialize must be called
 * first: it keeps the configuration, creates both fields prefilled from it and lays them out into
 * the panel that getComponent returns. storeChanges copies the field contents back, and hasChanged
 * always reports true, so callers store on every pass.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.util.LocalizedStringRepository;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class EDISplitterEditor implements StreamSplitterDisplay
{
	public EDISplitterConfig config;
	private JPanel panel;
	private JTextField separatorField;
	private JCheckBox skipUNBBox;
	
	/**
	 * <code>initialize</code>: Init-Parameter werden übergeben.
	 * @param scenario
	 * @param configuration
	 */
	public void initialize(ProcessScenario scenario, StreamSplitterConfig configuration)
	{
		// The cast throws ClassCastException if any other StreamSplitterConfig subtype is passed
		// in.
		this.config = (EDISplitterConfig)configuration;
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow","");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setDefaultDialogBorder();
		separatorField = new JTextField(4);
		// The raw string is shown, not the resolved byte: EDISplitterConfig resolves escapes only
		// in getSegmentSeparator, so a newline is entered as the two characters backslash and n.
		separatorField.setText(config.getSegmentSepStr());
		JLabel separatorLabel = new JLabel(LocalizedStringRepository.get("description.segment_separator"));
		skipUNBBox = new JCheckBox();
		skipUNBBox.setSelected(config.isSkipUNBSegment());
		JLabel skipUNBLabel = new JLabel(LocalizedStringRepository.get("description.skip_unb_segment"));
		builder.append(separatorLabel, separatorField);
		builder.append(skipUNBLabel, skipUNBBox);
		// The panel exists only after initialize, so getComponent returns null before that.
		panel = builder.getPanel();
	}

	/**
	 * <code>getComponent</code>: Component für den Benutzereditor
	 * @return Component
	 */
	public Component getComponent()
	{
		return panel;
	}

	/**
	 * <code>hasChanged</code>
	 * @return Returns true if the configuration may have changed.
	 */
	public boolean hasChanged()
	{
		return true;
	}

	/**
	 * <code>storeChanges</code>: Übernimmt die Eingaben in die Konfiguration.
	 * @throws EpiBaseException if the configuration cannot be safed
	 */
	public void storeChanges() throws EpiBaseException
	{
		String separator = separatorField.getText();
		// Stored without validation. An empty string makes getSegmentSeparator fall back to the
		// default separator, and only the first character or escape pair counts, e.g. "\r\n"
		// resolves to '\r'.
		config.setSegmentSepStr(separator);
		config.setSkipUNBSegment(skipUNBBox.isSelected());
	}

}
