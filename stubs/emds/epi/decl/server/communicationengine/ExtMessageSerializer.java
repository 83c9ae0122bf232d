/*
 * Plain stand-in of the engine: a serializer that can also be driven as a message builder.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;

import java.io.OutputStream;
import java.util.Map;

public interface ExtMessageSerializer extends MessageSerializer
{
  MessageConstructor getMessageConstructor(OutputStream out, Map<String, Object> requestProperties)
      throws EpiBaseException;
}
