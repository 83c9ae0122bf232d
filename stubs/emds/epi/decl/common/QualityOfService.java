/*
 * Plain stand-in of the engine: how persistently a message is kept.
 */
package emds.epi.decl.common;

public enum QualityOfService
{
  /** not persisted */
  VOLATILE,
  /** persisted */
  PERSISTENT
}
