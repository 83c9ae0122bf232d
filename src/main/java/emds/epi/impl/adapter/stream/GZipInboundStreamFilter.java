/*
 * Inbound stream step that decompresses gzip data by wrapping the incoming stream in a
 * GZIPInputStream; configuration and the processing callbacks do nothing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class GZipInboundStreamFilter implements InboundStreamStep {

	public void configure(StreamStepConfig config, ScenarioElement owner) {
	}

	@Override
	public InputStream getInputStream(InputStream in) throws EpiBaseException {
		try {
			// GZIPInputStream reads the gzip header in its constructor, so empty or non-gzip input
			// fails here with an IOException, which is wrapped as a TechnicalException.
			return new GZIPInputStream(in);
		} catch (IOException e) {
			throw new TechnicalException(e, false);
		}
	}
	
	@Override
	public void onPreProcessing(Map<String, Object> control) {
	}

	@Override
	public void onPostProcessing(Message message) {
	}

	@Override
	public void onError(Exception e) {
	}

}
