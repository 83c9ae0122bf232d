/*
 * Plain stand-in of the engine: Base64 codec streams; the JDK's java.util.Base64 does the coding.
 */
package emds.epi.impl.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;

public class Base64
{
  /** option of InputStream: decode what is read */
  public static final int DECODE = 0;

  private Base64()
  {
  }

  /**
   * Decodes Base64 text (line breaks allowed) while it is read.
   */
  public static class InputStream extends FilterInputStream
  {
    public InputStream(java.io.InputStream in, int options)
    {
      super(java.util.Base64.getMimeDecoder().wrap(in));
    }
  }

  /**
   * Encodes what is written as Base64 lines of 76 characters; close writes the last characters.
   */
  public static class OutputStream extends FilterOutputStream
  {
    public OutputStream(java.io.OutputStream out)
    {
      super(java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).wrap(out));
    }

    @Override
    public void write(byte[] b, int off, int len) throws java.io.IOException
    {
      out.write(b, off, len);
    }
  }
}
