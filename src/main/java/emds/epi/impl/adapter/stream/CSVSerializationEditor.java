package emds.epi.impl.adapter.stream;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;
import emds.util.LocalizedStringRepository;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Generic editor for the CSV serializer
 */
public abstract class CSVSerializationEditor implements MessageTypeSerializerEditor
{
  /**
   * Accepts only message types whose isCSVType property is exactly the string "true".
   */
  private static final ScenarioFilter<MessageType> CSV_TYPE_FILTER = new ScenarioFilter<MessageType>()
  {
    @Override
    public boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<MessageType> messageType)
    {
      return "true".equals(messageType.getProperty("isCSVType"));
    }
  };
  /** builder of layout */
  private DefaultFormBuilder builder;
  /** created panel */
  private JPanel panel;

  protected ScenarioElementComboBox<MessageType> msgTypeBox;

  /**
   * Constructor
   */
  protected CSVSerializationEditor()
  {
    // Three columns: right-aligned label, 4dlu gap, and a field that takes the spare width.
    FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
    builder = new DefaultFormBuilder(layout);
    builder.setDefaultDialogBorder();
  }

  /**
   * Initialize editor with process scenario and message type reference
   * 
   * @param scenario
   *          scenario to be used
   * @param msgTypeRef
   *          message type reference
   */
  protected void initializeTypeBox(ProcessScenarioReader scenario, Reference<MessageType> msgTypeRef)
  {
    // Has no effect unless showMessageType(true) created the box beforehand.
    if (msgTypeBox != null)
    {
      msgTypeBox.setFilter(CSV_TYPE_FILTER);
      msgTypeBox.initialize(scenario, LocalizedStringRepository.get("description.ltgeneric_typegt"));
      msgTypeBox.selectByReference(msgTypeRef);
    }
  }

  /**
   * Must be called before initializeTypeBox and layout to take effect; false removes the box.
   */
  @Override
  public void showMessageType(boolean showMsgTypeBox)
  {
    if (showMsgTypeBox)
    {
      this.msgTypeBox = new ScenarioElementComboBox<MessageType>(MessageType.class);
    }
    else
    {
      this.msgTypeBox = null;
    }
  }

  /**
   * Append a separator component
   * 
   * @param title
   *          title of separator
   * @see DefaultFormBuilder#appendSeparator(String)
   */
  public final void appendSeparator(String title)
  {
    builder.appendSeparator(title);
  }

  /**
   * Append a component, labeled by the given text
   * 
   * @param title
   *          label text
   * @param component
   *          component to append
   * @see DefaultFormBuilder#append(String, Component)
   */
  public void appendComponent(String title, Component component)
  {
    builder.append(title, component);
  }

  /**
   * Append a component at full length
   * 
   * @param component
   *          component to append
   * @see DefaultFormBuilder#append(Component, int)
   */
  public void appendComponent(Component component)
  {
    // Spans all three layout columns, label and gap included.
    builder.append(component, 3);
  }

  /**
   * Layout components of editor
   */
  protected abstract void layoutComponents();

  @Override
  public Component getComponent()
  {
    // Layout runs only once, on the first call, so all components must already exist by then.
    if (panel == null)
    {
      layoutComponents();
      panel = builder.getPanel();
    }
    return panel;
  }

  @Override
  public boolean hasChanged()
  {
    // Always reports a change.
    return true;
  }
}
