/*
 * Edits the settings of an XML serializer in a form: encoding, doctype declaration, processing
 * instruction, newline insertion, entity escaping and use of a default namespace. initialize
 * builds the form from an XMLSerializerConfig, or from a fresh config typed "out.xml" when it
 * receives a different kind of config. storeChanges writes every control back into that config.
 * The editor also listens to its own dynamic-doctype box, so the doctype text field is disabled
 * whenever the doctype is taken from the message properties.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class XMLSerializerEditor implements SerializationEditor, ActionListener
{
	private	DefaultFormBuilder builder;
	private JPanel panel;
	private JEncodingBox encodingBox;
	private JTextField piBox;
	
	private JTextField doctypeField;
	private JCheckBox dynamicDoctypeBox;
	
	private JCheckBox indentBox;
	private JCheckBox writeEntityRefsBox;
	private JCheckBox useDefaultNsBox;
	private XMLSerializerConfig serializerConfig;
	
	/**
	 * Needs initialize to have created the builder. The panel is taken from it once and then
	 * cached.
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
	 * Always reports a change, so storeChanges decides what is written.
	 */
	public boolean hasChanged()
	{
		return true;
	}
	
	public void initialize(ProcessScenarioReader scenario,
			MessageSerializationConfig serializationConfig)
	{
		// Any other config type is not cast. A new default config is used instead, so the editor
		// never throws ClassCastException here.
		if(serializationConfig instanceof XMLSerializerConfig)
		{
			this.serializerConfig = (XMLSerializerConfig) serializationConfig;
		}
		else
		{
			// initialize with XML defaults
			this.serializerConfig = new XMLSerializerConfig();
			serializerConfig.setSerializerTypeName("out.xml");
		}
		
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow","");
        
        builder = new DefaultFormBuilder(layout);
        
        builder.setDefaultDialogBorder();
        
        encodingBox = new JEncodingBox();
        encodingBox.setSelectedItem(serializerConfig.getEncoding());
        
        doctypeField = new JTextField(20);
		doctypeField.setToolTipText("Syntax: <!DOCTYPE ...>");
        String dtDecl = serializerConfig.getDtDeclaration();
		// A null declaration leaves the field empty instead of setting null text.
		if(dtDecl != null)
		{
			doctypeField.setText(dtDecl);
		}
		// Starts in the same enabled state that actionPerformed later keeps in step with the check
		// box.
		doctypeField.setEnabled(!serializerConfig.isUseDoctypeFromMsgProps());
		
		dynamicDoctypeBox = new JCheckBox();
		dynamicDoctypeBox.setSelected(serializerConfig.isUseDoctypeFromMsgProps());
		// The editor itself reacts to clicks on this box, in actionPerformed.
		dynamicDoctypeBox.addActionListener(this);

		piBox = new JTextField(20);
		piBox.setToolTipText("Syntax: <target> <content>");
        String pi = serializerConfig.getProcessingInstruction();
		if(pi != null)
		{
			piBox.setText(pi);
		}
		indentBox = new JCheckBox();
        indentBox.setSelected(serializerConfig.isInsertNewlines());
		
		// Rows appear in append order. The doctype field and its dynamic check box sit on adjacent
		// rows.
		builder.append(LocalizedStringRepository.get("description.default_encoding"), encodingBox);
		JLabel dtLabel = new JLabel(LocalizedStringRepository.get("description.document_type_declaration"));
		dtLabel.setToolTipText(LocalizedStringRepository.get("tooltip.for_xml_header"));
		builder.append(dtLabel,	doctypeField);
		builder.append(LocalizedStringRepository.get("container.use_doctype_from_message_properties"),	dynamicDoctypeBox);
		JLabel piLabel = new JLabel(LocalizedStringRepository.get("description.processing_instruction"));
		piLabel.setToolTipText(LocalizedStringRepository.get("tooltip.for_xml_header_eg_xml_stylesheet"));
        builder.append(piLabel, piBox);
		builder.append(LocalizedStringRepository.get("description.insert_newlines"), indentBox);
		
		writeEntityRefsBox = new JCheckBox();
		writeEntityRefsBox.setSelected(serializerConfig.isWriteEntityEscapes());
		builder.append(LocalizedStringRepository.get("xml.encode_non_ascii_as_entity_ref"), writeEntityRefsBox);
		
		useDefaultNsBox = new JCheckBox();
		useDefaultNsBox.setSelected(serializerConfig.isUseDefaultNamespace());
		builder.append(LocalizedStringRepository.get("xml.enforce_using_default_namespace"), useDefaultNsBox);
    }
	
	/**
	 * Stores the doctype text even while the field is disabled. An empty field stores "" rather
	 * than null, because getText returns an empty string.
	 */
	public void storeChanges() throws EpiBaseException
	{
		String encoding = (String)encodingBox.getSelectedItem();
		serializerConfig.setEncoding(encoding);
		serializerConfig.setUseDoctypeFromMsgProps(dynamicDoctypeBox.isSelected());
		serializerConfig.setDtDeclaration(doctypeField.getText());
		serializerConfig.setProcessingInstruction(piBox.getText());
		serializerConfig.setInsertNewlines(indentBox.isSelected());
		serializerConfig.setWriteEntityEscapes(writeEntityRefsBox.isSelected());
		serializerConfig.setUseDefaultNamespace(useDefaultNsBox.isSelected());
	}
	
	public void actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		// Ignores events from any other source. Selecting the box disables the field, for example,
		// and clearing it enables the field again.
		if(source == dynamicDoctypeBox)
		{
			doctypeField.setEnabled(!dynamicDoctypeBox.isSelected());
		}
	}
}
