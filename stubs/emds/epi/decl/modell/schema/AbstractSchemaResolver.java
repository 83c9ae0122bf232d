/*
 * Plain stand-in of the engine: finds the parsed schema of a namespace that a schema refers to.
 */
package emds.epi.decl.modell.schema;

import emds.epi.decl.exceptions.EpiBaseException;

public abstract class AbstractSchemaResolver
{
  /**
   * The schema of the namespace, the referring schema itself for its own target namespace; null
   * when there is none.
   */
  public abstract ParsedSchema resolveSchema(String namespace, ParsedSchema referrer) throws EpiBaseException;
}
