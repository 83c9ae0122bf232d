/*
 * Shows the two flags of an XMLDeSerializerConfig as check boxes in a two-column form with labels
 * on the right. initialize builds the form and loads the flags. getComponent returns the built
 * panel, and storeChanges copies the box states back into the same config object.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class XMLDeSerializerEditor implements SerializationEditor
{
	private	DefaultFormBuilder builder;
	private JPanel panel;
	private JCheckBox ignoreTrailingCheckBox;
	private JCheckBox ignoreDoctypeCheckBox;
	private XMLDeSerializerConfig serializerConfig;
	
	/**
	 * Needs initialize to have created the builder. The panel is taken from it once and then
	 * reused.
	 */
	public Component getComponent()
	{
		if(panel == null)
		{
			panel = builder.getPanel();
		}
		return panel;
	}
	
	/**
	 * Always reports a change, so callers cannot skip storeChanges based on it.
	 */
	public boolean hasChanged()
	{
		return true;
	}
	
	public void initialize(ProcessScenarioReader scenario,
			MessageSerializationConfig serializationConfig)
	{
		// The config must be an XMLDeSerializerConfig, otherwise the cast throws
		// ClassCastException.
		serializerConfig = (XMLDeSerializerConfig) serializationConfig;
		
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow","");
        
        builder = new DefaultFormBuilder(layout);
        
        builder.setDefaultDialogBorder();
        
        ignoreTrailingCheckBox = new JCheckBox();
        ignoreTrailingCheckBox.setSelected(serializerConfig.isIgnoreTrailingText());
        builder.append(LocalizedStringRepository.get("description.ignore_trailing_text"), ignoreTrailingCheckBox);
        
        ignoreDoctypeCheckBox = new JCheckBox();
        ignoreDoctypeCheckBox.setSelected(serializerConfig.isIgnoreDoctype());
        builder.append(LocalizedStringRepository.get("container.ignore_doctype"), ignoreDoctypeCheckBox);
    }
	
	public void storeChanges() throws EpiBaseException
	{
		serializerConfig.setIgnoreTrailingText(ignoreTrailingCheckBox.isSelected());
		serializerConfig.setIgnoreDoctype(ignoreDoctypeCheckBox.isSelected());
	}
}
