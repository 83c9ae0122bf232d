/*
 * Plain stand-in of the engine: a text template with $(NAME) placeholders, e.g.
 * "$(MSH.9.1)_$(MSH.9.2)", whose text is built from a map of values.
 */
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParameterParser
{
  /** the literal texts and the placeholder names, alternating, starting with a literal */
  private final List<String> parts = new ArrayList<String>();

  /**
   * @throws EpiBaseException when a placeholder is not closed
   */
  public ParameterParser(String pattern) throws EpiBaseException
  {
    String text = pattern == null ? "" : pattern;
    int pos = 0;
    int start;
    while ((start = text.indexOf("$(", pos)) >= 0)
    {
      int end = text.indexOf(')', start);
      if (end < 0)
        throw new ConfigurationException("no closing ) in " + text);
      parts.add(text.substring(pos, start));
      parts.add(text.substring(start + 2, end));
      pos = end + 1;
    }
    parts.add(text.substring(pos));
  }

  /**
   * The text, each placeholder replaced by its value; a name without value gives "".
   */
  public String buildTextString(Map<String, String> values)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < parts.size(); i++)
    {
      String part = i % 2 == 0 ? parts.get(i) : values == null ? null : values.get(parts.get(i));
      text.append(part == null ? "" : part);
    }
    return text.toString();
  }
}
