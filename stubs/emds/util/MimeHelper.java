/*
 * Plain stand-in of the engine: reads the charset parameter of a content type; JavaMail's
 * ContentType does the parsing.
 */
package emds.util;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public final class MimeHelper
{
  private MimeHelper()
  {
  }

  /**
   * The charset parameter, null when there is none or the content type is malformed.
   */
  public static String getCharset(String contentType)
  {
    try
    {
      return new ContentType(contentType).getParameter("charset");
    }
    catch (ParseException e)
    {
      return null;
    }
  }
}
