import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A user's outbound stream class of a test scenario: writes ASCII letters as upper case. */
public class UpperCaseOutputStream extends FilterOutputStream {
  public UpperCaseOutputStream(OutputStream out) {
    super(out);
  }

  @Override
  public void write(int b) throws IOException {
    out.write(Character.toUpperCase(b));
  }
}
