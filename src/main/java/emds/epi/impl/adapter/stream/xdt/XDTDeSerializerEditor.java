/*
 * Swing form for editing an XDT reader config: a charset combo box, two check boxes for the
 * sequence and version checks, and an optional message type picker. showMessageType(true) must be
 * called before initialize for the picker to be created and filled. initialize copies the config's
 * values into the widgets and creates the form builder. getComponent lays out the rows on its
 * first call. storeChanges writes the widget values back into the same config object.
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

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.jdesktop.swingx.combobox.EnumComboBoxModel;

public class XDTDeSerializerEditor implements MessageTypeSerializerEditor
{
    private XDTDeSerializerConfig serializerConfig;
    
    private DefaultFormBuilder builder;
    private JPanel panel;
    
    /**
     * Offers every XDTCharset constant; storeChanges casts the selected item back to XDTCharset.
     */
    private JComboBox charset = new JComboBox(new EnumComboBoxModel(XDTCharset.class));
    private JCheckBox checkSequence = new JCheckBox(LocalizedStringRepository.get("xdt.check_sequence_of_incoming_xdt_fields"));
    private JCheckBox checkVersion = new JCheckBox(LocalizedStringRepository.get("xdt.check_file_version_of_incoming_xdt_message"));

    /**
     * Null unless showMessageType(true) was called; each use below checks for null first.
     */
    protected ScenarioElementComboBox<MessageType> msgTypeBox;
    
    
    @Override
    public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig serializationConfig)
    {
        checkVersion.setToolTipText(LocalizedStringRepository.get("description.compares_version"));
        
        serializerConfig = (XDTDeSerializerConfig)serializationConfig;
        charset.setSelectedItem(serializerConfig.getCharset());
        checkSequence.setSelected(serializerConfig.isCheckSequence());
        checkVersion.setSelected(serializerConfig.isCheckVersion());

        Reference<MessageType> msgTypeRef = serializerConfig.getMsgTypeRef();

        initializeTypeBox(scenario, msgTypeRef);

        // label column, gap, and a growing column for the input components
        FormLayout layout = new FormLayout(
                "right:pref, 4dlu, fill:pref:grow",
                "");
        
        // The builder only exists after initialize, so getComponent and the append methods need
        // initialize to have run.
        builder = new DefaultFormBuilder(layout);
        builder.setDefaultDialogBorder();
    }
    
    
    protected void layoutComponents()
    {
        // The type row, when present, comes first in the form.
        if (msgTypeBox != null)
        {
            appendComponent(LocalizedStringRepository.get("description.result_type"), msgTypeBox);
        }
        
        appendComponent("Encoding", charset);
        appendComponent(checkSequence);
        appendComponent(checkVersion);
    }
    
    
    @Override
    public void storeChanges() throws EpiBaseException
    {
        // Without a picker, the config keeps whatever message type reference it already had.
        if (msgTypeBox != null)
        {
            Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
            serializerConfig.setMsgTypeRef(msgTypeRef);
        }
        
        serializerConfig.setCharset((XDTCharset)charset.getSelectedItem());
        serializerConfig.setCheckSequence(checkSequence.isSelected());
        serializerConfig.setCheckVersion(checkVersion.isSelected());
    }
    
    
    public final void appendSeparator(String title)
    {
        builder.appendSeparator(title);
    }


    public void appendComponent(String title, Component component)
    {
        builder.append(title, component);
    }
    
    
    /**
     * Spans all three layout columns (label, gap and input), so a check box fills the whole row.
     */
    public void appendComponent(Component component)
    {
        builder.append(component, 3);
    }


    @Override
    public void showMessageType(boolean showMsgTypeBox)
    {
        if (showMsgTypeBox)
        {
            // Each call creates a new, empty box, so it has to come before initialize for
            // initializeTypeBox to fill it.
            msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        }
        else
        {
            msgTypeBox = null;
        }
    }
    
    
    protected void initializeTypeBox(ProcessScenarioReader scenario, Reference<MessageType> msgTypeRef)
    {
        if (msgTypeBox != null)
        {
            msgTypeBox.setFilter(new XdtFilter());
            msgTypeBox.initialize(scenario, LocalizedStringRepository.get("description.ltgeneric_typegt"));
            // Preselects the config's saved type, so the editor opens on the stored value.
            msgTypeBox.selectByReference(msgTypeRef);
        }
    }


    @Override
    public boolean hasChanged()
    {
        // Returns true unconditionally, so callers treat every edit session as changed.
        return true;
    }

    
    @Override
    public Component getComponent()
    {
        // Lays out the rows only on the first request and then caches the panel, so later calls do
        // not append the rows a second time.
        if (panel == null)
        {
            layoutComponents();
            panel = builder.getPanel();
        }

        return panel;
    }
}
