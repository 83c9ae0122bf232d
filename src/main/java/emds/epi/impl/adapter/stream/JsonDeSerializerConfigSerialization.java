/*
 * Stores a JsonDeSerializerConfig as one version byte followed by its fields in a fixed order, and
 * reads them back in that same order. Fields added in later versions are written last and read
 * only when the stored version reaches theirs. Older data therefore leaves those fields at their
 * defaults.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JsonDeSerializerConfigSerialization implements MessageParseConfigHandler
{
	/**
	 * Raise this when appending a field to writeToExternal, and guard the matching read with the
	 * new number.
	 */
	static final int VERSION = 3;

	@Override
	public void writeToExternal(MessageSerializationConfig config, OutputStream out) throws IOException
	{
		JsonDeSerializerConfig jsonConfig = (JsonDeSerializerConfig)config;

		// write(int) keeps only the low byte, so the version must stay below 256.
		out.write(VERSION);
		
		StreamHelper.writeString(out, jsonConfig.getEncoding());
		StreamHelper.writeString(out, jsonConfig.getNamespace());
		StreamHelper.writeBoolean(out, jsonConfig.isStrict());
		StreamHelper.writeBoolean(out, jsonConfig.isArrayAsContainer());
		StreamHelper.writeBoolean(out, jsonConfig.isRecursiveNames());
		StreamHelper.writeBoolean(out, jsonConfig.isCreateNullValues());
		StreamHelper.writeString(out, jsonConfig.getBehaviour());
		StreamHelper.writeBoolean(out, jsonConfig.isWriteXsi());
		StreamHelper.writeReference(out, jsonConfig.getSchemaRef());
	}

	@Override
	public void readFromExternal(MessageSerializationConfig config, InputStream in) throws IOException
	{
		JsonDeSerializerConfig jsonConfig = (JsonDeSerializerConfig)config;

		// At end of stream read returns -1, which fails every version check below.
		int version = in.read();
		
		jsonConfig.setEncoding(StreamHelper.readString(in));
		jsonConfig.setNamespace(StreamHelper.readString(in));
		jsonConfig.setStrict(StreamHelper.readBoolean(in));
		jsonConfig.setArrayAsContainer(StreamHelper.readBoolean(in));
		jsonConfig.setRecursiveNames(StreamHelper.readBoolean(in));
		jsonConfig.setCreateNullValues(StreamHelper.readBoolean(in));
		// For example, data with version 1 sets behaviour but keeps writeXsi false and schemaRef
		// null.
		if (version >= 1)
			jsonConfig.setBehaviour(StreamHelper.readString(in));
		if (version >= 2)
			jsonConfig.setWriteXsi(StreamHelper.readBoolean(in));
		if (version >= 3)
			jsonConfig.setSchemaRef(StreamHelper.readReference(in, XMLSchema.class));
	}
}
