/*
 * Plain stand-in of the engine: a picker of the scenario's landscape entries of one type (see
 * LandscapeDirectoryImpl).
 */
package emds.util.swing;

import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.landscapedirectory.LandscapeDirectoryImpl;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;

public class JEnvironmentPanel<T> extends JPanel
{
  private static final long serialVersionUID = 1L;
  private final Class<T> type;
  private final JComboBox<String> entries = new JComboBox<String>();
  private String scenarioId;

  public JEnvironmentPanel(Class<T> type)
  {
    super(new BorderLayout());
    this.type = type;
    add(entries, BorderLayout.CENTER);
  }

  public void initialize(ProcessScenario scenario)
  {
    scenarioId = scenario.getUnqiueID();
    entries.removeAllItems();
    for (String name : LandscapeDirectoryImpl.entryNames(scenarioId, type))
      entries.addItem(name);
    entries.setSelectedIndex(-1);
  }

  /**
   * Selects the entry; null, or a name that the scenario lacks, selects none.
   */
  public void selectByReference(Reference<T> reference)
  {
    entries.setSelectedIndex(-1);
    if (reference != null)
      entries.setSelectedItem(reference.getName());
  }

  /**
   * The selected entry, or null.
   */
  public Reference<T> getSelectedReference()
  {
    String name = (String) entries.getSelectedItem();
    return name == null ? null : new Reference<T>(scenarioId, type, name);
  }
}
