package emds.epi.impl.adapter.stream.segpars;

public class AnsiX12IUtil {

  /**
   * Segment terminator is the tilde; level 0 is '*' (data elements), level 1 is ':' (component
   * elements); '^' separates repetitions. X12 has no release character, so the escape character is
   * 0 (none).
   */
  public static final EncodingCharacters DEFAULT_ENCODING = new EncodingCharacters('~', "*:", (char) 0, '^', ' ');

}
