package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;

/**
 * Config of a (de)serializer that reads its messages by a message type of the scenario; whether
 * the type is required tells needsMessageType of the config.
 */
public interface MessageTypeSerializerConfig
{
  Reference<MessageType> getMsgTypeRef();

  void setMsgTypeRef(Reference<MessageType> msgTypeRef);
}
