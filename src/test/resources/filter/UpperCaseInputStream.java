import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** A user's inbound stream class of a test scenario: reads ASCII letters as upper case. */
public class UpperCaseInputStream extends FilterInputStream {
  public UpperCaseInputStream(InputStream in) {
    super(in);
  }

  @Override
  public int read() throws IOException {
    int b = super.read();
    return b < 0 ? b : Character.toUpperCase(b);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int count = super.read(buffer, offset, length);
    for (int i = offset; i < offset + count; i++)
      buffer[i] = (byte) Character.toUpperCase(buffer[i]);
    return count;
  }
}
