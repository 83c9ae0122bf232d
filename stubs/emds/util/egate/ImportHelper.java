/*
 * Plain stand-in of the engine: helpers for importing descriptions of foreign formats. The
 * escaped representation of a text writes a backslash as \\, a quote as \", CR, LF, tab,
 * backspace and form feed as \r \n \t \b \f and other control characters as \xHH; any other
 * escaped character stands for itself.
 */
package emds.util.egate;

public class ImportHelper
{
  /**
   * The index of the '_' that separates a node's short name from its description, as in
   * "PID_Patient_ID" (3); -1 when the name has none: when the part before the first '_' is not
   * made of upper case letters, digits and '.', or is the parent's own name.
   */
  public static int split(String parentName, String name)
  {
    int idx = name.indexOf('_');
    if (idx <= 0 || idx == name.length() - 1)
      return -1;
    String head = name.substring(0, idx);
    if (head.equals(parentName))
      return -1;
    for (int i = 0; i < idx; i++)
    {
      char c = head.charAt(i);
      if (!(c >= 'A' && c <= 'Z') && !Character.isDigit(c) && c != '.')
        return -1;
    }
    return idx;
  }

  /**
   * The characters of an escaped representation.
   */
  public static String decodeRepr(String repr)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < repr.length(); i++)
    {
      char c = repr.charAt(i);
      if (c != '\\' || i + 1 == repr.length())
      {
        result.append(c);
        continue;
      }
      c = repr.charAt(++i);
      switch (c)
      {
      case 'r':
        c = '\r';
        break;
      case 'n':
        c = '\n';
        break;
      case 't':
        c = '\t';
        break;
      case 'b':
        c = '\b';
        break;
      case 'f':
        c = '\f';
        break;
      case 'x':
        c = (char) Integer.parseInt(repr.substring(i + 1, i + 3), 16);
        i += 2;
        break;
      }
      result.append(c);
    }
    return result.toString();
  }

  /**
   * The escaped representation of the characters.
   */
  public static String encodeRepr(String text)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
      case '\\':
      case '"':
        result.append('\\').append(c);
        break;
      case '\r':
        result.append("\\r");
        break;
      case '\n':
        result.append("\\n");
        break;
      case '\t':
        result.append("\\t");
        break;
      case '\b':
        result.append("\\b");
        break;
      case '\f':
        result.append("\\f");
        break;
      default:
        if (Character.isISOControl(c))
          result.append(String.format("\\x%02x", (int) c));
        else
          result.append(c);
      }
    }
    return result.toString();
  }

  /**
   * Escapes an escaped representation for a list of escape pairs "serialized=internal;...": a
   * backslash before each ';' and '='.
   */
  public static String escape(String repr)
  {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < repr.length(); i++)
    {
      char c = repr.charAt(i);
      if (c == ';' || c == '=')
        result.append('\\');
      result.append(c);
      if (c == '\\' && i + 1 < repr.length())
        result.append(repr.charAt(++i));
    }
    return result.toString();
  }
}
