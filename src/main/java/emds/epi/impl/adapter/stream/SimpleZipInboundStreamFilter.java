/*
 * Inbound stream step that unzips incoming data: the stream is wrapped in a ZipInputStream
 * positioned on its first entry, so readers see only that entry's decompressed bytes and later
 * entries are ignored. The configuration and lifecycle callbacks do nothing.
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
import java.util.zip.ZipInputStream;

public class SimpleZipInboundStreamFilter implements InboundStreamStep {	

	@Override
	public InputStream getInputStream(InputStream is) throws EpiBaseException {
		ZipInputStream theZipStream = new ZipInputStream(is);
		try {
			// If the archive has no entry the returned stream reads as empty; an I/O error while
			// reading the entry header becomes a TechnicalException.
			theZipStream.getNextEntry();
			return theZipStream;
		} catch (IOException e) {
			throw new TechnicalException(e, false);
		}
	}

	public void configure(StreamStepConfig config, ScenarioElement owner) {
		
	}
	
	@Override
	public void onPreProcessing(Map<String, Object> control) {
		
	}	

	@Override
	public void onPostProcessing(Message inMessage) {
	}

	@Override
	public void onError(Exception e) {
	}
}
