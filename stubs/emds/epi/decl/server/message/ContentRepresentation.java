/*
 * Plain stand-in of the engine: one view of a message's content.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

public interface ContentRepresentation extends AutoCloseable
{
  @Override
  void close() throws EpiBaseException;
}
