/*
 * Writes a CSV deserializer configuration to a binary stream and reads it back into an existing
 * configuration object. A version byte comes first, followed by encoding, separator, quote
 * character, skip count, message type reference, dynamic lookup flag, header names, element names
 * and skip-empty flag. readFromExternal must consume the fields in exactly the order
 * writeToExternal produces them, because there are no field tags. Both methods cast the given
 * configuration to CSVDeSerializerConfig.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CSVDeSerializerConfigSerialization implements MessageParseConfigHandler {

    final static int VERSION = 0;

    @Override
    public void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException {
        CSVDeSerializerConfig config = (CSVDeSerializerConfig) original;
        // OutputStream.write(int) writes only the low eight bits, so this is one byte.
        out.write(VERSION);
        StreamHelper.writeString(out, config.getEncoding());
        StreamHelper.writeString(out, config.getSeparator());
        StreamHelper.writeChar(out, config.getQuoteChar());
        StreamHelper.writeInt(out, config.getSkip());
        StreamHelper.writeReference(out, config.getMsgTypeRef());
        StreamHelper.writeBoolean(out, config.isDynamicColumnLookup());
        StreamHelper.writeStringArray(out, config.getHeaderNames());
        StreamHelper.writeStringArray(out, config.getElementNames());
        StreamHelper.writeBoolean(out, config.isSkipEmptyFields());
    }

    @Override
    public void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException {
        CSVDeSerializerConfig config = (CSVDeSerializerConfig) original;
        // The version byte is read and discarded; its value is not checked before the fields are
        // read.
        in.read(); // version
        config.setEncoding(StreamHelper.readString(in));
        config.setSeparator(StreamHelper.readString(in));
        config.setQuoteChar(StreamHelper.readChar(in));
        config.setSkip(StreamHelper.readInt(in));
        config.setMsgTypeRef(StreamHelper.readReference(in, MessageType.class));
        config.setDynamicColumnLookup(StreamHelper.readBoolean(in));
        config.setHeaderNames(StreamHelper.readStringArray(in));
        config.setElementNames(StreamHelper.readStringArray(in));
        config.setSkipEmptyFields(StreamHelper.readBoolean(in));
    }

}
