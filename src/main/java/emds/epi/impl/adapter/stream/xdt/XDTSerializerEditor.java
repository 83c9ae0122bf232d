/*
 * Edits the settings for serializing XDT messages in a Swing form. The typical order is
 * showMessageType, then initialize, then getComponent and storeChanges. initialize casts the given
 * config to XDTSerializerConfig, preselects its charset and, if a type box exists, its message
 * type, then creates the form builder. getComponent lays out the fields once and caches the panel.
 * storeChanges copies the current selections back into the same config object.
 */
package emds.epi.impl.adapter.stream.xdt;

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

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.combobox.EnumComboBoxModel;

public class XDTSerializerEditor
    implements MessageTypeSerializerEditor {

    private XDTSerializerConfig config;
    private DefaultFormBuilder builder;
    private JPanel panel;

    /**
     * Lists every XDTCharset constant, so storeChanges can cast the selected item straight back to
     * XDTCharset.
     */
    private JComboBox charset = new JComboBox(new EnumComboBoxModel(XDTCharset.class));
    /**
     * Stays null unless showMessageType(true) was called, and every method that uses it checks for
     * null first.
     */
    protected ScenarioElementComboBox<MessageType> msgTypeBox;

    @Override
    public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializationConfig) {
        // A config of any other class makes this cast throw ClassCastException.
        config = (XDTSerializerConfig)serializationConfig;
        charset.setSelectedItem(config.getCharset());

        Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
        initializeTypeBox(scenario, msgTypeRef);

        // Three columns: a right-aligned label, a 4dlu gap, and a field that grows; rows are added
        // as components are appended.
        FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
    }

    protected void layoutComponents() {
        if (msgTypeBox != null) {
            appendComponent(LocalizedStringRepository.get("description.result_type"), msgTypeBox);
        }
        appendComponent(LocalizedStringRepository.get("xdt.character_set"), charset);
    }

    @Override
    public void storeChanges() throws EpiBaseException {
        if (msgTypeBox != null) {
            Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
            config.setMsgTypeRef(msgTypeRef);
        }
        config.setCharset((XDTCharset)charset.getSelectedItem());
    }

    public final void appendSeparator(String title) {
        builder.appendSeparator(title);
    }

    public void appendComponent(String title, Component component) {
        builder.append(title, component);
    }

    public void appendComponent(Component component) {
        // Spanning 3 columns lets a component without a label fill the label, gap and field
        // columns.
        builder.append(component, 3);
    }

    /**
     * Must run before initialize, because initializeTypeBox only sets the filter and selection on
     * a box that already exists.
     */
    public void showMessageType(boolean showMsgTypeBox) {
        if (showMsgTypeBox) {
            msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        } else {
            msgTypeBox = null;
        }
    }


    protected void initializeTypeBox(ProcessScenarioReader scenario, Reference<MessageType> msgTypeRef) {
        if (msgTypeBox != null) {
            // XdtFilter limits the choices to message types whose default format is XDT.
            msgTypeBox.setFilter(new XdtFilter());
            msgTypeBox.initialize(scenario, LocalizedStringRepository.get("description.ltgeneric_typegt"));
            msgTypeBox.selectByReference(msgTypeRef);
        }
    }

    @Override
    public boolean hasChanged() {
        // Always true, so callers that check this will always call storeChanges.
        return true;
    }

    @Override
    public Component getComponent() {
        // Layout runs only on the first call, which needs the builder that initialize creates.
        if (panel == null) {
            layoutComponents();
            panel = builder.getPanel();
        }
        return panel;
    }

}
