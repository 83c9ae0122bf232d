package emds.epi.impl.adapter.stream;

/**
 * Editor of a config with a message type: showMessageType, called before initialize, tells whether
 * the editor offers the message type box.
 */
public interface MessageTypeSerializerEditor extends SerializationEditor
{
  void showMessageType(boolean showMsgTypeBox);
}
