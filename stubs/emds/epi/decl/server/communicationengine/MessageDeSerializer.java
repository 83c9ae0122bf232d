/*
 * Plain stand-in of the engine: an inbound adapter that turns a stream into a message.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface MessageDeSerializer
{
  void configure(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException;

  Message createMessageFromStream(InputStream in, Map<String, String> properties,
      boolean optimizeForMassData) throws EpiBaseException;

  String inferEncoding(InputStream in) throws IOException;

  void resetState() throws EpiBaseException;

  List<AdapterDetailInfo> getState() throws EpiBaseException;
}
