/*
 * Plain stand-in of the engine: a message builder whose output can be committed or rolled back.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

public interface TransactionalConstructor extends MessageConstructor
{
  boolean supportsTransaction();

  void startTransaction();

  void commitTransaction();

  void rollbackTransaction(Exception cause) throws EpiBaseException;
}
