/*
 * Plain stand-in of the engine: a set of characters.
 */
package emds.util;

import java.util.BitSet;

public class CharacterClass
{
  private final BitSet chars = new BitSet();

  public void add(char c)
  {
    chars.set(c);
  }

  public void or(CharacterClass other)
  {
    chars.or(other.chars);
  }

  public boolean contains(char c)
  {
    return chars.get(c);
  }

  /**
   * The characters of a range text such as "A-Za-z" or "0-9_\-": single characters and ranges
   * X-Y; a backslash takes the next character as it is.
   */
  public static CharacterClass parseCharacterRange(String range)
  {
    CharacterClass result = new CharacterClass();
    int i = 0;
    while (i < range.length())
    {
      char from = range.charAt(i++);
      if (from == '\\' && i < range.length())
        from = range.charAt(i++);
      char to = from;
      if (i + 1 < range.length() && range.charAt(i) == '-')
      {
        to = range.charAt(i + 1);
        i += 2;
        if (to == '\\' && i < range.length())
          to = range.charAt(i++);
      }
      result.chars.set(from, to + 1);
    }
    return result;
  }
}
