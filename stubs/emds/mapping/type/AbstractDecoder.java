/*
 * Plain stand-in of the engine: decodes a stored message type into its content tree.
 */
package emds.mapping.type;

import emds.epi.decl.exceptions.EpiBaseException;

public abstract class AbstractDecoder
{
  public abstract RootElementDef decode() throws EpiBaseException;
}
