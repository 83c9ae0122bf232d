/*
 * Writes an HL7InConfig to a stream, and reads it back, as one version byte followed by fields in
 * a fixed order. readFromExternal must consume the fields in exactly the order writeToExternal
 * produces them. The four fields at the end are read only when the stored version is at least 1.
 */
package emds.epi.impl.adapter.hl7;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HL 7 serilization configuration.
 *
 *
 */
public class HL7InConfigSerialization implements MessageParseConfigHandler {

    /**
     * Stream format version. New fields belong at the end and need a matching version check in
     * readFromExternal so older streams still load.
     */
    static final int VERSION = 1;

    @Override
    public void writeToExternal(final MessageSerializationConfig original, final OutputStream out)
            throws IOException {
        final HL7InConfig config = (HL7InConfig) original;
        // OutputStream.write(int) writes only the low eight bits, so the version must stay below
        // 256.
        out.write(VERSION);

        StreamHelper.writeBoolean(out, config.isDynamic());
        StreamHelper.writeString(out, config.getMessageTypePattern());
        StreamHelper.writeString(out, config.getEncoding());
        StreamHelper.writeBoolean(out, config.isLax());
        StreamHelper.writeBoolean(out, config.isCreateEmptyElements());
        StreamHelper.writeInt(out, config.getMaxSegmentNameLen());
        StreamHelper.writeBoolean(out, config.isCheckNameLen());
        StreamHelper.writeBoolean(out, config.isCheckNameChars());
        StreamHelper.writeBoolean(out, config.isDontParseSimpleFields());

        StreamHelper.writeInt(out, config.getPimaryMessageLookupMode());

        // Written through the getter, so a config without an alternate pattern stores -1 here
        // whatever mode it holds.
        StreamHelper.writeInt(out, config.getAlternateMessageLookupMode());
        StreamHelper.writeString(out, config.getAlternateMessageTypePattern());
        StreamHelper.writeBoolean(out, config.isValidateMessage());
    }

    @Override
    public void readFromExternal(final MessageSerializationConfig original, final InputStream in)
            throws IOException {
        final HL7InConfig config = (HL7InConfig) original;
        // A version below 1 skips the last block, leaving the lookup modes, the alternate pattern
        // and the validation flag at the config's current values.
        final int version = in.read();

        config.setDynamic(StreamHelper.readBoolean(in));
        config.setMessageTypePattern(StreamHelper.readString(in));
        config.setEncoding(StreamHelper.readString(in));
        config.setLax(StreamHelper.readBoolean(in));
        config.setCreateEmptyElements(StreamHelper.readBoolean(in));
        config.setMaxSegmentNameLen(StreamHelper.readInt(in));
        config.setCheckNameLen(StreamHelper.readBoolean(in));
        config.setCheckNameChars(StreamHelper.readBoolean(in));
        config.setDontParseSimpleFields(StreamHelper.readBoolean(in));

        if (version >= 1) {
            config.setPimaryMessageLookupMode(StreamHelper.readInt(in));

            config.setAlternateMessageLookupMode(StreamHelper.readInt(in));
            config.setAlternateMessageTypePattern(StreamHelper.readString(in));
            config.setValidateMessage(StreamHelper.readBoolean(in));
        }
    }
}
