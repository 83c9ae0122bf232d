package emds.epi.impl.adapter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

/**
 * Finds the fields of an editor's panel for the headless editor tests.
 */
public final class EditorComponents
{
  private EditorComponents()
  {
  }

  /**
   * The components of a type in the panel, in layout order, depth first; a combo box's own parts
   * (its editor field and arrow button) are left out.
   */
  public static <T> List<T> find(Component root, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(root))
      found.add(type.cast(root));
    if (root instanceof Container && !(root instanceof JComboBox))
    {
      for (Component child : ((Container) root).getComponents())
        found.addAll(find(child, type));
    }
    return found;
  }
}
