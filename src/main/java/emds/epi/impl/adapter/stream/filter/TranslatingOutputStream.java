package emds.epi.impl.adapter.stream.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Filter to translate characters
 */
public class TranslatingOutputStream extends FilterOutputStream {
  
  /** Translation table from character code to bytes, null to keep the byte, empty to skip */
  private byte[][] replacements;
  
  /**
   * Create a filter for the given translations.
   * 
   * @param out The stream receiving the translated data
   * @param replacements The replacement bytes indexed by byte value
   */
  public TranslatingOutputStream(OutputStream out, byte[][] replacements) {
    super(out);
    this.replacements = replacements;
  }

  /* (non-Javadoc)
   * @see java.io.OutputStream#write(int)
   */
  @Override
  public void write(int value) throws IOException {
    // Masks to 0..255 so negative byte values index the 256-entry table, e.g. -28 becomes 0xe4.
    int idx = value & 0xFF;
    byte[] replacement = replacements[idx];
    // A null entry passes the byte through unchanged; an empty entry writes nothing.
    if (replacement == null) out.write(idx);
    else if (replacement.length > 0) out.write(replacement);
  }
}
