/*
 * Edits the settings of a spreadsheet deserializer in a Swing form that presents the values of an
 * XLSDeSerializerConfig as check boxes and integer fields. initialize loads the current values,
 * layoutComponents adds each control with a localized label, and storeChanges writes the controls
 * back into the same config object. The optional result-type combo box exists only if
 * showMessageType(true) runs before initialize. initialize and layoutComponents both check that
 * box, so the call order decides whether the message type is shown and stored.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;
import emds.util.LocalizedStringRepository;
import emds.util.swing.ScenarioElementComboBox;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;

public class XLSDeSerializerEditor extends CSVSerializationEditor implements MessageTypeSerializerEditor
{
	/**
	 * Only message types whose "isCSVType" property is exactly the string "true" are offered. A
	 * missing property is rejected, because equals is called on the literal.
	 */
	private static final ScenarioFilter<MessageType> CSV_TYPE_FILTER = new ScenarioFilter<MessageType>() 
	{
		public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<MessageType> messageType)
		{
			return "true".equals(messageType.getProperty("isCSVType"));
		}
	};
	
	private XLSDeSerializerConfig serializerConfig;
	private JCheckBox ignoreEmptyLineBox;
	private JCheckBox ignoreEmptyCellsBox;
	private JCheckBox isTypedBox;
	private JFormattedTextField sheetField;
	private JFormattedTextField skipLinesField;
	private ScenarioElementComboBox<MessageType> msgTypeBox;
		
	/**
	 * Call this before initialize. Passing false drops any earlier box, so the message type is
	 * neither loaded, laid out nor stored.
	 */
	public void showMessageType(boolean showMsgTypeBox)
	{
		if(showMsgTypeBox)
		{
			msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
		}
		else
		{
			msgTypeBox = null;
		}
	}
	
	public void initialize(ProcessScenarioReader scenario,
			MessageSerializationConfig serializationConfig)
	{
		// The config must be an XLSDeSerializerConfig, otherwise the cast throws
		// ClassCastException. It is kept so that storeChanges writes to the same instance.
		serializerConfig = (XLSDeSerializerConfig) serializationConfig;
				
		ignoreEmptyLineBox = new JCheckBox();
		ignoreEmptyLineBox.setSelected(serializerConfig.isIgnoreEmptyLines());
		
		ignoreEmptyCellsBox = new JCheckBox();
		ignoreEmptyCellsBox.setSelected(serializerConfig.isIgnoreEmptyCells());
		
		isTypedBox = new JCheckBox();
		isTypedBox.setSelected(serializerConfig.isTyped());
		isTypedBox.setToolTipText(LocalizedStringRepository.get("description.consider_type_of_cell"));
				
		// The integer format rejects fractional input, so the sheet field only holds whole
		// numbers. The skip field gets its own format instance.
		java.text.NumberFormat sheetFormat = java.text.NumberFormat.getIntegerInstance();
        sheetField = new JFormattedTextField(sheetFormat);
        sheetField.setValue(serializerConfig.getSheet());
        
        java.text.NumberFormat skipFormat = java.text.NumberFormat.getIntegerInstance();
        skipLinesField = new JFormattedTextField(skipFormat);
        skipLinesField.setValue(serializerConfig.getSkip());
        
		// The box exists only when showMessageType(true) was called earlier.
		if(msgTypeBox != null)
		{
			msgTypeBox.setFilter(CSV_TYPE_FILTER);
			msgTypeBox.initialize(scenario, LocalizedStringRepository.get("description.ltgeneric_typegt"));
			Reference<MessageType> msgTypeRef = serializerConfig.getMsgTypeRef();
			// Preselects the entry the config already references.
			msgTypeBox.selectByReference(msgTypeRef);	
		}
	}
	
	/**
	 * Rows appear in the order of these calls, so sheet and skip come first and the result type
	 * comes last.
	 */
	@Override
	protected void layoutComponents()
	{
		appendComponent(LocalizedStringRepository.get("description.sheet"), sheetField);
		appendComponent(LocalizedStringRepository.get("description.skip_lines"), skipLinesField);
		
		appendComponent(LocalizedStringRepository.get("description.ignore_empty_cells"), ignoreEmptyCellsBox);
		appendComponent(LocalizedStringRepository.get("description.ignore_empty_lines"), ignoreEmptyLineBox);
		appendComponent(LocalizedStringRepository.get("description.excel_deserializer_is_typed"), isTypedBox);
		
		if(msgTypeBox != null)
		{		
			appendComponent(LocalizedStringRepository.get("description.result_type"), msgTypeBox);
		}
	}
	
	public void storeChanges() throws EpiBaseException
	{
		// The fields hold Number values from the integer format. intValue narrows them to int
		// before they are stored.
		Number skipLines = (Number)skipLinesField.getValue();
		Number sheet = (Number)sheetField.getValue();

		serializerConfig.setSkip(skipLines.intValue());
		serializerConfig.setSheet(sheet.intValue());
				
		serializerConfig.setIgnoreEmptyLines(ignoreEmptyLineBox.isSelected());
		serializerConfig.setIgnoreEmptyCells(ignoreEmptyCellsBox.isSelected());
		serializerConfig.setTyped(isTypedBox.isSelected());
		
		// Without the box, the config's existing message type reference is left unchanged.
		if(msgTypeBox != null)
		{
			serializerConfig.setMsgTypeRef(msgTypeBox.getSelectedReference());
		}
	}
}
