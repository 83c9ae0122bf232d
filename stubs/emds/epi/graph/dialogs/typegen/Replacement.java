/*
 * Plain stand-in of the engine: an escape pair of a delimited format, the serialized form and the
 * internal character(s) it stands for.
 */
package emds.epi.graph.dialogs.typegen;

import emds.util.egate.ImportHelper;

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
   * Decodes the pairs "serialized=internal", separated by ';'. Each side is an escaped
   * representation (ImportHelper.decodeRepr), so \; \= and \\ give ; = and \. A part without
   * '=' is no pair and is skipped.
   */
  public static List<Replacement> decodeEscapes(String encoded)
  {
    List<Replacement> result = new ArrayList<Replacement>();
    int start = 0;
    int equals = -1;
    for (int i = 0; i <= encoded.length(); i++)
    {
      char c = i < encoded.length() ? encoded.charAt(i) : ';';
      if (c == '\\' && i + 1 < encoded.length())
        i++;
      else if (c == '=' && equals < 0)
        equals = i;
      else if (c == ';')
      {
        if (equals >= 0)
          result.add(new Replacement(ImportHelper.decodeRepr(encoded.substring(start, equals)),
              ImportHelper.decodeRepr(encoded.substring(equals + 1, i))));
        start = i + 1;
        equals = -1;
      }
    }
    return result;
  }
}
