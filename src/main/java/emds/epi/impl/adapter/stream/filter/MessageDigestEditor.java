/*
 * Swing form that edits a `MessageDigestConfig`: name, description, digest algorithm and output
 * format. `initialize` copies the config into the widgets, and `storeChanges` writes the widget
 * values back. `getComponent` builds the panel on first use. The algorithm choices come from
 * `Message.DigestAlgorithm.getAlgorithms()`.
 */
package emds.epi.impl.adapter.stream.filter;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.StreamFilterDisplay;

import java.awt.Component;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI component for editing the configuration of a {@link MessageDigestStreamFilter}
 */
public class MessageDigestEditor implements StreamFilterDisplay {

  /**
   * These labels are both the format combo items and the values compared in `storeChanges` to
   * derive `asHex`, so changing one text changes both the display and that mapping.
   */
  private static final String HEXADECIMAL = "Hexadecimal";
  private static final String BASE64 = "Base64";

  /** The component showing the configuration parameters */
  private JPanel panel;
  /** Editor for the name of the configuration */
  private JTextField configName = new JTextField(40);
  /** Editor for the description of the configuration */
  private JTextField configDescription = new JTextField(40);
  /** Combo box for selecting the digest algorithm */
  private JComboBox digestBox;
  /** Combo box for selecting the return format */
  private JComboBox formatBox;
  
  
  /**
   * Default constructor
   */
  public MessageDigestEditor() {
    digestBox = new JComboBox(Message.DigestAlgorithm.getAlgorithms());
    // A non-editable combo ignores an item that is not in its list, so "MD5" is preselected only
    // if the algorithm list contains it.
    digestBox.setSelectedItem("MD5");
    String[] formats = new String[] {
        BASE64, HEXADECIMAL
    };
    formatBox = new JComboBox(formats);
    // Index 1 is HEXADECIMAL, which matches the config default of `asHex` = true.
    formatBox.setSelectedIndex(1); // hexadecimal
  }
    
  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#initialize(emds.epi.decl.modell.ProcessScenario, emds.epi.decl.modell.StreamStepConfig)
   */
  public void initialize(ProcessScenario scenario, StreamStepConfig configuration) {
    MessageDigestConfig config = (MessageDigestConfig)configuration;
    configName.setText(config.getName());
    configDescription.setText(config.getDescription());
    // Maps the boolean onto the two labels: true selects "Hexadecimal", false selects "Base64".
    formatBox.setSelectedItem(config.isAsHex() ? HEXADECIMAL : BASE64);
    // An algorithm name missing from the list leaves the previous selection in place, and
    // `storeChanges` would then write that selection back.
    digestBox.setSelectedItem(config.getAlgorithm());
  }

  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#getComponent()
   */
  public Component getComponent() {
    // The panel is built only once; later calls return the same instance, so widget state survives
    // repeated calls.
    if (panel == null) layoutComponents();
    return panel;
  }

  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#hasChanged()
   */
  public boolean hasChanged() {
    // Always reports a change, so callers always call `storeChanges`.
    return true;
  }

  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#storeChanges(emds.epi.decl.modell.StreamStepConfig)
   */
  public void storeChanges(StreamStepConfig configuration) throws EpiBaseException {
    MessageDigestConfig config = (MessageDigestConfig)configuration;
    config.setName(configName.getText());
    config.setDescription(configDescription.getText());
    // `asHex` is true only when the selected label equals HEXADECIMAL; any other selection stores
    // Base64.
    config.setAsHex(formatBox.getSelectedItem().equals(HEXADECIMAL));
    config.setAlgorithm((String)digestBox.getSelectedItem());
  }

  /**
   * Create the layout
   */
  protected void layoutComponents() {
    // Three columns (label, 4dlu gap, growing field) and seven rows, where the odd rows hold
    // content and the even rows are 3dlu gaps; `cc.xy` takes the column, then the row.
    FormLayout layout = new FormLayout(
        "right:pref, 4dlu, fill:pref:grow",
        "pref, 3dlu, pref, 3dlu, pref, 3dlu, top:pref");
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    builder.setDefaultDialogBorder();
    CellConstraints cc = new CellConstraints();
    
    builder.addLabel("Name", cc.xy(1, 1));
    builder.add(configName, cc.xy(3, 1));
    
    builder.addLabel("Description", cc.xy(1, 3));
    builder.add(configDescription, cc.xy(3, 3));
    
    builder.addLabel("Digest algorithm", cc.xy(1, 5));
    builder.add(digestBox, cc.xy(3, 5));
    
    builder.addLabel("Format", cc.xy(1, 7));
    builder.add(formatBox, cc.xy(3, 7));
    
    panel = builder.getPanel();
  }
}
