/*
 * Swing form for editing a TextDeSerializerConfig, with an encoding chooser and a break-on-newline
 * check box. The constructor creates the widgets, initialize copies the config into them,
 * getComponent lays them out on first use, and storeChanges writes the widget values back into
 * that same config object. initialize must run before storeChanges, because config is set only
 * there.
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

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class TextDeSerializerEditor implements SerializationEditor
{
  private TextDeSerializerConfig config;
  private DefaultFormBuilder builder;
  private JPanel panel;
  private JEncodingBox encodingBox;
  private JCheckBox breakOnNewLine;

  public TextDeSerializerEditor()
  {
    // Three columns: right-aligned labels, a 4dlu gap, and a field column that grows with the
    // panel.
    FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
    builder = new DefaultFormBuilder(layout);
    builder.setDefaultDialogBorder();

    createComponents();
  }

  public final void appendSeparator(String title)
  {
    builder.appendSeparator(title);
  }

  public void appendComponent(String title, Component component)
  {
    builder.append(title, component);
  }

  public void appendComponent(Component component)
  {
    // Spanning 3 columns lets an unlabelled component fill the label, gap and field columns.
    builder.append(component, 3);
  }

  public void createComponents()
  {
    encodingBox = new JEncodingBox();
    breakOnNewLine = new JCheckBox(LocalizedStringRepository.get("container.break_text_on_newline"));
  }

  protected void layoutComponents()
  {
    appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
    appendComponent(breakOnNewLine);
  }

  public Component getComponent()
  {
    // Layout runs only once; calling layoutComponents a second time would append the rows to the
    // builder again.
    if (panel == null)
    {
      layoutComponents();
      panel = builder.getPanel();
    }
    return panel;
  }

  public boolean hasChanged()
  {
    // Always returns true, whatever the user edited.
    return true;
  }

  public void initialize(ProcessScenarioReader scenario,
      MessageSerializationConfig serializationConfig)
  {
    config = (TextDeSerializerConfig) serializationConfig;
    encodingBox.setSelectedItem(config.getEncoding());
    breakOnNewLine.setSelected(config.isBreakOnNewline());
  }

  public void storeChanges() throws EpiBaseException
  {
    String encoding = (String) encodingBox.getSelectedItem();

    config.setEncoding(encoding);
    config.setBreakOnNewline(breakOnNewLine.isSelected());
  }
}
