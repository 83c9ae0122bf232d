/*
 * Plain stand-in of the engine: the text form of a message digest.
 */
package emds.util;

import java.util.Base64;
import java.util.HexFormat;

public final class MessageCheckSum
{
  private MessageCheckSum()
  {
  }

  /**
   * The digest as lower case hex digits, or Base64 encoded.
   */
  public static String encode(byte[] digest, boolean asHex)
  {
    return asHex ? HexFormat.of().formatHex(digest) : Base64.getEncoder().encodeToString(digest);
  }
}
