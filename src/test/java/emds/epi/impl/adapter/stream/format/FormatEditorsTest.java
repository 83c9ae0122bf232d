package emds.epi.impl.adapter.stream.format;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.impl.modell.ScenarioFolder;
import emds.util.swing.JEncodingBox;
import emds.util.swing.ScenarioElementComboBox;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * The format editors headless, with the message type box shown.
 */
class FormatEditorsTest
{
  private static <T extends Component> T find(Component component, Class<T> type)
  {
    List<Component> open = new ArrayList<Component>(Arrays.asList(component));
    while (!open.isEmpty())
    {
      Component c = open.remove(0);
      if (type.isInstance(c))
        return type.cast(c);
      if (c instanceof Container)
        open.addAll(Arrays.asList(((Container) c).getComponents()));
    }
    return null;
  }

  private static void select(Component panel, String typeName)
  {
    ScenarioElementComboBox<?> types = find(panel, ScenarioElementComboBox.class);
    for (int i = 0; i < types.getItemCount(); i++)
    {
      if (types.getItemAt(i).toString().contains(typeName))
        types.setSelectedIndex(i);
    }
  }

  @Test
  void serializerEditorStoresEncodingTruncationAndType() throws Exception
  {
    DefaultSerializerConfig config = new DefaultSerializerConfig();
    DefaultSerializerEditor editor = new DefaultSerializerEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(FormatAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).setSelectedItem("UTF-8");
    find(panel, JCheckBox.class).setSelected(true);
    select(panel, "stock");
    editor.storeChanges();
    assertEquals(Arrays.asList("UTF-8", "TRUNCATE", "stock"),
        Arrays.asList(config.getEncoding(), config.getFixedLengthExceedBehaviour(), config.getMsgTypeRef().getName()));
  }

  @Test
  void parserEditorStoresEncodingCardinalityAndType() throws Exception
  {
    DefaultParserConfig config = new DefaultParserConfig();
    config.setBufferSize(512);
    DefaultParserEditor editor = new DefaultParserEditor();
    editor.showMessageType(true);
    editor.initialize(new ScenarioFolder(FormatAdaptersTest.SCENARIO), config);
    Component panel = editor.getComponent();
    find(panel, JEncodingBox.class).setSelectedItem("UTF-16");
    find(panel, JCheckBox.class).setSelected(true);
    select(panel, "orders");
    editor.storeChanges();
    assertEquals(Arrays.asList("UTF-16", 512, true, "orders"), Arrays.asList(config.getEncoding(), config.getBufferSize(),
        config.isCheckCardinality(), config.getMsgTypeRef().getName()));
  }
}
