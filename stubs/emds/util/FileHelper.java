/*
 * Plain stand-in of the engine: reads a file's text.
 */
package emds.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class FileHelper
{
  /**
   * The file's text in the platform's encoding.
   */
  public static String readStringContent(File file) throws IOException
  {
    return readStringContent(file, Charset.defaultCharset().name());
  }

  public static String readStringContent(File file, String encoding) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()), encoding);
  }
}
