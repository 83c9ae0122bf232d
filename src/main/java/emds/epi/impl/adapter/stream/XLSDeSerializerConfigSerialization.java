/*
 * Converts an XLSDeSerializerConfig to and from a byte stream: one version byte, then encoding,
 * sheet, skip, both empty-handling flags, the message type reference and the typed flag.
 * readFromExternal must read the fields in exactly the order writeToExternal writes them.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XLSDeSerializerConfigSerialization implements MessageParseConfigHandler {

	/**
	 * Written as the first byte of every serialized config.
	 */
	static final int VERSION = 0;
	
	public void writeToExternal(MessageSerializationConfig original,
			OutputStream out) throws IOException {
		
		XLSDeSerializerConfig config = (XLSDeSerializerConfig) original;
		
		// OutputStream.write(int) stores only the low-order byte, so the version fits in one byte.
		out.write(VERSION);
		StreamHelper.writeString(out, config.getEncoding());
		StreamHelper.writeInt(out, config.getSheet());
		StreamHelper.writeInt(out, config.getSkip());
		StreamHelper.writeBoolean(out, config.isIgnoreEmptyLines());
		StreamHelper.writeBoolean(out, config.isIgnoreEmptyCells());
		StreamHelper.writeReference(out, config.getMsgTypeRef());
		StreamHelper.writeBoolean(out, config.isTyped());
	}
	
	public void readFromExternal(MessageSerializationConfig original, InputStream in)
			throws IOException {
		XLSDeSerializerConfig config = (XLSDeSerializerConfig) original;
		
		// Consumes the leading version byte so the fields that follow line up with the write
		// order.
		in.read();
		config.setEncoding(StreamHelper.readString(in));
		config.setSheet(StreamHelper.readInt(in));
		config.setSkip(StreamHelper.readInt(in));
		config.setIgnoreEmptyLines(StreamHelper.readBoolean(in));
		config.setIgnoreEmptyCells(StreamHelper.readBoolean(in));
		config.setMsgTypeRef(StreamHelper
				.readReference(in, MessageType.class));
		config.setTyped(StreamHelper.readBoolean(in));
	}


}
