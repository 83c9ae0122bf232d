/*
 * Plain stand-in of the engine: file system access to a folder of the landscape.
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.impl.landscapedirectory.OrchestraFile;

public interface FileConnectionFactory
{
  /**
   * The folder, accessed with the given login (null: none).
   */
  OrchestraFile getFile(NamedReference<Credential> credential) throws EpiBaseException;
}
