/*
 * Writes and reads a PDFDeSerializerConfig as one version byte followed by two booleans,
 * createOneElementPerPage then adjustToXML10Characters. readFromExternal skips the version byte
 * without checking it and reads the flags in the same order, so both methods must change together.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFDeSerializerConfigSerialization implements MessageParseConfigHandler {
	static final int VERSION = 0;

	public void writeToExternal(MessageSerializationConfig original, OutputStream out) throws IOException {
		// cast to actual type
		PDFDeSerializerConfig config = (PDFDeSerializerConfig) original;
		out.write(VERSION);					
		// write flags
		StreamHelper.writeBoolean(out, config.isCreateOneElementPerPage());
		StreamHelper.writeBoolean(out, config.isAdjustToXML10Characters());
	}

	public void readFromExternal(MessageSerializationConfig original, InputStream in) throws IOException {
		// cast to actual type
		PDFDeSerializerConfig config = (PDFDeSerializerConfig) original;
		// skip format version
		in.read();					
		// read flags
		config.setCreateOneElementPerPage(StreamHelper.readBoolean(in));
		// A new flag has to be appended after this one in both methods to keep stored data
		// readable.
		config.setAdjustToXML10Characters(StreamHelper.readBoolean(in));
	}
}
