package emds.epi.impl.adapter.stream.filter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Collapses newlines: each run of CR and LF bytes is read as one LF, so CR LF line ends become LF
 * and empty lines are dropped.
 */
public class CollapseNewlineInputStream extends FilterInputStream
{
  /** the byte read after a run of newline bytes, -2 when none is pending */
  private int pending = -2;

  public CollapseNewlineInputStream(InputStream in)
  {
    super(in);
  }

  private static boolean isNewline(int c)
  {
    return c == '\r' || c == '\n';
  }

  @Override
  public int read() throws IOException
  {
    int c;
    if (pending != -2)
    {
      c = pending;
      pending = -2;
      return c;
    }
    c = in.read();
    if (!isNewline(c))
      return c;
    do
    {
      c = in.read();
    }
    while (isNewline(c));
    pending = c;
    return '\n';
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;
    int n = 0;
    while (n < len)
    {
      int c = read();
      if (c == -1)
        return n == 0 ? -1 : n;
      b[off + n++] = (byte) c;
    }
    return n;
  }

  @Override
  public long skip(long n) throws IOException
  {
    long skipped = 0;
    while (skipped < n && read() != -1)
      skipped++;
    return skipped;
  }

  @Override
  public boolean markSupported()
  {
    return false;
  }
}
