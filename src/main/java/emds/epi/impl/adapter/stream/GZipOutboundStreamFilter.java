/*
 * Outbound stream step that compresses written data with gzip by wrapping the target stream in a
 * GZIPOutputStream, and reports gz as the default file ending; configuration and the callbacks do
 * nothing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class GZipOutboundStreamFilter implements OutboundStreamStep {

	/**
	 * Given without a leading dot.
	 */
	public static final String DEFAULT_FILE_ENDING = "gz";
	
	public void configure(StreamStepConfig configuration, ScenarioElement owner) {
	}

	public OutputStream getOutputStream(OutputStream out) throws EpiBaseException {
		try {
			// The constructor writes the gzip header to out, which is why an IOException can arise
			// here; the trailer is written only when the returned stream is finished or closed, so
			// that stream, not just out, must be closed.
			return new GZIPOutputStream(out);
		} catch (IOException e) {
			throw new TechnicalException(e, false);
		} 
	}

	public String getDefaultFileEnding() {
		return DEFAULT_FILE_ENDING;
	}
	
	public void onPreProcessing(Message message, Map<String, Object> control) throws EpiBaseException {
	}

	public void onPostProcessing() throws EpiBaseException {
	}
	
	public void onError(Exception e) {
	}

}
