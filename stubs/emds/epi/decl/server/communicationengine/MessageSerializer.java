/*
 * Plain stand-in of the engine: an outbound adapter that writes a message to a stream.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface MessageSerializer
{
  void configure(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException;

  void serializeMessage(Message message, OutputStream out, Map<String, Object> requestProperties)
      throws EpiBaseException;

  void serializeMessage(Message message, OutputStream out, Map<String, Object> requestProperties,
      HeaderCallback callback) throws EpiBaseException;

  String getCharsetName();

  String getContentType();

  String getDefaultFileEnding();

  boolean isBinary();

  void setTargetIsCreatedNew(boolean createdNew);

  void resetState() throws EpiBaseException;

  List<AdapterDetailInfo> getState() throws EpiBaseException;
}
