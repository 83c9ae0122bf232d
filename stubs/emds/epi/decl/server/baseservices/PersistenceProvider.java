/*
 * Plain stand-in of the engine: loads scenario elements of one type by reference.
 */
package emds.epi.decl.server.baseservices;

import emds.epi.decl.modell.Reference;

public interface PersistenceProvider<T>
{
  T loadElementByID(Reference<T> reference);
}
