/*
 * Builds a Swing form for editing a JsonSerializerConfig: initialize copies the config into the
 * widgets, getComponent lays them out once, and storeChanges writes the widget states back into
 * the same config object. initialize must run before getComponent, because the layout reads the
 * config to decide whether the only-first row is shown. While the form is open, actionPerformed
 * keeps the widgets consistent: choosing a schema or message type locks the array and xsi options
 * to fixed values, and clearing both unlocks them.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.XMLSchema;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class JsonSerializerEditor implements SerializationEditor, ActionListener {
	private JsonSerializerConfig config;
	
	/**
	 * The builder collects rows in a three-column layout (right-aligned label, 4dlu gap, growing
	 * field) until getComponent takes its panel.
	 */
	private DefaultFormBuilder builder;
	private JPanel panel;
	
	private JEncodingBox encodingBox;
	private JCheckBox identBox;
	private JCheckBox containsArrayBox;
	private JCheckBox onlyFirstBox;
	private JCheckBox considerXsiTypeBox;
	private JCheckBox considerXsiNilBox;
	
	private ScenarioElementComboBox<XMLSchema> xmlSchemaBox;
	private ScenarioElementComboBox<MessageType> msgTypeBox;			

	public JsonSerializerEditor() {
		FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
		this.builder = new DefaultFormBuilder(layout);
		this.builder.setDefaultDialogBorder();		
		createComponents();
	}
	
	/**
	 * Only the two combo boxes and the array and only-first boxes get this editor as listener, so
	 * actionPerformed fires for just those four sources; the encoding, readable-output and xsi
	 * boxes raise no events here.
	 */
	public void createComponents() {
		this.encodingBox = new JEncodingBox();
		this.identBox = new JCheckBox();	
		this.onlyFirstBox = new JCheckBox();
		this.onlyFirstBox.addActionListener(this);
		this.containsArrayBox = new JCheckBox();
		this.containsArrayBox.setToolTipText("to write a set of records as JSON array");
		this.containsArrayBox.addActionListener(this);
		this.xmlSchemaBox =  new ScenarioElementComboBox<XMLSchema>(XMLSchema.class);
		this.xmlSchemaBox.addActionListener(this);
		this.msgTypeBox =  new ScenarioElementComboBox<MessageType>(MessageType.class);
		this.msgTypeBox.addActionListener(this);
		this.considerXsiTypeBox = new JCheckBox();
		this.considerXsiNilBox = new JCheckBox();		
	}
	
	protected void layoutComponents() {
		this.builder.append(LocalizedStringRepository.get("description.schema"), this.xmlSchemaBox);
		this.builder.append(LocalizedStringRepository.get("description.message_type"), this.msgTypeBox);
		this.builder.append(LocalizedStringRepository.get("description.encoding"), this.encodingBox);		
		this.builder.append(LocalizedStringRepository.get("description.readable_output"), this.identBox);
		this.builder.append(LocalizedStringRepository.get("description.consider_xsi_type"), this.considerXsiTypeBox);
		this.builder.append(LocalizedStringRepository.get("description.consider_xsi_nil"), this.considerXsiNilBox);
		this.builder.append(LocalizedStringRepository.get("description.message_contains_array"), this.containsArrayBox);
		// only first
		boolean onlyFirst = !this.config.isWriteAll();
		if (onlyFirst) {
			this.builder.append("only first element", this.onlyFirstBox);
		}
	}
	
	public Component getComponent() {
		// Lazy and one-time: later calls return the same panel, so rows are never appended twice.
		if (this.panel == null) {
			layoutComponents();
			this.panel = this.builder.getPanel();
		}
		return this.panel;
	}

	@Override
	public boolean hasChanged() {
		return true;
	}	
	
	public void initialize(ProcessScenarioReader scenarioReader, MessageSerializationConfig config) {
		this.config = (JsonSerializerConfig) config;
		// initialize components
		this.encodingBox.setSelectedItem(this.config.getEncoding());
		this.identBox.setSelected(this.config.isIdent());
		// only first
		boolean onlyFirst = !this.config.isWriteAll();
		// When writeAll is true the only-first box keeps its constructed state, unselected and
		// enabled.
		if (onlyFirst) {
			this.onlyFirstBox.setSelected(onlyFirst);
			this.onlyFirstBox.setEnabled(onlyFirst);
		}
		this.containsArrayBox.setSelected(this.config.isWriteArray());		
		// initialize combo boxes
		final String emptyElement = LocalizedStringRepository.get("description.ltgeneric_typegt");		
		Reference<XMLSchema> schemaRef = this.config.getSchemaReference();
		Reference<MessageType> typeRef = this.config.getTypeRef();						
		this.xmlSchemaBox.initialize(scenarioReader, emptyElement);
		this.xmlSchemaBox.selectByReference(schemaRef);
		this.msgTypeBox.initialize(scenarioReader, emptyElement);
		this.msgTypeBox.selectByReference(typeRef);
		this.considerXsiTypeBox.setSelected(this.config.isConsiderXsi());
		this.considerXsiNilBox.setSelected(this.config.isConsiderXsiNil());
	}

	@Override
	public void storeChanges() throws EpiBaseException {
		this.config.setEncoding((String) this.encodingBox.getSelectedItem());
		this.config.setIdent(this.identBox.isSelected());
		this.config.setWriteArray(this.containsArrayBox.isSelected());
		// Inverted mapping: a ticked only-first box stores writeAll false, an unticked one stores
		// true.
		this.config.setWriteAll(!this.onlyFirstBox.isSelected());
		this.config.setSchemaReference(this.xmlSchemaBox.getSelectedReference());
		this.config.setTypeRef(this.msgTypeBox.getSelectedReference());
		this.config.setConsiderXsi(this.considerXsiTypeBox.isSelected());
		this.config.setConsiderXsiNil(this.considerXsiNilBox.isSelected());
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		// a GUI modification
		if (this.xmlSchemaBox != event.getSource() && this.msgTypeBox != event.getSource()) {
			// no combo box change => a compatible mode GUI action
			setCompatibleMode();	
		} else {
			// schema or message type changed: generic mode only without both
			ScenarioElementInfo<XMLSchema> xmlSchema = this.xmlSchemaBox.getSelectedElement();
			ScenarioElementInfo<MessageType> messageType = this.msgTypeBox.getSelectedElement();						
			// Generic mode holds only while neither a schema nor a message type is chosen, e.g. a
			// chosen schema with an empty message type gives false.
			setGeneric(xmlSchema == null && messageType == null);
		}
	}
	
	private void setCompatibleMode() {
		// Once unticked, the only-first box disables itself and stays disabled until initialize
		// runs again with writeAll false; while ticked it stays enabled.
		boolean onlyFirst = this.onlyFirstBox.isSelected();
		this.onlyFirstBox.setEnabled(onlyFirst);
	}
	
	private void setGeneric(boolean isGeneric) {
		// Leaving generic mode forces fixed values: array and xsi type off, xsi nil on, only-first
		// off and disabled. Afterwards the three option boxes are enabled exactly when the mode is
		// generic.
		if (!isGeneric) {
			// unselect generic mode checkboxes
			this.containsArrayBox.setSelected(false);
			this.considerXsiTypeBox.setSelected(false);
			this.considerXsiNilBox.setSelected(true);										
			this.onlyFirstBox.setSelected(false);
			this.onlyFirstBox.setEnabled(false);			
		}
		this.containsArrayBox.setEnabled(isGeneric);
		this.considerXsiTypeBox.setEnabled(isGeneric);
		this.considerXsiNilBox.setEnabled(isGeneric);
	}
}
