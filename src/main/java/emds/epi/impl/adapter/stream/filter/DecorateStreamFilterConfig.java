package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.modell.StreamStepConfig;

import java.util.Arrays;

/**
 * Configuration settings for the DecorateStreamFilter.
 */
public class DecorateStreamFilterConfig extends StreamStepConfig {

    /** Binary data to be written before the message. */
    private String encodedMessageStart = null;
    /** Binary data to be written after the message. */
    private String encodedMessageEnd = null;

    /**
     * Get the start bytes.
     * @return Escape encoded data.
     */
    public String getEncodedMessageStart() {
        return encodedMessageStart;
    }

    /**
     * Set bytes to be written before the message.
     * @param encodedMessageStart Escape encoded data.
     */
    public void setEncodedMessageStart(String encodedMessageStart) {
        this.encodedMessageStart = encodedMessageStart;
    }

    /**
     * Get the end bytes.
     * @return Escape encoded data.
     */
    public String getEncodedMessageEnd() {
        return encodedMessageEnd;
    }

    /**
     * Set bytes to be written after the message.
     * @param encodedMessageEnd Escape encoded data.
     */
    public void setEncodedMessageEnd(String encodedMessageEnd) {
        this.encodedMessageEnd = encodedMessageEnd;
    }
    
    /**
     * Convert a string consisting of Latin-1 chars and C-style escape codes
     * to an array of bytes: each char is converted into a byte.
     * Basically, the string is copied char by char into the result byte array.
     * A backslash starts a escape code: <code>\\</code> is converted into a single backslash.
     * The escape codes <code>\\b</code>, <code>\\f</code>, <code>\\n</code>, <code>\\r</code>, 
     * and <code>\\t</code> are interpreted as Backspace, Formfeed, Linefeed, CR, Tab, respectively.
     * The escape code <code>\\x</code> with two hex nibbles is interpreted as escape code for one byte;
     * <code>\\x</code> not followed by a hex nibble yields the character 'x'.
     * A backslash at the end is ignored.
     * If an invalid escape code (any other character after a backslash, or <code>\x</code>
     * followed by an incomplete hex value) is encountered, the parsing
     * stops and <code>null</code> is returned.
     * 
     * @param   repr    The Latin-1 encoded string to parse.
     * @return  The byte array containing the binary rep of the string.
     */
    public static byte[] parseBytes(String repr) {
        // Each char yields at most one byte and escapes shrink the output, so an array of the
        // input length never overflows. It is trimmed to resultlen at the end; for example, "\x41"
        // is four chars and gives one byte.
        int maxpos = repr.length();
        int sourcecol = 0;
        byte[] result = new byte[maxpos];
        int resultlen = 0;
        int c = 0;
        for (int pos = sourcecol; pos < maxpos; pos++) {
            c = repr.charAt(pos);
            if (c == '\\') {
                if (++pos >= maxpos) {
                    break;
                }
                c = repr.charAt(pos);
                switch (c) {
                    case '\\':  c = '\\'; break;
                    case 'b':   c = 8; break;
                    case 'f':   c = 12; break;
                    case 'n':   c = '\n'; break;
                    case 'r':   c = '\r'; break;
                    case 't':   c = '\t'; break;
                    case 'x':
                        // If \x sits at the end or is followed by a non-hex char, c stays 'x'. The
                        // 'x' is emitted and the next char is read normally.
                        if (pos+1 < maxpos) {
                            char c2 = repr.charAt(pos+1);
                            if (Character.digit(c2, 16) >= 0) {
                                sourcecol = pos+1;
                                // Exactly two hex chars are required. A trailing "\x4" returns
                                // null here, and "\x4g" returns null through the
                                // NumberFormatException.
                                if (repr.length() >= sourcecol + 2) {
                                    String sval = repr.substring(sourcecol, sourcecol+2);
                                    try {
                                        c = Integer.parseInt(sval, 16);
                                        sourcecol += 2;
                                        // pos is left on the last consumed nibble so that the
                                        // loop's pos++ moves past it. For "\x41Z", the 'x' is at
                                        // 1, the nibbles are at 2 and 3, pos becomes 3, and 'Z' at
                                        // 4 is read next.
                                        pos = sourcecol - 1;
                                    }
                                    catch (NumberFormatException e) {
                                        return null;
                                    }
                                }
                                else {
                                    return null;
                                }
                            }
                        }
                        break;
                    default:
                        return null;
                }
            }
            if (c < 0) {
                return null;
            }
            result[resultlen++] = (byte)(c & 0xff);
        }
        return Arrays.copyOf(result, resultlen);
    }

    /**
     * Encode a byte array into a String: each byte is converted into a char (unchecked!).
     * Character codes below 32 are converted into escape codes if possible:
     * Backspace, Formfeed, Linefeed, CR, Tab, otherwise, <code>\x</code> followed by two hex nibbles.
     * Backslashes are doubled.
     * In summary, any byte value is converted into a printable ASCII string (as a subset of Latin-1).
     * @param bytes The bytes to encode.
     * @return The encoded string, or <code>null</code> if the array is empty.
     */
    public static String encodeBytes(byte[] bytes) {
        int maxpos = bytes.length;
        // An empty array gives null, so encoding the result of parsing "" yields null, which
        // DecorateStreamFilter treats as no bytes to write.
        if (maxpos == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder(4*maxpos);
        for (int pos = 0; pos < maxpos; pos++) {
            int c = bytes[pos] & 0xff;
            // Only codes 0..31 are escaped. Codes 32..255 are emitted as the char with the same
            // code, with backslash doubled.
            if (c <= 31) {
                switch (c) {
                    case 0x08:  // backspace (^H)
                        builder.append("\\b");
                        break;
                    case 0x0C:  // form feed (^L)
                        builder.append("\\f");
                        break;
                    case 0x0A:  // line feed (^J)
                        builder.append("\\n");
                        break;
                    case 0x0D:  // CR (^M)
                        builder.append("\\r");
                        break;
                    case 0x09:  // tab (^I)
                        builder.append("\\t");
                        break;
                    default:
                        builder.append("\\x");
                        // Escapes always have two lowercase nibbles, so 0x1B gives "\x1b", which
                        // parseBytes reads back as one byte.
                        int n1 = (c >> 4) & 0xf;
                        int n2 = c & 0xf;
                        c = (n1 < 10)  ?  0x30 + n1  :  0x61 + (n1-10);
                        builder.append((char)c);
                        c = (n2 < 10)  ?  0x30 + n2  :  0x61 + (n2-10);
                        builder.append((char)c);
                        break;
                }
            }
            else {
                // The doubled backslash reads back as a single backslash in parseBytes, so the
                // encoding round-trips.
                if (c == '\\') {
                    builder.append('\\');
                }
                builder.append((char)c);
            }
        }
        return builder.toString();
    }

}
