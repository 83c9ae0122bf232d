package emds.epi.impl.adapter.stream.filter;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.impl.adapter.stream.StreamFilterDisplay;
import emds.util.LocalizedStringRepository;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * GUI component for editing the configuration of a {@link JavaFilter}
 */
public class JavaFilterEditor implements StreamFilterDisplay, ActionListener {

  /** The scenario which is currently edited */
  private String scenarioId;
  /** True to refer to the name and types of the inbound step */
  private boolean isInbound;

  /** The component showing the configuration parameters */
  private JPanel panel;
  /** Editor for the name of the configuration */
  private JTextField configName = new JTextField(40);
  /** Editor for the description of the configuration */
  private JTextField configDescription = new JTextField(40);
  /** Input field for the class name */
  private JTextField classNameField = new JTextField(40);
  /** The button to load the named class for checking */
  private JButton validateButton = new JButton(LocalizedStringRepository.get("container.validate"));
  /** Textfield showing validation message */
  private JTextField messageField;
  
  /**
   * Default constructor
   */
  public JavaFilterEditor() {
    validateButton.addActionListener(this);
    messageField = new JTextField(60);
    messageField.setEditable(false);
  }
    
  /**
   * Only the validate button registers this listener, so the event source is not checked.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    // only validation action is expected
    String className = classNameField.getText().trim();
    // A blank name is rejected before any load attempt.
    if (className.length() == 0) {
      messageField.setText("expecting full class name");
      return;
    }
    try {
      // Uses the scenario and direction captured by initialize, so initialize must have run before
      // the button is used. Success only means the class could be loaded for that step.
      JavaFilter.loadClass(scenarioId, isInbound, className);
      messageField.setText("ok");
    }
    catch (EpiBaseException e) {
      // A null message falls back to the class name. Otherwise the "failed to load" prefix is
      // added only when it is missing, so it is never doubled.
      String text = e.getLocalizedMessage();
      if (text == null) text = "failed to load class " + className;
      else if (!text.startsWith("failed to load")) text = "failed to load class: " + text;
      messageField.setText(text);
    }
  }
  
  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#initialize(emds.epi.decl.modell.ProcessScenario, emds.epi.decl.modell.StreamStepConfig)
   */
  public void initialize(ProcessScenario scenario, StreamStepConfig configuration) {
    JavaFilterConfig config = (JavaFilterConfig)configuration;
    scenarioId = scenario.getUnqiueID();
    // Stored for the validation call, which checks against the inbound or outbound step.
    isInbound = JavaFilter.checkIngoing(config);
    configName.setText(config.getName());
    configDescription.setText(config.getDescription());
    classNameField.setText(config.getClassName());
  }

  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#getComponent()
   */
  public Component getComponent() {
    // Built once on first request; the same panel is returned afterwards.
    if (panel == null) layoutComponents();
    return panel;
  }

  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#hasChanged()
   */
  public boolean hasChanged() {
    // Change tracking is not done; every call reports a change.
    return true;
  }

  /* (non-Javadoc)
   * @see emds.epi.impl.adapter.stream.StreamFilterDisplay#storeChanges(emds.epi.decl.modell.StreamStepConfig)
   */
  public void storeChanges(StreamStepConfig configuration) throws EpiBaseException {
    JavaFilterConfig config = (JavaFilterConfig)configuration;
    config.setName(configName.getText());
    config.setDescription(configDescription.getText());
    // Stored trimmed, as validation loads it.
    config.setClassName(classNameField.getText().trim());
  }

  /**
   * Create the layout
   */
  protected void layoutComponents() {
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

    builder.addLabel("Filter class", cc.xy(1, 5));
    builder.add(classNameField, cc.xy(3, 5));
    
    // The button takes the label column of the last row, next to the read-only message field.
    builder.add(validateButton, cc.xy(1, 7));
    builder.add(messageField, cc.xy(3, 7));

    panel = builder.getPanel();
  }
}
