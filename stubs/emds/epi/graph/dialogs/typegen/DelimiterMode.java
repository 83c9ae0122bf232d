/*
 * Plain stand-in of the engine: how a delimiter is applied: allowed (Allow), always written and
 * required (Force), or always written but not required (Cheer).
 */
package emds.epi.graph.dialogs.typegen;

public enum DelimiterMode
{
  Allow, Force, Cheer
}
