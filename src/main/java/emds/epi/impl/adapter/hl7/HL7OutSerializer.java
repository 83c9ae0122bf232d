/*
 * Writes a Message as HL7 text through one of two leveled writers built in configure, both
 * wrapping a single HL7Writer that carries the segment-name, escaping, ignore-sequence and
 * message-type settings from HL7OutConfig. configure must run before serializeMessage or
 * getCharsetName, since config and leveledWriter stay null until then. serializeMessage wraps the
 * caller's stream in a PrintStream with the configured encoding and hands it to the leveled
 * writer. A stream error or an unknown encoding becomes a TechnicalException.
 */
package emds.epi.impl.adapter.hl7;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.HL7Util;
import emds.epi.impl.adapter.stream.segpars.HL7Writer;
import emds.epi.impl.adapter.stream.segpars.LeveledDynamicWriter;
import emds.epi.impl.adapter.stream.segpars.LeveledTypedWriter;
import emds.epi.impl.adapter.stream.segpars.LeveledWriter;
import emds.epi.impl.adapter.stream.segpars.MessageTypeResolver;
import emds.util.LocalizedStringRepository;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * implements a {@link MessageSerializer} to write a {@link Message} in hl7 text format. Depending on the configuration a
 * dynamic or a typed writer is used.
 *
 */
public class HL7OutSerializer implements MessageSerializer {

    static final String DEFAULT_FILE_ENDING = "hl7";

    private static Logger logger = Logger.getLogger("emds.runtime.adapter.hl7");

    private HL7OutConfig config;

    /**
     * Shared with leveledWriter, so the settings applied to it in configure also govern the output
     * of the dynamic or typed writer.
     */
    private HL7Writer hl7Callback;

    /**
     * Stays null until configure picks the dynamic or typed implementation.
     */
    private LeveledWriter leveledWriter = null;

    @Override
    public void configure(String scenarioId, MessageSerializationConfig configData) throws EpiBaseException {
        // The cast fails with ClassCastException for any other config type, and each call replaces
        // the writers built by a previous call.
        config = (HL7OutConfig) configData;
        hl7Callback = new HL7Writer();

        hl7Callback.setSegmentNameCheck(config.isCheckNameLen(), config.getMaxSegmentNameLen(),
                config.isCheckNameChars());
        hl7Callback.setDontEscapeDelimiters(config.isWriteDelimitersWithoutEscaping());
        hl7Callback.setSequencesToIgnore(config.getSequencesToIgnore());

        if (config.isDynamic()) {
            logger.log(Level.FINE, "Using dynamic serializer");
            leveledWriter = new LeveledDynamicWriter(HL7Util.DEFAULT_ENCODING, hl7Callback);
        } else {
            logger.log(Level.FINE, "Using typed serializer");
            // A negative alternate lookup mode yields a single resolver; otherwise the result is a
            // ChainedTypeResolver with the primary resolver added before the alternate one. Modes
            // 0 and 1 treat the pattern as a parameter pattern and mode 2 loads it as a class. A
            // failure here is not caught and propagates out of configure.
            final MessageTypeResolver typeResolver = MessageTypeLookupFactory.createTypeLookupFromConfiguration(
                    scenarioId, config.getPimaryMessageLookupMode(), config.getMessageTypePattern(),
                    config.getAlternateMessageLookupMode(), config.getAlternateMessageTypePattern());
            // The leveled writers get HL7Util.DEFAULT_ENCODING, while serializeMessage encodes the
            // stream with config.getEncoding().
            LeveledTypedWriter typedWriter = new LeveledTypedWriter(scenarioId, HL7Util.DEFAULT_ENCODING, hl7Callback,
                    config.isLax(), typeResolver);
            typedWriter.setStrictSegmentOrder(config.isCheckSegmentOrder());
            leveledWriter = typedWriter;
        }

        final String typePattern = config.getMessageTypePattern();
        try {
            // A second, separate resolver is built for the HL7Writer itself. A failure here is
            // only logged, and configure then returns without a resolver set on the HL7Writer.
            MessageTypeResolver typeResolver = MessageTypeLookupFactory.createTypeLookupFromConfiguration(scenarioId,
                    config.getPimaryMessageLookupMode(), config.getMessageTypePattern(),
                    config.getAlternateMessageLookupMode(), config.getAlternateMessageTypePattern());
            hl7Callback.setMessageTypeResolver(typeResolver);
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "failed to parse type pattern " + typePattern, e);
        }
    }

    @Override
    public String getCharsetName() {
        return config.getEncoding();
    }

    /**
     * returns content type String
     */
    @Override
    public String getContentType() {
        return "text/hl7";
    }

    @Override
    public String getDefaultFileEnding() {
        return DEFAULT_FILE_ENDING;

    }

    /**
     * returns false
     *
     * @see emds.epi.decl.server.communicationengine.MessageSerializer#isBinary()
     */
    @Override
    public boolean isBinary() {
        return false;
    }

    /**
     * Returns null, not an empty list.
     */
    @Override
    public List<AdapterDetailInfo> getState() throws EpiBaseException {
        // this serializer has no accumulating state
        return null;
    }

    @Override
    public void resetState() throws EpiBaseException {
    }

    @Override
    public void setTargetIsCreatedNew(final boolean writeIt) {
        // ignored
    }

    @Override
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties)
            throws EpiBaseException {
        // Delegates with a null HeaderCallback, which the four-argument overload never reads.
        serializeMessage(msgOut, out, requestProperties, null);
    }

    /**
     * serializes the given {@link Message} to the output stream using the configured encoding. If writing fails or the
     * encoding is not supported, a {@link TechnicalException} is thrown.
     *
     * @see emds.epi.decl.server.communicationengine.MessageSerializer#serializeMessage(emds.epi.decl.server.message.Message,
     *      java.io.OutputStream, java.util.Map, emds.epi.decl.server.communicationengine.HeaderCallback)
     */
    @Override
    public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties,
            HeaderCallback callback) throws EpiBaseException {
        logger.log(Level.FINE, "Serializing message {0} to hl7 format", msgOut.getMessageID());

        PrintStream writer = null;

        try {
            // Autoflush is on, and the PrintStream is never closed, so out stays open for the
            // caller.
            writer = new PrintStream(out, true, config.getEncoding());
            leveledWriter.serializeMessage(msgOut, writer, requestProperties);
            writer.flush();

            // PrintStream swallows IOExceptions and only records them, so this check after
            // flushing is where a write failure on out turns into a TechnicalException.
            if (writer.checkError()) {
                throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_hl7_message"),
                        true);
            }
        } catch (UnsupportedEncodingException e) {
            // Raised by the PrintStream constructor when the configured encoding name is
            // unsupported, before anything is written.
            throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_encoding_configured"), e,
                    false);
        }
    }

}
