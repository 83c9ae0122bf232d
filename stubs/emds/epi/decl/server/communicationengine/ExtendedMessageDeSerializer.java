/*
 * Plain stand-in of the engine: a deserializer that can read several messages from one stream
 * (its config's returnsMessagelist() is true), through the inbound stream steps of the channel.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ExtendedMessageDeSerializer extends MessageDeSerializer
{
  List<Message> readMessagesFromStream(InputStream in, List<InboundStreamStep> steps, Map<String, String> properties,
      boolean optimizeForMassData) throws EpiBaseException;
}
