/*
 * Plain stand-in of the engine: splits one input stream into the streams of several messages.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.StreamSplitterConfig;

import java.io.IOException;
import java.io.InputStream;

public interface StreamSplitter
{
  void configure(String processScenarioID, StreamSplitterConfig config) throws EpiBaseException;

  void start(InputStream in) throws EpiBaseException;

  /**
   * The next record's stream, null at the end.
   */
  InputStream next() throws IOException;
}
