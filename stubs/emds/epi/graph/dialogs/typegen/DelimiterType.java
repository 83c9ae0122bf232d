/*
 * Plain stand-in of the engine: the kind of a delimiter, a separator (Normal) or the repetition
 * of an element (Repeat).
 */
package emds.epi.graph.dialogs.typegen;

public enum DelimiterType
{
  Normal, Repeat
}
