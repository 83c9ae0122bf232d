package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The inbound filter implementation for external archive
 *
 */
public class ExternalArchiveInboundFilter implements InboundStreamStep{
	private ExternalArchiveConfig externalConfig;
	private ExternalArchiveLogger currentLogger;
	
    /** A filtered input stream that redirects all data to the logger */
    private class ArchiveInboundStream extends FilterInputStream {
    	protected ArchiveInboundStream(InputStream in) { super(in); }
    	public int read() throws IOException {
    		int c=in.read();
    		if (c==-1)
    			return -1;
    		
			// logData returns the byte it was given, so the caller sees the byte unchanged; end of
			// stream (-1) is returned before logging.
			return currentLogger.logData(c);
    	}
    	
    	public int read(byte[] buffer) throws IOException {
    		// At end of stream read returns -1, and logData returns any length of zero or less
    		// without writing, so -1 reaches the caller.
    		return currentLogger.logData(buffer, 0, in.read(buffer));
    	}
    	
        public int read(byte[] buffer, int offset, int len) throws IOException {
        	return currentLogger.logData(buffer, offset, in.read(buffer, offset, len));
        }
    }

    /**
     * Configure the filter with the configurations
     */
	public void configure(StreamStepConfig config, ScenarioElement owner) throws EpiBaseException {
		this.externalConfig=(ExternalArchiveConfig) config;
		currentLogger = new ExternalArchiveLogger(externalConfig, owner);
	}

	/**
	 * Create the input stream filter instance
	 */
	public InputStream getInputStream(InputStream in) throws EpiBaseException {
		return new ArchiveInboundStream(in);
	}

	/**
	 * Prepare archive for the new input
	 */
	public void onPreProcessing(Map<String, Object> control) throws EpiBaseException {
		// With no message this opens the archive only when nothing needs the message and
		// write-on-close is off; otherwise data is cached until onPostProcessing.
		currentLogger.openArchive(null);
	}

	/**
	 * Close the archive.
	 */
	public void onPostProcessing(Message message) throws EpiBaseException {
		currentLogger.closeArchive(message);
	}

	/**
	 * In case of an error, close archive file.
	 */
	public void onError(Exception e) {
		currentLogger.closeOnError(e);
	}
}
