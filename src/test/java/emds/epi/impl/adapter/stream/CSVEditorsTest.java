package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The CSV editors headless, with the message type box shown: its box offers the CSV types of the
 * scenario only (orders, not other).
 */
class CSVEditorsTest
{
  private static <T extends Component> List<T> find(Component component, Class<T> type, List<T> found)
  {
    if (type.isInstance(component))
      found.add(type.cast(component));
    else if (component instanceof Container)
    {
      for (Component child : ((Container) component).getComponents())
        find(child, type, found);
    }
    return found;
  }

  @Test
  void deserializerEditorStoresFieldsTypeAndColumnNames() throws Exception
  {
    CSVDeSerializerConfig config = new CSVDeSerializerConfig();
    config.setSkip(1);
    config.setMsgTypeRef(CSVAdaptersTest.ORDERS);
    CSVDeSerializerEditor editor = new CSVDeSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(CSVAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JTextField.class, new ArrayList<JTextField>()).get(1).setText(" ; ");
    List<JCheckBox> boxes = find(panel, JCheckBox.class, new ArrayList<JCheckBox>());
    boxes.get(0).setSelected(true);
    boxes.get(1).setSelected(true);
    find(panel, JTable.class, new ArrayList<JTable>()).get(0).setValueAt("Order ID", 0, 0);
    assertEquals(2, find(panel, ScenarioElementComboBox.class, new ArrayList<ScenarioElementComboBox>()).get(0).getItemCount());
    editor.storeChanges();
    assertEquals(Arrays.asList(";", true, true, CSVAdaptersTest.ORDERS, Arrays.asList("Order ID", "item", "note"), Arrays.asList("id", "item", "note")),
        Arrays.asList(config.getSeparator(), config.isSkipEmptyFields(), config.isDynamicColumnLookup(), config.getMsgTypeRef(),
            config.getHeaderNames(), config.getElementNames()));
  }

  @Test
  void serializerEditorStoresFieldsAndType() throws Exception
  {
    CSVSerializerConfig config = new CSVSerializerConfig();
    CSVSerializerEditor editor = new CSVSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(CSVAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    List<JTextField> fields = find(panel, JTextField.class, new ArrayList<JTextField>());
    fields.get(1).setText("\\t");
    fields.get(2).setText("");
    fields.get(4).setText("ID\tITEM");
    ScenarioElementComboBox<?> types = find(panel, ScenarioElementComboBox.class, new ArrayList<ScenarioElementComboBox>()).get(0);
    assertEquals(2, types.getItemCount());
    types.setSelectedIndex(1);
    editor.storeChanges();
    assertEquals(Arrays.asList("\\t", (char) 0, "ID\tITEM", "\n", CSVAdaptersTest.ORDERS),
        Arrays.asList(config.getSeparator(), config.getQuotechar(), config.getFirstLine(), config.getLineEnd(), config.getMsgTypeRef()));
  }
}
