/*
 * Plain stand-in of the engine: a combo box of the scenario's elements of one type (the infos of
 * the kind named like the type's class) that pass the filter; with an empty label its first entry
 * is that label and stands for no element.
 */
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.ScenarioFilter;

import javax.swing.JComboBox;

public class ScenarioElementComboBox<T> extends JComboBox<Object>
{
  private static final long serialVersionUID = 1L;
  private final Class<T> type;
  private ScenarioFilter<T> filter;

  public ScenarioElementComboBox(Class<T> type)
  {
    this.type = type;
  }

  public void setFilter(ScenarioFilter<T> filter)
  {
    this.filter = filter;
  }

  public void initialize(ProcessScenarioReader scenario)
  {
    initialize(scenario, null);
  }

  @SuppressWarnings("unchecked")
  public void initialize(ProcessScenarioReader scenario, String emptyLabel)
  {
    removeAllItems();
    if (emptyLabel != null)
      addItem(emptyLabel);
    for (ScenarioElementInfo<?> info : scenario.getInfos(type.getSimpleName()))
    {
      if (filter == null || filter.accept(scenario, (ScenarioElementInfo<T>) info))
        addItem(info);
    }
  }

  /**
   * Selects the element of the reference; null selects the empty entry. Nothing is selected when
   * no entry matches.
   */
  public void selectByReference(Reference<T> reference)
  {
    for (int i = 0; i < getItemCount(); i++)
    {
      Object item = getItemAt(i);
      if (reference == null ? !(item instanceof ScenarioElementInfo)
          : item instanceof ScenarioElementInfo && reference.equals(((ScenarioElementInfo<?>) item).getReference()))
      {
        setSelectedIndex(i);
        return;
      }
    }
    setSelectedIndex(-1);
  }

  /**
   * Null for the empty entry.
   */
  @SuppressWarnings("unchecked")
  public ScenarioElementInfo<T> getSelectedElement()
  {
    Object item = getSelectedItem();
    return item instanceof ScenarioElementInfo ? (ScenarioElementInfo<T>) item : null;
  }

  public Reference<T> getSelectedReference()
  {
    ScenarioElementInfo<T> info = getSelectedElement();
    return info == null ? null : info.getReference();
  }
}
