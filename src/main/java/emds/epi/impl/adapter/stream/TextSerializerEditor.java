/*
 * Swing form for a TextSerializerConfig, with an encoding chooser and a text field for the tag
 * names that are followed by a line break. The constructor creates the widgets, initialize fills
 * them from the config, the first getComponent call lays them out, and storeChanges copies the
 * values back. storeChanges needs initialize to have run first.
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

import javax.swing.JPanel;
import javax.swing.JTextField;

public class TextSerializerEditor implements SerializationEditor
{
  private TextSerializerConfig config;
  private DefaultFormBuilder builder;
  private JPanel panel;
  private JEncodingBox encodingBox;
  private JTextField newAfterElement;

  public TextSerializerEditor()
  {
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
    builder.append(component, 3);
  }

  public void createComponents()
  {
    encodingBox = new JEncodingBox();
    // The text is stored verbatim, so it must already be in the comma-separated form, or "*", that
    // TextMessageSerializer.configure splits.
    newAfterElement = new JTextField(20);
  }

  protected void layoutComponents()
  {
    appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);
    appendComponent(LocalizedStringRepository.get("description.newline_after_element"), newAfterElement);
  }

  public Component getComponent()
  {
    // Built once; the rows are appended only on the first call.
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
    config = (TextSerializerConfig) serializationConfig;
    encodingBox.setSelectedItem(config.getEncoding());
    // A null setting shows as an empty field; storing it back then saves an empty string rather
    // than null.
    newAfterElement.setText(config.getNewLineOnElement());
  }

  public void storeChanges() throws EpiBaseException
  {
    String encoding = (String) encodingBox.getSelectedItem();

    config.setEncoding(encoding);
    config.setNewLineOnElement(newAfterElement.getText());
  }
}
