/*
 * Builds a Swing form for a BinaryDeSerializerConfig. The user either leaves the content type
 * automatic or picks a primary type, a subtype and, for text only, a charset. initialize fills the
 * widgets from the config's default content type. The item and action listeners keep a read-only
 * preview of the assembled type and the enabled state of the fields in step with edits.
 * storeChanges writes the choice back, clearing all three parts in automatic mode. For any other
 * config type nothing is built and getComponent returns null.
 */
package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI for changing binary serializer configuration
 *
 */
public class BinaryDeSerializerEditor implements SerializationEditor, ItemListener, ActionListener {

    private BinaryDeSerializerConfig config;

    private JCheckBox automaticBox;

    private String[] primaries = { "application", "text", "image" };

    private JComboBox primaryTypeBox;

    private JTextField subTypeField;

    /**
     * The empty entry stands for no charset parameter; initialize selects it for non-text types
     * and when the content type carries no charset.
     */
    private String[] charsets = { "", "ISO-8859-1", "UTF-8" };

    private JComboBox charsetBox;

    /**
     * Read-only preview of the content type assembled from the three fields.
     */
    private JLabel contentField;

    private JPanel panel;

    @Override
    public void initialize(ProcessScenarioReader scenario, MessageSerializationConfig configuration) {

        if (configuration instanceof BinaryDeSerializerConfig) {
            config = (BinaryDeSerializerConfig) configuration;
            // Widgets are created only here, so for another config type every field, including
            // panel, stays null.
            contentField = new JLabel();
            // build GUI elements
            automaticBox = new JCheckBox();
            automaticBox.addActionListener(this);
            primaryTypeBox = new JComboBox(primaries);
            subTypeField = new JTextField(20);
            charsetBox = new JComboBox(charsets);

            // Listeners are attached before the values are loaded, so the setSelectedItem calls
            // below can already trigger setContentType while the other fields are still unset.
            primaryTypeBox.addItemListener(this);
            charsetBox.addItemListener(this);
            charsetBox.setToolTipText(LocalizedStringRepository.get("description.changeable_for_type_text"));
            subTypeField.addActionListener(this);

            // generate a panel
            // following the layout footprints at JGoodies
            FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", //
                    /* columns */
                    "");
            /* rows */

            DefaultFormBuilder builder = new DefaultFormBuilder(layout);
            builder.setDefaultDialogBorder();

            builder.append("Automatic", automaticBox);
            builder.append("Primary type", primaryTypeBox);
            builder.append("Sub type", subTypeField);
            builder.append("charset", charsetBox);
            builder.append("Default content type", contentField);

            // initialize GUI with values from configuration
            boolean isAuto = config.isAutomaticContent();
            String contentTypeText = config.getDefaultContentType();
            try {
                ContentType contentType = new ContentType(contentTypeText);
                String primary = contentType.getPrimaryType();
                primaryTypeBox.setSelectedItem(primary);
                String subtype = contentType.getSubType();
                subTypeField.setText(subtype);
                String charset = "";
                // Only text types take a charset; for other primaries the charset box is set to
                // the empty entry.
                boolean isText = "text".equalsIgnoreCase(primary);
                if (isText) {
                    charset = contentType.getParameter("charset");
                    if (charset == null) {
                        charset = "";
                    }
                }
                charsetBox.setSelectedItem(charset);

                // Item events fire only when a selection actually changes, and setting the subtype
                // text fires none. The preview is therefore computed explicitly once every field
                // holds its loaded value.
                setContentType();

            } catch (ParseException e) {
                // A default content type that cannot be parsed falls back to automatic mode and
                // leaves the fields at their initial selections.
                isAuto = true;
            }

            automaticBox.setSelected(isAuto);
            // setSelected fires no action event, so the fields follow the box here.
            setState();

            panel = builder.getPanel();
        }
    }

    @Override
    public Component getComponent() {
        return panel;
    }

    @Override
    public boolean hasChanged() {
        // Reports a change unconditionally, even if nothing was edited.
        return true;
    }

    @Override
    public void storeChanges() throws EpiBaseException {
        // Automatic mode stores null for all three parts.
        if (automaticBox.isSelected()) {
            config.setPrimaryType(null);
            config.setSubType(null);
            config.setCharset(null);
        } else {
            String primaryType = primaryTypeBox.getSelectedItem().toString();
            config.setPrimaryType(primaryType);
            config.setSubType(subTypeField.getText());
            // For non-text types the charset already in the config is left as it was, not cleared.
            if ("text".equalsIgnoreCase(primaryType)) {
                config.setCharset(charsetBox.getSelectedItem().toString());
            }
        }
    }

    private void setContentType() {
        String primaryType = primaryTypeBox.getSelectedItem().toString();
        String contentType = "";
        if (primaryType.length() > 0) {
            contentType = BinaryDeSerializerConfig.toContentType(primaryType, subTypeField.getText(), charsetBox
                    .getSelectedItem().toString());
        }
        contentField.setText(contentType);
        setState();
    }

    private void setState() {
        boolean isAuto = automaticBox.isSelected();
        String primaryType = primaryTypeBox.getSelectedItem().toString();
        // The charset box is enabled only in manual mode with primary type text: text enables it,
        // while image, application or automatic mode disables it.
        boolean isText = !isAuto && primaryType.equalsIgnoreCase("text");

        primaryTypeBox.setEnabled(!isAuto);
        subTypeField.setEnabled(!isAuto);
        charsetBox.setEnabled(isText);
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    @Override
    public void itemStateChanged(final ItemEvent itemEvent) {
        // A selection change also fires a DESELECTED event for the old item; filtering on SELECTED
        // refreshes the preview once per change.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            setContentType();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The automatic box only toggles enabled states. The subtype field fires an action only on
        // Enter, so typed text reaches the preview then, or with the next combo selection.
        if (automaticBox == e.getSource()) {
            setState();
        } else {
            setContentType();
        }
    }

}
