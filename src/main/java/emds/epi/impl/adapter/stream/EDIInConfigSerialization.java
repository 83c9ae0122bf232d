package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Class EDIInConfigSerialization.
 */
public class EDIInConfigSerialization implements MessageParseConfigHandler {

	/** The Constant VERSION. */
	static final int VERSION = 0;

	/**
	 * Creates the instance.
	 */
	public EDIInConfigSerialization() {
		super();
	}

	/**
	 * Write to external.
	 * 
	 * @param original
	 *            the configuration to write
	 * @param out
	 *            the out
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	public void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException {
		// Any config other than EDIInConfig fails here with ClassCastException.
		final EDIInConfig in = (EDIInConfig) original;
		// A single version byte leads the stream. write(int) keeps only the low eight bits, so
		// VERSION must stay within 0..255.
		out.write(VERSION);
		// This field order is the stream format and must match readFromExternal exactly. Swapping
		// two entries silently mixes booleans and strings on read.
		StreamHelper.writeBoolean(out, in.isDynamic());
		StreamHelper.writeString(out, in.getMessageTypePattern());
		StreamHelper.writeString(out, in.getEncoding());
		StreamHelper.writeBoolean(out, in.isLax());
		StreamHelper.writeBoolean(out, in.isAnsiX12());
		StreamHelper.writeString(out, in.getSegmentSeparator());
		StreamHelper.writeString(out, in.getComponentSeparator());
		StreamHelper.writeString(out, in.getElementSeparator());
		StreamHelper.writeString(out, in.getReleaseCharacter());
	}

	/**
	 * Read from external.
	 * 
	 * @param original
	 *            the configuration to fill
	 * @param in
	 *            the in
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	@Override
	public void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException {
		final EDIInConfig out = (EDIInConfig) original;
		@SuppressWarnings("unused")
		int version = in.read();

		// Fields are read in exactly the order writeToExternal emits them.
		out.setDynamic(StreamHelper.readBoolean(in));
		out.setMessageTypePattern(StreamHelper.readString(in));
		out.setEncoding(StreamHelper.readString(in));
		out.setLax(StreamHelper.readBoolean(in));
		out.setAnsiX12(StreamHelper.readBoolean(in));
		out.setSegmentSeparator(StreamHelper.readString(in));
		out.setComponentSeparator(StreamHelper.readString(in));
		out.setElementSeparator(StreamHelper.readString(in));
		out.setReleaseCharacter(StreamHelper.readString(in));

	}
}
