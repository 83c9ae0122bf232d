/*
 * Builds a Swing form for editing a fixed length serialization: an encoding box, three line-end
 * radio buttons and an editable column table. initialize must run first, since it casts the config
 * and creates every widget that getComponent lays out and storeChanges reads. getComponent builds
 * the panel once and caches it. storeChanges writes the selected line end, encoding and the
 * table's columns back into the same config object.
 */
package emds.epi.impl.adapter.stream.serializer;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.impl.adapter.stream.SerializationEditor;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JEncodingBox;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * An editor for the fixed length text serialization.
 */

public class FixedLengthSerializerEditor implements SerializationEditor {

  private DefaultFormBuilder builder;

  private JPanel panel;

  private FixedLengthSerializerConfig config;

  private JEncodingBox encodingBox;

  private JRadioButton unixButton;

  private JRadioButton windowsButton;

  private JRadioButton macOsButton;

  private ColumnInfoTableModel tableModel;

  private JTable table;


  /**
   * Constructs a new <code>FixedLengthSerializerEditor</code> instance.
   */
  public FixedLengthSerializerEditor() {
    // Three columns: a right-aligned label, a 4dlu gap and a field that grows with the panel.
    FormLayout layout = new FormLayout("right:pref, 4dlu, fill:pref:grow", "");
    builder = new DefaultFormBuilder(layout);
    builder.setDefaultDialogBorder();
  }

  /**
   * Initialises the editor.
   *
   * @param targetReader
   *     the process scenario reader
   * @param serializerConfig
   *     the currently configured serialization
   */
  @Override
  public void initialize(ProcessScenarioReader targetReader, MessageSerializationConfig serializerConfig) {
    // save the configuration
    config = (FixedLengthSerializerConfig) serializerConfig;

    encodingBox = new JEncodingBox();
    encodingBox.setSelectedItem(config.getEncoding());

    windowsButton = new JRadioButton(LocalizedStringRepository.get("container.windows"));
    windowsButton.setActionCommand("Windows");

    unixButton = new JRadioButton(LocalizedStringRepository.get("container.unix"));
    unixButton.setActionCommand("Unix");

    macOsButton = new JRadioButton(LocalizedStringRepository.get("container.macos"));
    macOsButton.setActionCommand("MacOS");

    // The group keeps at most one line-end button selected at a time.
    ButtonGroup group = new ButtonGroup();
    group.add(windowsButton);
    group.add(unixButton);
    group.add(macOsButton);

    // set the lineEnd button
    String lineEnd = config.getLineEnd();
    // Maps the stored line end to a button: "\n" selects Unix and "\r" selects MacOS. Any other
    // value, including "\r\n", selects Windows. A null line end would throw here.
    if (lineEnd.equals("\n")) {
      unixButton.setSelected(true);
    } else if (lineEnd.equals("\r")) {
      macOsButton.setSelected(true);
    } else {
      windowsButton.setSelected(true);
    }

    tableModel = new ColumnInfoTableModel(config.getColumns());
    table = new JTable(tableModel);

    final ListSelectionModel selectionModel = table.getSelectionModel();
    // With single selection, the Insert and Delete keys act on one row, taken as the lowest
    // selected index.
    selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // new column for the insert key
        if (e.getKeyCode() == KeyEvent.VK_INSERT) {
          int index = selectionModel.getMinSelectionIndex();
          // With no selected row the index is -1, so nothing is added, but the key is still
          // consumed.
          if (index >= 0) {
            // Adds a column named new with width 20, flag true and a space as fill char.
            tableModel.addNewColumn(index, "new", 20, true, ' ');
          }

          // consume the event otherwise the table selection is changed
          e.consume();

          //  delete columns for the delete key
        } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
          int index = selectionModel.getMinSelectionIndex();
          if (index >= 0) {
            tableModel.removeColumn(index);
          }

          // consume the event otherwise the text of the cell is deleted
          e.consume();
        }
      }
    });

  }


  protected void layoutComponents() {
    appendComponent(LocalizedStringRepository.get("description.encoding"), encodingBox);

    // Only the first button carries the label; the empty labels line the other two up beneath it.
    appendComponent(LocalizedStringRepository.get("description.line_end"), windowsButton);
    appendComponent("", unixButton);
    appendComponent("", macOsButton);

    JScrollPane tablePane = new JScrollPane(table);

    // add the table to the builder
    appendComponent(tablePane);
  }

  public final void appendSeparator(String title) {
    builder.appendSeparator(title);
  }

  public void appendComponent(String title, Component component) {
    builder.append(title, component);
  }

  public void appendComponent(Component component) {
    // Spans all three layout columns, so the table takes the full form width.
    builder.append(component, 3);
  }

  /**
   * Gets the editor component.
   *
   * @return the editor component
   */
  @Override
  public Component getComponent() {
    // Lays out only on the first call; repeated calls return the same panel instead of appending
    // the components again.
    if (panel == null) {
      layoutComponents();
      panel = builder.getPanel();
    }
    return panel;
  }

  @Override
  public boolean hasChanged() {
    return true;
  }

  @Override
  public void storeChanges() throws EpiBaseException {
    // Windows is the fallback, matching initialize, where any unrecognised line end selects the
    // Windows button.
    String lineEnd = "\r\n";
    if (unixButton.isSelected()) {
      lineEnd = "\n";
    } else if (macOsButton.isSelected()) {
      lineEnd = "\r";
    }
    String encoding = (String) encodingBox.getSelectedItem();

    // save the config values
    config.setLineEnd(lineEnd);
    config.setEncoding(encoding);
    // Replaces the config's columns with the table model's current list, including rows added or
    // removed with Insert and Delete.
    config.setColumns(tableModel.getColumnInfos());
  }

}
