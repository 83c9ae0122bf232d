/*
 * Writes and reads a TextDeSerializerConfig as one version byte, then the encoding string, then
 * the break-on-newline flag. readFromExternal must read the fields in exactly the order
 * writeToExternal writes them.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.util.StreamHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextDeSerializerConfigSerialization implements MessageParseConfigHandler
{
  static final int VERSION = 0;

  public void writeToExternal(MessageSerializationConfig original,
      OutputStream out) throws IOException
  {
    TextDeSerializerConfig config = (TextDeSerializerConfig) original;

    out.write(VERSION);
    StreamHelper.writeString(out, config.getEncoding());
    StreamHelper.writeBoolean(out, config.isBreakOnNewline());
  }

  public void readFromExternal(MessageSerializationConfig original, InputStream in)
      throws IOException
  {
    TextDeSerializerConfig config = (TextDeSerializerConfig) original;

    // The version byte is read only to move past it; its value does not change how the remaining
    // fields are parsed.
    @SuppressWarnings("unused")
    int version = in.read();

    config.setEncoding(StreamHelper.readString(in));
    config.setBreakOnNewline(StreamHelper.readBoolean(in));
  }
}
