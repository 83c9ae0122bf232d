/*
 * Wraps an input stream and translates each byte it reads through a 256-entry table. The
 * constructor builds the table once by decoding every byte value with Cp1047 and encoding the
 * result as ISO-8859-1. Both read methods then use the same table.
 */
package emds.epi.impl.adapter.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Turns EBCDIC bytes (code page 1047, the Latin-1 set of EBCDIC) into ISO-8859-1 bytes, one byte
 * for one byte.
 */
public class EBCDIC2Latin1FilterStream extends FilterInputStream
{
  private static final String EBCDIC = "Cp1047";

  private final byte[] table = new byte[256];

  public EBCDIC2Latin1FilterStream(InputStream in) throws UnsupportedEncodingException
  {
    super(in);
    if (!Charset.isSupported(EBCDIC))
      throw new UnsupportedEncodingException(EBCDIC);
    byte[] all = new byte[256];
    for (int i = 0; i < 256; i++)
      all[i] = (byte) i;
    byte[] latin1 = new String(all, Charset.forName(EBCDIC)).getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(latin1, 0, table, 0, 256);
  }

  @Override
  public int read() throws IOException
  {
    int c = in.read();
    // The & 0xff keeps the result in 0..255, so a translated byte is never mistaken for -1, the
    // end of the stream.
    return c == -1 ? -1 : table[c] & 0xff;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    int n = in.read(b, off, len);
    // At the end of the stream n is -1, so the loop does not run and -1 is passed on.
    for (int i = off; i < off + n; i++)
      b[i] = table[b[i] & 0xff];
    return n;
  }
}
