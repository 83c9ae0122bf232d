package emds.epi.impl.adapter.stream.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream to filter words.
 */
public class TranslatingInputStream extends InputStream {
  
  private InputStream in;
  /**
   * Indexed by unsigned byte value, so 256 entries are needed. A null entry keeps the byte and an
   * empty one drops it.
   */
  private byte[][] replacements;
  private byte[] replacement;
  /**
   * Position of the next pending byte in replacement; 0 or less means nothing is pending.
   */
  private int nextIdx;
  
  /**
   * Create the stream for the given mappings
   * 
   * @param in The input stream with the data to be filtered.
   * @param replacements Map of replacement words of the bytes to be replaced.
   */
  public TranslatingInputStream(InputStream in, byte[][] replacements) {
    this.in = in;
    this.replacements = replacements;
    }
  
  /* (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    // Pending bytes of a multi-byte replacement are returned before any new input is read.
    if (nextIdx > 0) {
      byte nextByte = replacement[nextIdx++];
      if (replacement.length <= nextIdx) nextIdx = -1;
      return 0xff & nextByte;
    }
    
    int value = in.read();
    while (value != -1) {
      replacement = replacements[value];
      if (replacement == null) break;
      // Dropped bytes are skipped in a loop, so a run of them yields the next kept byte, or -1 at
      // end of stream.
      if (replacement.length == 0) {
        // skip the current byte
        value = in.read();
      }
      else if (replacement.length > 1) {
        nextIdx = 1;
        byte firstByte = replacement[0];
        // Masked to 0..255 so a byte like 0xe4 is not returned as a negative value.
        value = 0xff & firstByte;
        break;
      }
      else {
        byte firstByte = replacement[0];
        value = 0xff & firstByte;
        break;
      }
    }
    return value;
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    int bufCount = 0;
    // Adds the pending replacement bytes to what the source reports.
    if (nextIdx > 0) bufCount = replacement.length - nextIdx;
    return bufCount + in.available();
  }

  /* (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
    nextIdx = -1;
    in.close();
  }
  
  

}
