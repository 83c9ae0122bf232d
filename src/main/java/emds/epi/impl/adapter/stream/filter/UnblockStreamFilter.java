package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

/**
 * The inbound stream filter to unblock text data.
 * <p>
 * For more details how blocking is done and how the data is reconstructed see {@link UnblockStream}
 */
public class UnblockStreamFilter implements InboundStreamStep {

  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#configure(emds.epi.decl.modell.StreamStepConfig, emds.epi.decl.modell.ScenarioElement)
   */
  public void configure(StreamStepConfig config, ScenarioElement owner) {

  }

  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#getInputStream(java.io.InputStream)
   */
  @Override
  public InputStream getInputStream(InputStream in) {
    // Block size is fixed at 4096 bytes, and configure keeps nothing, so no configuration is read.
    // Each call wraps the given stream in a new UnblockStream with its own line and block
    // counters. The processing hooks add no message properties.
    return new UnblockStream(in, 4096);
  }
  
  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#onPreProcessing(java.util.Map)
   */
  @Override
  public void onPreProcessing(Map<String, Object> control) {
    // nothing interesting available
  }

  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#onPostProcessing(emds.epi.decl.server.message.Message)
   */
  @Override
  public void onPostProcessing(Message message) {
  }
  
  /* (non-Javadoc)
   * @see emds.epi.decl.server.communicationengine.InboundStreamStep#onError(java.lang.Exception)
   */
  @Override
  public void onError(Exception ex) {
  }
}
