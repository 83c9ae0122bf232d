/*
 * Swing editor for an ExcelSerializerConfig that shows the sheet name, the xls/xlsx format and the
 * head-line flag. The constructor prepares one form builder, initialize creates the widgets
 * prefilled from the config, and getComponent lays them into the builder on its first call only.
 * The calls must come in that order, because laying out before initialize would append null
 * components. storeChanges writes the values back and rejects a head line when no message type is
 * referenced.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dieser Klasse ist der Editor für die {@link emds.epi.impl.adapter.stream.ExcelSerializerConfig ExcelSerializerConfig}.
 * Mit seiner Hilfe kann der Anwender die Parameter anpassen.
 * Die Klasse dient zur Angabe des Tabellenblattnamens, des Formats ("xls" oder "xlsx" als ExcelSerializer.ExcelFormat) sowie der Kopfzeile
 *
 */
public class ExcelSerializerEditor implements SerializationEditor
{
	private ExcelSerializerConfig serializerConfig;
	private JTextField sheetNameField;
	/**
	 * Holds the ExcelFormat enum constants themselves, so storeChanges can cast the selected item
	 * back.
	 */
	private JComboBox formatBox;
	private DefaultFormBuilder builder;
	private JPanel panel;
	private JCheckBox writeHeadLineBox;
	
	public ExcelSerializerEditor()
	{
        FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow","");
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
	}
	
	public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializationConfig)
	{
		this.serializerConfig = (ExcelSerializerConfig)serializationConfig;
		sheetNameField = new JTextField();
		formatBox = new JComboBox();
		// Both constants are added in display order, xls first.
		formatBox.addItem(ExcelSerializer.ExcelFormat.XLS);
		formatBox.addItem(ExcelSerializer.ExcelFormat.XLSX);
		writeHeadLineBox = new JCheckBox();
		sheetNameField.setText(serializerConfig.getSheetName());
		// Selects the stored enum value. Because the items are those same constants, the match is
		// by equality.
		formatBox.setSelectedItem(serializerConfig.getFormat());
		writeHeadLineBox.setSelected(serializerConfig.isWriteHeadLine());
	}

	public Component getComponent()
	{
		// Layout happens once, and later calls return the same panel holding the widgets present
		// at that first call.
		if(panel == null)
		{
			layoutComponents();
			panel = builder.getPanel();
		}
        return panel;
	}
    /**
     * Rows appear in the order they are appended: sheet name, format, head line.
     */
    protected void layoutComponents()
    {
        appendComponent(LocalizedStringRepository.get("description.sheet_name"), sheetNameField);
        appendComponent(LocalizedStringRepository.get("description.excel_version"), formatBox);
        appendComponent(LocalizedStringRepository.get("description.excel_headline"), writeHeadLineBox);
    }

	/**
	 * Fügt eine Komponente mit Beschriftung zum Formular hinzu
	 * @param title
	 * @param component
	 */
	public void appendComponent(String title, Component component)
	{
		// Adds a label and the component as one row of the form.
		builder.append(title, component);
	}
	
	public boolean hasChanged()
	{
		return true;
	}

	public void storeChanges() throws EpiBaseException
	{
		// Format and sheet name are written before the head-line check. If the check throws, those
		// two are already stored, but the head-line flag keeps its previous value.
		serializerConfig.setFormat((ExcelSerializer.ExcelFormat)formatBox.getSelectedItem());
		serializerConfig.setSheetName(sheetNameField.getText());
		// A head line needs column names from a message type, which ExcelSerializer only has when
		// a type reference is set.
		if(serializerConfig.getMsgTypeRef() == null && writeHeadLineBox.isSelected())
			throw new ConfigurationException(LocalizedStringRepository.get("description.excel_headline_is_not_possible_without_messagetype"));
		serializerConfig.setWriteHeadLine(writeHeadLineBox.isSelected());
	}

}
