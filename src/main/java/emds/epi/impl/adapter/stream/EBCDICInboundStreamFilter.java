/*
 * Inbound stream step that wraps every incoming stream in an EBCDIC2Latin1FilterStream and reads
 * nothing from its configuration. The preprocessing, postprocessing and error hooks do nothing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class EBCDICInboundStreamFilter implements InboundStreamStep {

    @Override
    public void configure(StreamStepConfig config, ScenarioElement owner) {
        // nothing to do
    }

    @Override
    public InputStream getInputStream(InputStream inputStream) throws EpiBaseException {
        try {
            return new EBCDIC2Latin1FilterStream(inputStream);
        } catch (UnsupportedEncodingException e) {
            // The UnsupportedEncodingException thrown while creating the filter stream is reported
            // as a ConfigurationException.
            throw new ConfigurationException(e);
        }
    }

    @Override
    public void onPreProcessing(Map<String, Object> control) {
        // nothing to do
    }

    @Override
    public void onPostProcessing(Message message) {
        // nothing to do
    }

    @Override
    public void onError(Exception e) {
        // nothing to do
    }
}
