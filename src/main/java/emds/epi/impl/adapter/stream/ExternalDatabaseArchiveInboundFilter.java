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
 * Supports the use of an external database as separate logging
 * source to manage logging data in a redundant way
 */
public class ExternalDatabaseArchiveInboundFilter implements InboundStreamStep{

	private ExternalDatabaseArchiveConfig externalConfig;
	private ExternalDatabaseLogger currentLogger;

	/**
	 * Embedded class to support the inbound message buffering.
	 */
	private class ArchiveInboundStream extends FilterInputStream {

		/**
		 * Creates a new instance.
		 */
		protected ArchiveInboundStream(InputStream in) {
			super(in);
		}

		/** 
		 * Reads the data byte wise.
		 */
		@Override
		public int read() throws IOException {
			int value = in.read();
			// The end of stream marker is not part of the archived content.
			if (value < 0) {
				return value;
			}
			// logData returns the byte unchanged, so the caller receives the value that was read.
			return currentLogger.logData(value);
		}

		/**
		 * Reads the data as bytearray.
		 */
		@Override
		public int read(byte[] data) throws IOException {
			// At end of stream in.read returns -1. logData skips non-positive lengths and returns
			// the length as given, so -1 reaches the caller and nothing is cached.
			return  currentLogger.logData(data, 0, in.read(data));
		}

		/**
		 * Reads the data as bytearray.
		 */
		@Override
		public int read(byte[] data, int offset, int length) throws IOException {
			// Same pass-through, using the caller's offset so only the bytes just filled are
			// cached.
			return  currentLogger.logData(data, offset, in.read(data, offset, length));
		}
	}

	
	/**
	 * Creates a new instance
	 */
	@Override
	public void configure(StreamStepConfig config, ScenarioElement owner) throws EpiBaseException {
		externalConfig = (ExternalDatabaseArchiveConfig) config;
		// One logger per step instance; it keeps the cache between the pre- and post-processing
		// calls.
		currentLogger = new ExternalDatabaseLogger(externalConfig, owner);
		
	}

	/**
	 * Returns the stream that handles the buffering.
	 */
	@Override
	public InputStream getInputStream(InputStream in) throws EpiBaseException {
		return new ArchiveInboundStream(in);
	}

	/**
	 * Called before the processing is starting
	 * to do any preparation for the work to do.
	 */
	@Override
	public void onPreProcessing(Map<String, Object> control) throws EpiBaseException {
		// No message exists before inbound reading, so only the control map is handed over. While
		// the logger holds no message, msg: patterns evaluate to an empty string.
		currentLogger.openArchive(null, control);
	}

	/**
	 * Called immediatly before any outbound processing
	 * of the message is performed.
	 */
	@Override
	public void onPostProcessing(Message message) throws EpiBaseException {
		// The message built from the inbound data becomes the logger's message before the archive
		// row is written.
		currentLogger.closeArchive(message);
	}

	/** 
	 * Supports to perform cleanup on exceptions.
	 */
	@Override
	public void onError(Exception e) {
		currentLogger.closeOnError(e);
	}
}
