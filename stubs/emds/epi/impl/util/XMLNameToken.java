/*
 * Plain stand-in of the engine: turns a text, such as a column header, into an XML name.
 */
package emds.epi.impl.util;

public final class XMLNameToken
{
  private XMLNameToken()
  {
  }

  /**
   * Each character that an XML name cannot hold becomes '_', and a name that cannot start with its
   * first character gets a leading '_'; e.g. "1st name" gives "_1st_name", "" gives "_".
   */
  public static String normalizeName(String text)
  {
    StringBuilder name = new StringBuilder(text.length() + 1);
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      name.append(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' ? c : '_');
    }
    if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_'))
      name.insert(0, '_');
    return name.toString();
  }
}
