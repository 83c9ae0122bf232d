/*
 * Plain stand-in of the engine: DOM and XML-name helpers.
 */
package emds.epi.impl.util;

public final class XMLHelper
{
  private XMLHelper()
  {
  }

  /**
   * True when XML 1.0 allows the character in a document: tab, newline, carriage return, and from
   * 0x20 up to 0xFFFD (a surrogate is half of a character above 0xFFFF, which XML allows).
   */
  public static boolean isValidXMLChar(char c)
  {
    return c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0xFFFD);
  }
}
