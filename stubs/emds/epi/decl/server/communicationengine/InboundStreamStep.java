/*
 * Plain stand-in of the engine: an inbound stream filter step, run for each message.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

public interface InboundStreamStep
{
  void configure(StreamStepConfig config, ScenarioElement owner) throws EpiBaseException;

  InputStream getInputStream(InputStream in) throws EpiBaseException;

  void onPreProcessing(Map<String, Object> control) throws EpiBaseException;

  void onPostProcessing(Message message) throws EpiBaseException;

  void onError(Exception e);
}
