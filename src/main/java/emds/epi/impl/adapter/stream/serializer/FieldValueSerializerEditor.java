/*
 * Builds the settings form for the fixed-width serializer and writes the user's choices back into
 * its config. Calls follow a fixed order. showMessageType decides whether a message type selector
 * exists, and initialize creates the components and loads the config values into them.
 * getComponent lays them out once into a three-column form, and storeChanges copies the selections
 * back. The line end is chosen with three grouped radio buttons, and Windows is shown whenever the
 * stored value is neither a line feed nor a carriage return.
 */
package emds.epi.impl.adapter.stream.serializer;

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

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class FieldValueSerializerEditor implements MessageTypeSerializerEditor {
    private DefaultFormBuilder builder;
    
    private JPanel panel;
    
    private FieldValueSerializerConfig config;
    
    private JEncodingBox encodingBox;
    
    private JRadioButton unixButton;
    
    private JRadioButton windowsButton;
    
    private JRadioButton macOsButton;

    /**
     * Null when the message type is not to be shown; every use checks for that.
     */
    private ScenarioElementComboBox<MessageType> msgTypeBox;

    public FieldValueSerializerEditor() {
        // The columns are a right-aligned label, a 4 dialog unit gap and a field that takes the
        // remaining width.
        FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
        
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
    }
    
    /**
     * Must come before initialize, which fills the selector only if it exists at that point.
     */
    public void showMessageType(boolean showMsgTypeBox) {
        if (showMsgTypeBox) {
            this.msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        } else {
            this.msgTypeBox = null;
        }
    }

    public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializerConfig) { 
        this.config = (FieldValueSerializerConfig) serializerConfig;

        encodingBox = new JEncodingBox();
        encodingBox.setSelectedItem(config.getEncoding());

        if (msgTypeBox != null) {
            this.msgTypeBox.initialize(scenario);
            Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
            this.msgTypeBox.selectByReference(msgTypeRef);
        }

        windowsButton = new JRadioButton(LocalizedStringRepository.get("container.windows"));
        windowsButton.setActionCommand("Windows");
        unixButton = new JRadioButton(LocalizedStringRepository.get("container.unix"));
        unixButton.setActionCommand("Unix");
        macOsButton = new JRadioButton(LocalizedStringRepository.get("container.macos"));
        macOsButton.setActionCommand("MacOS");

        // Grouping makes the buttons exclusive, so exactly one line end ends up selected by the
        // checks below.
        ButtonGroup group = new ButtonGroup();
        group.add(windowsButton);
        group.add(unixButton);
        group.add(macOsButton);
        String lineEnd = config.getLineEnd();
        // A null value, CR LF or any other unknown value is shown as Windows.
        if (lineEnd == null) {
        	windowsButton.setSelected(true);
        } else if (lineEnd.equals("\n")) {
        	unixButton.setSelected(true);
        } else if (lineEnd.equals("\r")) {
        	macOsButton.setSelected(true);
        } else {
        	windowsButton.setSelected(true);
        }
    }

    protected void layoutComponents() {
        appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
        if (msgTypeBox != null) {
            appendComponent(LocalizedStringRepository.get("description.message_type"), msgTypeBox);
        }
        appendComponent(LocalizedStringRepository.get("description.line_end"), windowsButton);
        // An empty label places the other two buttons under the line end label.
        appendComponent("", unixButton);
        appendComponent("", macOsButton);
    }

    public final void appendSeparator(String title) {
        builder.appendSeparator(title);
    }

    public void appendComponent(String title, Component component) {
        builder.append(title, component);
    }
    
    public void appendComponent(Component component) {
        // Spans all three form columns: label, gap and field.
        builder.append(component, 3);
    }
    
    public Component getComponent() {
        // Layout runs only on the first call, and later calls return the same panel, so initialize
        // must have created the components before then.
        if (panel == null) {
            layoutComponents();
            this.panel = builder.getPanel();
        }
        return panel;
    }

    /**
     * Reports a change even when nothing was edited.
     */
    public boolean hasChanged() {
        return true;
    }

    public void storeChanges() throws EpiBaseException {
        // CR LF is the fallback when neither of the other buttons is selected, which mirrors how
        // initialize maps values to buttons: line feed for Unix and carriage return for MacOS.
        String lineEnd = "\r\n";
        if (unixButton.isSelected()) {
    		lineEnd = "\n";
    	} else if (macOsButton.isSelected()) {
    		lineEnd = "\r";
    	}
        String encoding = (String) encodingBox.getSelectedItem();
        config.setLineEnd(lineEnd);
        config.setEncoding(encoding);
        
        // Without the selector, the config keeps its existing message type reference.
        if (msgTypeBox != null) {
            Reference<MessageType> msgTypeRef = this.msgTypeBox.getSelectedReference();
            config.setMsgTypeRef(msgTypeRef);
        }
    }

}
