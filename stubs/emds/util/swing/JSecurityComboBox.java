/*
 * Plain stand-in of the engine: a picker of the scenario's credentials of one type (see
 * LandscapeDirectoryImpl), with a first entry for none; a credential is chosen under its own name
 * as alias.
 */
package emds.util.swing;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.impl.landscapedirectory.LandscapeDirectoryImpl;

import javax.swing.JComboBox;

public class JSecurityComboBox extends JComboBox<String>
{
  private static final long serialVersionUID = 1L;
  private final CredentialType type;
  private String scenarioId;

  public JSecurityComboBox(CredentialType type)
  {
    this.type = type;
  }

  public void initialize(ProcessScenario scenario, String notUsedText)
  {
    scenarioId = scenario.getUnqiueID();
    removeAllItems();
    addItem(notUsedText);
    for (String name : LandscapeDirectoryImpl.entryNames(scenarioId, Credential.class))
    {
      if (type.name().equals(LandscapeDirectoryImpl.value(reference(name), null)))
        addItem(name);
    }
  }

  private Reference<Credential> reference(String name)
  {
    return new Reference<Credential>(scenarioId, Credential.class, name);
  }

  /**
   * Selects the credential; null, or one that the scenario lacks, selects the first entry (none).
   */
  public void selectByReference(NamedReference<Credential> credential)
  {
    setSelectedIndex(0);
    if (credential != null)
      setSelectedItem(credential.getAlias());
  }

  /**
   * The selected credential, or null for the first entry.
   */
  public NamedReference<Credential> getSelectedReference()
  {
    if (getSelectedIndex() <= 0)
      return null;
    String name = (String) getSelectedItem();
    return new NamedReference<Credential>(name, reference(name));
  }
}
