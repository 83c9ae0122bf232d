package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.epi.decl.server.communicationengine.StreamSplitter;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a StreamSplitter to read EDI-files. The class splits 
 * EDI-files into single messages. The stream has to start with "UN"; if it starts
 * with an UNA-segment, the ninth character of the stream is used as segment-separator,
 * otherwise the configured segment-separator is used.
 * Every message ends with the segment-separator, followed by "UNZ" 
 * or by any segment starting with "UNH".
 */
public class EDIFileSplitter implements StreamSplitter {
    
    /** Initial size of message buffer */
    public static final int BUFSIZE = 1024;
    
    /** configuration */
    public EDISplitterConfig config;
    /** input stream */
    private InputStream input;
    /** segment separator */
    private int sep;
    /** look ahead buffer */
    private byte[] buffer;
    /** used count of look ahead buffer */
    private int bufCnt;
    /** Is true, if end of stream reached */
    private boolean atEnd;
    
    @Override
    public void configure(String processScenarioID, StreamSplitterConfig splitterConfig) throws EpiBaseException {
        this.config = (EDISplitterConfig) splitterConfig;
    }

    @Override
    public void start(InputStream input) throws EpiBaseException {
        // The configured separator applies unless a UNA segment overrides it below.
        sep = config.getSegmentSeparator();
        this.input = input;
        atEnd = false;
        // Nine bytes hold a complete UNA segment: "UNA" plus six service characters, the last of
        // which is the segment separator.
        buffer = new byte[9];
        try {
            // A single read; fewer than three bytes, including -1 for an empty stream, fails the
            // "UN" check.
            bufCnt = input.read(buffer, 0, 9); // initialize look ahead buffer
            char c1 = 0;
            char c2 = 0;
            char c3 = 0;
            if (bufCnt >= 3) {
                c1 = (char) buffer[0];
                c2 = (char) buffer[1];
                c3 = (char) buffer[2];
            }
            if ((c1 != 'U') || (c2 != 'N')) {
                throw new ConfigurationException(
                        LocalizedStringRepository.get("exception.no_edi_message"));
            }
            // We have an UNA-segment, its last character is the segment separator
            if (c3 == 'A') {
                if (bufCnt < 9) {
                    throw new ConfigurationException(
                            LocalizedStringRepository.get("exception.invalid_una_segment_of_edi_message"));
                }
                sep = buffer[8];
                // Discarding the look-ahead drops the UNA segment from output. Otherwise the nine
                // bytes already read begin the first message.
                bufCnt = 0;
            }
        } catch (IOException e) {
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.failed_to_split_edi_message"), e, true);
        }
    }

    /**
     * Copies bytes up to a separator followed by "UNH" or "UNZ". Up to three bytes read past the
     * separator stay in buffer and are prefixed to the next message. Example: "...'UNH..." ends
     * the message at "'", and "UNH" starts the next one.
     */
    private boolean nextMessage(ByteArrayOutputStream out) throws IOException {
        if (atEnd) {
            return false;
        }
        int bi = input.read();
        if (bi == -1) {
            atEnd = true;
        }
        if (atEnd) {                // now end is reached so no message will follow
            return false;
        }
        while (bi >= 0) {
            if (bufCnt > 0) {
                out.write(buffer, 0, bufCnt);
                bufCnt = 0;
            }
            out.write(bi);
            if (bi == sep) {
                int b1 = input.read();
                if (b1 == -1) {
                    return true;
                }
                buffer[bufCnt++] = (byte) b1;
                if (b1 == 'U') {
                    int b2 = input.read();
                    if (b2 == -1) {
                        return true;
                    }
                    buffer[bufCnt++] = (byte) b2;
                    if (b2 == 'N') {
                        int b3 = input.read();
                        if (b3 == -1) {
                            return true;
                        }
                        buffer[bufCnt++] = (byte) b3;
                        if (b3 == 'H') {
                            return true;
                        } else if (b3 == 'Z') {
                            // After "UNZ" no further message is returned, and the rest of the
                            // stream is left unread.
                            atEnd = true;
                            return true;
                        }
                    }
                }
            }
            bi = input.read();
        }
        // The stream ended without a message boundary, so the collected bytes form the last
        // message.
        return true;
    }
    
    @Override
    public InputStream next() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFSIZE);
        if (!nextMessage(out)) {
            return null;                // end is reached, no further message
        }
        byte[] buffer = out.toByteArray();
        // Only the third byte is tested; a leading message whose third byte is 'B' is skipped, at
        // most once per call.
        if (config.isSkipUNBSegment() && buffer.length >= 3) {
            char c3 = (char) buffer[2];
            // We have an UNB-segment, so skip it and read the following message
            if (c3 == 'B') {
                out = new ByteArrayOutputStream(BUFSIZE);
                if (!nextMessage(out)) {
                    // The skipped segment was the last message in the stream.
                    return null;        // end is reached after a message was read
                }
                buffer = out.toByteArray();
            }
        }
        return new ByteArrayInputStream(buffer);
    }
    
}
