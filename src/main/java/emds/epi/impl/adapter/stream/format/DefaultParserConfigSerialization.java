/*
 * Writes a DefaultParserConfig to a byte stream and reads it back: one version byte, then the
 * message type reference, encoding, buffer size and cardinality flag, in that order. Reading must
 * consume the fields in exactly the write order, because nothing in the stream marks where each
 * field starts.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DefaultParserConfigSerialization implements MessageParseConfigHandler {

	final static int VERSION = 0;
	
	@Override
	public void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException {
		DefaultParserConfig config = (DefaultParserConfig)original;
		// OutputStream.write(int) writes only the low eight bits, so VERSION is stored as a single
		// byte.
		out.write( DefaultParserConfigSerialization.VERSION);
		StreamHelper.writeReference(out, config.getMsgTypeRef());
		StreamHelper.writeString(out, config.getEncoding());
		StreamHelper.writeInt(out, config.getBufferSize());
		StreamHelper.writeBoolean(out, config.isCheckCardinality());
	}

	@Override
	public void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException {
		DefaultParserConfig config = (DefaultParserConfig)(original);
		// The version byte is read and discarded so that the fields which follow line up.
		in.read();
		config.setMsgTypeRef(StreamHelper.readReference(in, MessageType.class));
		config.setEncoding(StreamHelper.readString(in));
		config.setBufferSize(StreamHelper.readInt(in));
		config.setCheckCardinality(StreamHelper.readBoolean(in));

	}
}
