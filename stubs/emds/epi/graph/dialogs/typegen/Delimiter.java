/*
 * Plain stand-in of the engine: one delimiter of a delimited format: its level in the element
 * tree, its type, its characters in their escaped representation (as ImportHelper.encodeRepr
 * writes them), and its modes for missing elements (optMode) and after the last element
 * (terminatorMode).
 */
package emds.epi.graph.dialogs.typegen;

import emds.util.egate.ImportHelper;

public class Delimiter
{
  private final int level;
  private final DelimiterType type;
  private final String repr;
  private final DelimiterMode optMode;
  private final DelimiterMode terminatorMode;

  /**
   * The fourth argument is the engine's; this stand-in keeps no use for it.
   */
  public Delimiter(int level, DelimiterType type, String repr, int size, DelimiterMode optMode,
      DelimiterMode terminatorMode)
  {
    this.level = level;
    this.type = type;
    this.repr = repr;
    this.optMode = optMode;
    this.terminatorMode = terminatorMode;
  }

  public int getLevel()
  {
    return level;
  }

  public DelimiterType getType()
  {
    return type;
  }

  public String getRepr()
  {
    return repr;
  }

  /**
   * The delimiter's characters, decoded from the representation.
   */
  public String getChars()
  {
    return ImportHelper.decodeRepr(repr);
  }

  public DelimiterMode getOptMode()
  {
    return optMode;
  }

  public DelimiterMode getTerminatorMode()
  {
    return terminatorMode;
  }
}
