/*
 * Plain stand-in of the engine: the binary persistence of a (de)serializer config.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.modell.MessageSerializationConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MessageParseConfigHandler
{
  void writeToExternal(MessageSerializationConfig config, OutputStream out) throws IOException;

  void readFromExternal(MessageSerializationConfig config, InputStream in) throws IOException;
}
