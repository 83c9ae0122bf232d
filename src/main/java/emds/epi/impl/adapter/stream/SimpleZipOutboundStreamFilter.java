/*
 * Outbound stream step that zips outgoing data into an archive with a single entry named entry,
 * stamped with the current time. Everything written to the returned stream becomes that entry's
 * content, and closing the stream finishes the archive. Files get the zip ending; configuration
 * and lifecycle callbacks do nothing.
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
import java.util.Date;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 *
 * Simple OutputStreamTransformer
 * 
 */
public class SimpleZipOutboundStreamFilter implements OutboundStreamStep {
	final static String DEFAULT_FILE_ENDING = "zip";
	
	public void configure(StreamStepConfig configuration, ScenarioElement owner) {
	}
	

	@Override
	public OutputStream getOutputStream(OutputStream os) throws EpiBaseException {
		ZipOutputStream theZipStream = new ZipOutputStream(os);
		ZipEntry zipEntry = new ZipEntry("entry");
		Date now = new Date();
		zipEntry.setTime(now.getTime());
		try {
			// The entry is opened before returning because ZipOutputStream rejects writes while no
			// entry is open; an I/O failure here becomes a TechnicalException.
			theZipStream.putNextEntry(zipEntry);
			return theZipStream;
		} catch (IOException e) {
			throw new TechnicalException(e, false);
		}
	}

	@Override
	public String getDefaultFileEnding() {
		return DEFAULT_FILE_ENDING;
	}
	
	@Override
	public void onPreProcessing(Message inMessage, Map<String, Object> control)	throws EpiBaseException {
	}

	@Override
	public void onPostProcessing() throws EpiBaseException {
	}
	
	
	@Override
	public void onError(Exception e) {
	}
}
