package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.Base64;

import java.io.OutputStream;
import java.util.Map;

/**
 * outbound stream filter which base64 encodes the outgoing byte stream
 *
 */
public class Base64OutboundStreamFilter implements OutboundStreamStep {

    /**
     * default file extension used by this filter
     */
    static final String DEFAULT_FILE_ENDING = "b64";

    public Base64OutboundStreamFilter() {
        super();
    }

    /**
     * @see emds.epi.decl.server.communicationengine.OutboundStreamStep#configure(emds.epi.decl.modell.StreamStepConfig,
     *      emds.epi.decl.modell.ScenarioElement)
     */
    @Override
    public void configure(StreamStepConfig configuration, ScenarioElement owner) {
        // nothing to do
    }

    @Override
    public OutputStream getOutputStream(OutputStream out) throws EpiBaseException {
        // A new encoding wrapper is returned for each call and no reference is kept. The filter is
        // stateless, so the lifecycle hooks have nothing to do.
        return new Base64.OutputStream(out);
    }

    @Override
    public String getDefaultFileEnding() {
        // Package-visible so other classes in this package can share the "b64" ending.
        return DEFAULT_FILE_ENDING;
    }

    @Override
    public void onPreProcessing(Message messageCtx, Map<String, Object> context) throws EpiBaseException {
        // nothing to be done
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onPostProcessing() throws EpiBaseException {
        // noting to do
    }

}
