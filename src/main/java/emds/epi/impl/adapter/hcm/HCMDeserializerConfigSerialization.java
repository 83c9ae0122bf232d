/*
 * Stores an HCMDeserializerConfig as a version byte followed by the delimiter, the empty-values
 * flag and the message-type reference; both methods must keep this order.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HCMDeserializerConfigSerialization implements MessageParseConfigHandler {

	static final int VERSION = 0;

	@Override
	public void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException {
		HCMDeserializerConfig config = (HCMDeserializerConfig)original;
		// Writes the low byte of VERSION; readFromExternal reads and ignores it.
		out.write(VERSION);
		// getLineDelimiter never returns null, so an unset delimiter is stored as CRLF.
		StreamHelper.writeString(out, config.getLineDelimiter());
		StreamHelper.writeBoolean(out, config.isWriteEmptyValues());
		StreamHelper.writeReference(out, config.getMsgTypeRef());
	}

	@Override
	public void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException {
		HCMDeserializerConfig config = (HCMDeserializerConfig)original;
		in.read(); // version
		config.setLineDelimiter(StreamHelper.readString(in));
		config.setWriteEmptyValues(StreamHelper.readBoolean(in));
		config.setMsgTypeRef(StreamHelper.readReference(in, MessageType.class));
	}

}
