/*
 * Plain stand-in of the engine: an escape pair of a delimited format, the serialized form and the
 * internal character(s) it stands for.
 */
package emds.epi.graph.dialogs.typegen;

import java.util.ArrayList;
import java.util.List;

public class Replacement
{
  private final String serialized;
  private final String internal;

  public Replacement(String serialized, String internal)
  {
    this.serialized = serialized;
    this.internal = internal;
  }

  public String getSerialized()
  {
    return serialized;
  }

  public String getInternal()
  {
    return internal;
  }

  /**
   * Decodes the pairs "serialized=internal", separated by ';'. A backslash escapes the next
   * character: \b, \f, \n, \r, \t and \xHH stand for their characters, any other character for
   * itself (so \; \= and \\ give ; = and \). A part without '=' is no pair and is skipped.
   */
  public static List<Replacement> decodeEscapes(String encoded)
  {
    List<Replacement> result = new ArrayList<Replacement>();
    StringBuilder part = new StringBuilder();
    String serialized = null;
    int length = encoded.length();
    for (int i = 0; i < length; i++)
    {
      char c = encoded.charAt(i);
      if (c == '\\' && i + 1 < length)
      {
        c = encoded.charAt(++i);
        switch (c)
        {
        case 'b':
          c = '\b';
          break;
        case 'f':
          c = '\f';
          break;
        case 'n':
          c = '\n';
          break;
        case 'r':
          c = '\r';
          break;
        case 't':
          c = '\t';
          break;
        case 'x':
          c = (char) Integer.parseInt(encoded.substring(i + 1, i + 3), 16);
          i += 2;
          break;
        }
        part.append(c);
      }
      else if (c == '=' && serialized == null)
      {
        serialized = part.toString();
        part.setLength(0);
      }
      else if (c == ';')
      {
        if (serialized != null)
          result.add(new Replacement(serialized, part.toString()));
        serialized = null;
        part.setLength(0);
      }
      else
        part.append(c);
    }
    if (serialized != null)
      result.add(new Replacement(serialized, part.toString()));
    return result;
  }
}
