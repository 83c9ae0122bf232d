/*
 * Plain stand-in of the engine: the tree view of a message's content.
 */
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;

public interface StructuredValue extends ContentRepresentation
{
  StructuredNode getRoot() throws Exception;

  String getRepresentationName();

  @Override
  void close() throws EpiBaseException;
}
