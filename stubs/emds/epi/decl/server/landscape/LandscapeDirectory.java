/*
 * Plain stand-in of the engine: the landscape directory, which gives the connection factory of a
 * landscape entry (a folder, a database ...).
 */
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;

public interface LandscapeDirectory
{
  Object getConnectionFactory(Reference<?> entry, Class<?> factoryType) throws EpiBaseException;
}
