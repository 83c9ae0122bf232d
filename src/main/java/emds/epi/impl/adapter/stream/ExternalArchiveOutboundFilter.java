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
 * Supports the use ingle external databases as separate logging
 * source to manage logging data in a redundant way
 */
public class ExternalArchiveOutboundFilter implements OutboundStreamStep {

	/**
	 * Empty ending, so no file suffix is proposed for data persisted from this step.
	 */
	static final String DEFAULT_ENDING = "";
	private ExternalArchiveConfig externalConfig;
	private ExternalArchiveLogger currentLogger;
	/**
	 * Holds the message seen in onPreProcessing until onPostProcessing hands it to the logger and
	 * clears it.
	 */
	private Message currentMessage;

	/**
	 * Creates a new instance.
	 */
	@Override
	public void configure(StreamStepConfig configuration, ScenarioElement owner) throws EpiBaseException {
		// Any other config type fails here with ClassCastException before a logger is created.
		externalConfig = (ExternalArchiveConfig) configuration;
		// One logger per configured step; every stream, open and close call of this instance goes
		// through it.
		currentLogger = new ExternalArchiveLogger(externalConfig, owner);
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
	 * Initializes the archive
	 */
	@Override
	public void onPreProcessing(Message message, Map<String, Object> control) throws EpiBaseException {
		// Open the archive for the given message.
		currentLogger.openArchive(message);
		currentMessage = message;
	}

	/**
	 * Closes the archive.
	 */
	@Override
	public void onPostProcessing() throws EpiBaseException {
		// Taken before clearing, so the field is already null even if closeArchive throws.
		Message message = currentMessage;
		// No more needed.
		currentMessage = null;
		currentLogger.closeArchive(message);
	}

	/**
	 * Closes the archive writing the error to the backend.
	 */
	@Override
	public void onError(Exception e) {
		// The held message is not cleared here; the next onPreProcessing replaces it.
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
