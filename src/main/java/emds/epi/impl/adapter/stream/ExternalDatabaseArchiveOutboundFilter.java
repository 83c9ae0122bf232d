package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Supports the use of an external database as separate logging
 * source to manage logging data in a redundant way
 */
public class ExternalDatabaseArchiveOutboundFilter implements OutboundStreamStep {

	/**
	 * Empty ending, so no file suffix is proposed for data persisted from this step.
	 */
	static final String DEFAULT_ENDING = "";
	private ExternalDatabaseArchiveConfig externalConfig;
	private ExternalDatabaseLogger currentLogger;

	/**
	 * Creates a new instance.
	 */
	@Override
	public void configure(StreamStepConfig configuration, ScenarioElement owner) throws EpiBaseException {
		externalConfig = (ExternalDatabaseArchiveConfig) configuration;
		// Any other config type fails at the cast above with ClassCastException before a logger is
		// created.
		currentLogger = new ExternalDatabaseLogger(externalConfig, owner);
	}

	/**
	 * Embedded class to support the outbound message buffering.
	 */
	private class ArchiveOutputStream extends FilterOutputStream {

		/**
		 * Creates a new instance.
		 */
		public ArchiveOutputStream(OutputStream target) {
			// Both array writes log once and then go straight to the target. The inherited
			// versions route every byte through write(int), which would log it a second time.
			super(target);
		}

		/**
		 * Writes the data into the cache.
		 */
		@Override
		public void write(byte[] data) throws IOException {
			// Buffer the message in the memory cache.
			currentLogger.logData(data, 0, data.length);
			// Write out the remaining data..
			out.write(data);
		}

		/**
		 * Writes the arguments into the buffer.
		 */
		@Override
		public void write(byte[] data, int offset, int length)
			throws IOException {
			// Buffer the message in the memory cache.
			currentLogger.logData(data, offset, length);
			// Write out the remaining data..
			out.write(data, offset, length);
		}

		/**
		 * Write a single byte into the cache.
		 */
		@Override
		public void write(int data) throws IOException {
			// Buffer the message in the memory cache.
			currentLogger.logData(data);
			// FilterOutputStream.write(int) only forwards to the target, so this byte is logged
			// once.
			super.write(data);
		}
	}

	/**
	 * Add the stream archive into the current output chain,
	 * at this point the adapter is supposed to store the contents
	 * to the logging destinations.
	 */
	@Override
	public OutputStream getOutputStream(OutputStream out)
		throws EpiBaseException {
		return new ArchiveOutputStream(out);
	}

	/**
	 * Initializes the archive with the message and the control properties.
	 */
	@Override
	public void onPreProcessing(Message message, Map<String, Object> control) throws EpiBaseException {
		// Here the message is known before any data is written, so msg: patterns can already use
		// it.
		currentLogger.openArchive(message, control);
	}

	/**
	 * Closes the archive.
	 */
	@Override
	public void onPostProcessing() throws EpiBaseException {
		// Null keeps the message passed to onPreProcessing as the one archived.
		currentLogger.closeArchive(null);
	}

	/**
	 * Closes the archive writing the error to the backend.
	 */
	@Override
	public void onError(Exception e) {
		currentLogger.closeOnError(e);
	}

	/**
	 * Returns the default ending for a file that is used to persist
	 * the buffered data.
	 */
	@Override
	public String getDefaultFileEnding() {
		return DEFAULT_ENDING;
	}

}
