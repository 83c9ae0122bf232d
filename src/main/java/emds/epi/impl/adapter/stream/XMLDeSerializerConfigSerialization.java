/*
 * Stores the two flags of an XMLDeSerializerConfig as a version byte followed by two booleans.
 * Reading must follow the same order. A stream written with version 0 holds only the trailing-text
 * flag, so the doctype flag keeps its current value when reading.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XMLDeSerializerConfigSerialization implements MessageParseConfigHandler
{
	static final int VERSION = 1;
	
	public void writeToExternal(MessageSerializationConfig original,
			OutputStream out) throws IOException
	{
		XMLDeSerializerConfig config = (XMLDeSerializerConfig) original;
		
		// write(int) emits only the low byte, which is enough for the version number.
		out.write(VERSION);
		StreamHelper.writeBoolean(out, config.isIgnoreTrailingText());
		StreamHelper.writeBoolean(out, config.isIgnoreDoctype());
	}
	
	public void readFromExternal(MessageSerializationConfig original,
			InputStream in) throws IOException
	{
		XMLDeSerializerConfig config = (XMLDeSerializerConfig) original;
		
		int version = in.read();
		config.setIgnoreTrailingText(StreamHelper.readBoolean(in));
		// Streams with version 0 stop after the first boolean, so a second read would consume
		// foreign data.
		if(version >= 1)
		{
			config.setIgnoreDoctype(StreamHelper.readBoolean(in));
		}
	}
}
