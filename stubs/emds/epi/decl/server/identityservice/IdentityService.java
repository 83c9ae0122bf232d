/*
 * Plain stand-in of the engine: the service of identifiers and sequences, by strategy name.
 */
package emds.epi.decl.server.identityservice;

public interface IdentityService
{
  /**
   * The strategy of that name, e.g. LOCALIDENT.
   */
  IdentifierStrategy getStrategy(String name);

  /**
   * The strategy of that name and type, e.g. EXT_SEQUENCE, an ExtNumberStrategy.
   */
  Object getStrategy(String name, Class<?> type);
}
