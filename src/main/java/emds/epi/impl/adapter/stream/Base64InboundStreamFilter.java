package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.Base64;

import java.io.InputStream;
import java.util.Map;

/**
 * inbound stream filter which decodes base64 encoded incoming streams before they are processed by a
 * {@link MessageDeserializer MessageDeserializer}
 *
 */
public class Base64InboundStreamFilter implements InboundStreamStep {

    /**
     * creates a new instance
     */
    public Base64InboundStreamFilter() {
        super();
    }

    @Override
    public InputStream getInputStream(InputStream in) throws EpiBaseException {
        // A new decoding wrapper is created for each stream and nothing is kept, so the hooks
        // below have no state to manage.
        return new Base64.InputStream(in, Base64.DECODE);
    }

    public void onPreProcessing(Map<String, Object> context) {
        // do nothing
    }

    public void onError(Exception e) {
        // do nothing
    }

    @Override
    public void onPostProcessing(Message messageCtx) {
        // nothing to do
    }

    @Override
    public void configure(StreamStepConfig config, ScenarioElement containingAdapter) {
        // nothing to do here
    }
}
