/*
 * Swing editor for an HCM serializer configuration: it shows a truncate flag, a three-way line-end
 * choice and, optionally, a message-type combo box. Call showMessageType before initialize,
 * because initialize fills the combo box only if it already exists. Call initialize before
 * getComponent, hasChanged or storeChanges, since those read the widgets and the config it sets
 * up. initialize copies the config into the widgets, hasChanged compares the widgets with the
 * config, and storeChanges writes the widget values back.
 */
package emds.epi.impl.adapter.hcm;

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
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class HCMSerializerEditor implements MessageTypeSerializerEditor {

    /**
     * Set by initialize; hasChanged compares against it and storeChanges writes into it.
     */
    private HCMSerializerConfig config;
    private JPanel panel;
    private JCheckBox truncateFixedValuesBox;
    private JRadioButton unixButton;
    private JRadioButton windowsButton;
    private JRadioButton macOsButton;

    /**
     * Null unless showMessageType(true) was called; every use checks for null, so the editor also
     * works without it.
     */
    private ScenarioElementComboBox<MessageType> msgTypeBox;

    @Override
    public void initialize(final ProcessScenarioReader scenario, final MessageSerializationConfig serializerConfig) {
        // The cast throws ClassCastException for any other config type.
        this.config = (HCMSerializerConfig) serializerConfig;
        truncateFixedValuesBox = new JCheckBox();
        truncateFixedValuesBox.setSelected(config.isTruncateValues());

        windowsButton = new JRadioButton("Windows");
        windowsButton.setActionCommand("Windows");

        unixButton = new JRadioButton("Unix");
        unixButton.setActionCommand("Unix");

        macOsButton = new JRadioButton("MacOS");
        macOsButton.setActionCommand("MacOS");

        //Group the radio buttons.
        final ButtonGroup group = new ButtonGroup();
        // Inside one group, selecting a button clears the others, so getLineEnd sees at most one
        // selected button.
        group.add(windowsButton);
        group.add(unixButton);
        group.add(macOsButton);

        final String lineEnd = config.getLineDelimiter();
        // Only "\n" and "\r" map to their own buttons, while "\r\n" and any other value select
        // Windows. An unrecognized delimiter therefore reads back as "\r\n" from getLineEnd, and
        // hasChanged reports a change at once. getLineDelimiter must not return null here, or
        // equals throws.
        if (lineEnd.equals("\n")) {
            unixButton.setSelected(true);
        } else if (lineEnd.equals("\r")) {
            macOsButton.setSelected(true);
        } else {
            windowsButton.setSelected(true);
        }

        // The box is filled only if showMessageType(true) ran earlier; a box created after this
        // call stays unfilled.
        if (msgTypeBox != null) {
            msgTypeBox.initialize(scenario);
            final Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
            msgTypeBox.selectByReference(msgTypeRef);
        }
    }

    @Override
    public void showMessageType(final boolean showMsgTypeBox) {
        if (showMsgTypeBox) {
            msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
        } else {
            msgTypeBox = null;
        }
    }

    @Override
    public Component getComponent() {
        // The panel is built once and cached, so calling showMessageType after the first call does
        // not change it.
        if (panel == null) {
            // Three columns: right-aligned labels, a 4dlu gap and a growing field column; the
            // empty row spec lets rows be appended as needed.
            final FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", ""); // NOI18N
            final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
            builder.setDefaultDialogBorder();

            if (msgTypeBox != null) {
                builder.append(LocalizedStringRepository.get("description.message_type"), msgTypeBox);
            }
            builder.append(LocalizedStringRepository.get("description.truncate_too_long_values"),
                    truncateFixedValuesBox);

            builder.append(LocalizedStringRepository.get("description.line_end"), windowsButton);
            // Empty labels place the Unix and MacOS buttons under the Windows button in the field
            // column.
            builder.append("", unixButton);
            builder.append("", macOsButton);
            panel = builder.getPanel();
        }
        return panel;
    }

    /**
     * Reverse of the mapping in initialize: Unix gives "\n", MacOS gives "\r", and anything else,
     * including no selection, gives "\r\n".
     */
    private String getLineEnd() {
        if (unixButton.isSelected()) {
            return "\n";
        } else if (macOsButton.isSelected()) {
            return "\r";
        }
        return "\r\n";
    }

    @Override
    public boolean hasChanged() {
        if (truncateFixedValuesBox.isSelected() != config.isTruncateValues()) {
            return true;
        }
        if (!getLineEnd().equals(config.getLineDelimiter())) {
            return true;
        }
        if (msgTypeBox != null) {
            final Reference<MessageType> newMsgTypeRef = msgTypeBox.getSelectedReference();
            final Reference<MessageType> oldMsgTypeRef = config.getMsgTypeRef();
            // An empty selection counts as a change only if a type was stored.
            if (!Objects.equals(newMsgTypeRef, oldMsgTypeRef)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void storeChanges() throws EpiBaseException {
        // The truncate flag and the line delimiter are always written; the message type is written
        // only when its box is shown.
        config.setTruncateValues(truncateFixedValuesBox.isSelected());
        config.setLineDelimiter(getLineEnd());
        if (msgTypeBox != null) {
            final Reference<MessageType> msgTypeRef = msgTypeBox.getSelectedReference();
            config.setMsgTypeRef(msgTypeRef);
        }
    }

}
