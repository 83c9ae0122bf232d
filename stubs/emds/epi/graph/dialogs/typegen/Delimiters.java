/*
 * Plain stand-in of the engine: the delimiters of a delimited format, read from their serialized
 * form (the app-info defineDelimiter): entries separated by ';', each
 *
 *   LEVEL TYPE OPTMODE TERMINATORMODE REPR      e.g.  1 Normal Allow Force \r;2 Normal Allow Allow |
 *
 * with TYPE a DelimiterType, the modes DelimiterModes and REPR the rest of the entry, trimmed, in
 * the escaped representation of ImportHelper (\r, \n, \t, \\, \xHH; a ';' in it as \;). This form
 * carries no escape pairs (they come from the app-info escapePairs): the list of the delimiters'
 * escape replacements starts empty, and callers add to it.
 */
package emds.epi.graph.dialogs.typegen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Delimiters
{
  private final List<Delimiter> delimiters = new ArrayList<Delimiter>();
  private final List<Replacement> escapeReplacements = new ArrayList<Replacement>();

  /**
   * Reads the serialized delimiters; null or an empty text gives none.
   *
   * @throws IllegalArgumentException for an entry that is not of the form above
   */
  public Delimiters(String serialized)
  {
    if (serialized == null)
      return;
    for (String entry : split(serialized))
    {
      if (entry.trim().isEmpty())
        continue;
      String[] fields = entry.trim().split("\\s+", 5);
      if (fields.length < 5)
        throw new IllegalArgumentException("delimiter entry '" + entry + "' is not LEVEL TYPE OPTMODE TERMINATORMODE REPR");
      delimiters.add(new Delimiter(Integer.parseInt(fields[0]), DelimiterType.valueOf(fields[1]), fields[4].trim(), 0,
          DelimiterMode.valueOf(fields[2]), DelimiterMode.valueOf(fields[3])));
    }
    delimiters.sort(Comparator.comparingInt(Delimiter::getLevel).thenComparing(Delimiter::getType));
  }

  /**
   * The entries, split at each ';' that no backslash escapes.
   */
  private static List<String> split(String serialized)
  {
    List<String> entries = new ArrayList<String>();
    StringBuilder entry = new StringBuilder();
    for (int i = 0; i < serialized.length(); i++)
    {
      char c = serialized.charAt(i);
      if (c == ';')
      {
        entries.add(entry.toString());
        entry.setLength(0);
        continue;
      }
      entry.append(c);
      if (c == '\\' && i + 1 < serialized.length())
        entry.append(serialized.charAt(++i));
    }
    entries.add(entry.toString());
    return entries;
  }

  /**
   * The delimiter of the level and type, null when there is none.
   */
  public Delimiter get(int level, DelimiterType type)
  {
    for (Delimiter delimiter : delimiters)
    {
      if (delimiter.getLevel() == level && delimiter.getType() == type)
        return delimiter;
    }
    return null;
  }

  public List<Replacement> getEscapeReplacements()
  {
    return escapeReplacements;
  }

  /**
   * The delimiters by level, a level's Normal delimiter before its Repeat delimiter.
   */
  public Iterable<Delimiter> getOrderedList()
  {
    return delimiters;
  }

  public static String serialize(List<Delimiter> delimiters)
  {
    StringBuilder result = new StringBuilder();
    for (Delimiter delimiter : delimiters)
    {
      if (result.length() > 0)
        result.append(';');
      result.append(delimiter.getLevel()).append(' ').append(delimiter.getType()).append(' ')
          .append(delimiter.getOptMode()).append(' ').append(delimiter.getTerminatorMode()).append(' ');
      String repr = delimiter.getRepr();
      for (int i = 0; i < repr.length(); i++)
      {
        char c = repr.charAt(i);
        if (c == ';')
          result.append('\\');
        result.append(c);
        if (c == '\\' && i + 1 < repr.length())
          result.append(repr.charAt(++i));
      }
    }
    return result.toString();
  }
}
