package emds.epi.impl.adapter.stream.filter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The input stream to tranform blocked content into lines. 
 * <p>
 * The input stream is supposed to be a stream with length divisor of {@link #blocksize} and each
 * block being terminated with CRLF. The stream is considered text, that means any CR is a line
 * separator character and any LF is the start of a new line, of course all blocks are supposed
 * to be filled with lines.
 */
public class UnblockStream extends InputStream {

  /** The input stream with the data to be read */
  private InputStream in;
  /** The length of a block */
  private final int blocksize;
  
  /** The current line number (starting at 1) */
  private int lineNr;
  /** The number of characters read in the current line */
  private int colNr;
  
  /** The number of bytes read in the current block */
  private int bytecol;
  /** Flag to show if CR has been read */
  private boolean crRead;
  /** Temporarily stored exception to protect against re-reading of the input stream in case of errors  */
  private IOException failure;
  
  /**
   * Create the stream for the given case.
   * 
   * @param in The controlled input stream.
   * @param blocksize The fixed size of the blocks.
   */
  public UnblockStream(InputStream in, int blocksize) {
    this.in = in;
    this.blocksize = blocksize;
    
    this.bytecol = 0;
    this.crRead = false;
    this.lineNr = 1;
    this.colNr = 0;
    this.failure = null;
  }
  
  /*
   * (non-Javadoc)
   * @see java.io.InputStream#read()
   */
  @Override
  public int read() throws IOException {
    // Once a block end is broken, every later read rethrows the same exception instead of reading
    // on.
    if (failure != null) throw failure;
    
    int c = in.read();
    if (c == -1) return -1;
    
    // After blocksize bytes, the next two must be CR LF. They are dropped, and counting restarts
    // with the byte that follows.
    if (bytecol == blocksize) {
      int next = in.read();
      if ((c != 13) || (next != 10)) {
        failure = new IOException("SAP unblock stream expected cr lf at line " + lineNr + " column " + colNr);
        throw failure;
      }
      // else skip block end and restart
      bytecol = 0;
      c = in.read();
    }
    ++bytecol;
    
    if (c == 10) {
      // A CR LF in the data ends the block early, so the byte count restarts.
      if (crRead) bytecol = 0; // real end of line
      colNr = 0;
      ++lineNr;
    }
    else if (crRead) {
      // means block end without previous LF
      colNr = 0;
      // A CR not followed by LF also counts as a line end.
      ++lineNr;
    }
    else ++colNr;
    
    // Remembered so that the next byte can be checked against LF.
    crRead = (c == 13);
    return c;
  }
  
  /**
   * Get the number of the current line read from the stream.
   * 
   * @return The line number starting with 1.
   */
  public int getLineNumber() { return lineNr; }

  /*
   * (non-Javadoc)
   * @see java.io.InputStream#available()
   */
  @Override
  public int available() throws IOException {
    return in.available();
  }

  /*
   * (non-Javadoc)
   * @see java.io.InputStream#close()
   */
  @Override
  public void close() throws IOException {
    in.close();
  }
}
