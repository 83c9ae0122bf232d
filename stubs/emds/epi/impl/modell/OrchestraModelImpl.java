/*
 * Plain stand-in of the engine: the model singleton. Of the stream steps it offers, it holds the
 * descriptors that the adapters look up by name: the Java filter's, one for each direction.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.StreamStepDescriptor;

import java.util.HashMap;
import java.util.Map;

public class OrchestraModelImpl implements OrchestraModel
{
  private static final OrchestraModelImpl instance = new OrchestraModelImpl();
  private final Map<String, StreamStepDescriptor> streamSteps = new HashMap<String, StreamStepDescriptor>();

  private OrchestraModelImpl()
  {
    streamSteps.put("JavaInboundFilter", new StreamStepDescriptor(true));
    streamSteps.put("JavaOutboundFilter", new StreamStepDescriptor(false));
  }

  public static OrchestraModel getInstance()
  {
    return instance;
  }

  public StreamStepDescriptor lookupStreamStepDescriptor(String name)
  {
    return streamSteps.get(name);
  }
}
