/*
 * Plain stand-in of the engine: an outbound stream filter step, run for each message.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.Map;

public interface OutboundStreamStep
{
  void configure(StreamStepConfig config, ScenarioElement owner) throws EpiBaseException;

  OutputStream getOutputStream(OutputStream out) throws EpiBaseException;

  String getDefaultFileEnding();

  void onPreProcessing(Message message, Map<String, Object> control) throws EpiBaseException;

  void onPostProcessing() throws EpiBaseException;

  void onError(Exception e);
}
