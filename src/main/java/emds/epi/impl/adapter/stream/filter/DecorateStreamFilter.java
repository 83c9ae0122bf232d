/*
 * Outbound step that writes configured byte sequences before and after each message on the stream
 * it was given. configure decodes the escape-coded start and end strings into bytes.
 * getOutputStream remembers the stream and returns it unchanged. onPreProcessing writes the start
 * bytes and onPostProcessing writes the end bytes to that remembered stream, so getOutputStream
 * must run before either callback.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stream filter to write bytes before and/or after the message.
 */
public class DecorateStreamFilter implements OutboundStreamStep {
	/**
	 * Null means nothing is written; parseBytes also yields null for an invalid string, which
	 * silently leaves the field null.
	 */
	private byte[] messageStart = null;
	private byte[] messageEnd = null;
	/**
	 * Null until getOutputStream is called.
	 */
	private OutputStream output;

	@Override
	public void configure(StreamStepConfig configuration, ScenarioElement owner) throws ConfigurationException {
		DecorateStreamFilterConfig config = (DecorateStreamFilterConfig) configuration;
		String msgStartRepr = config.getEncodedMessageStart();
		if (msgStartRepr != null) {
			messageStart = DecorateStreamFilterConfig.parseBytes(msgStartRepr);
		}
		String msgEndRepr = config.getEncodedMessageEnd();
		if (msgEndRepr != null) {
			messageEnd = DecorateStreamFilterConfig.parseBytes(msgEndRepr);
		}
	}

	@Override
	public OutputStream getOutputStream(OutputStream out) {
		// No wrapping: message bytes pass straight through, and only the decoration bytes are
		// added around them.
		output = out;
		return out;
	}

	@Override
	public String getDefaultFileEnding() {
		return "";
	}

	@Override
	public void onPreProcessing(Message message, Map<String, Object> control) throws EpiBaseException {
		if (messageStart != null) {
			try {
				// An empty configured string parses to a zero-length array, which writes nothing
				// but is still attempted.
				output.write(messageStart);
			} catch (IOException e) {
				throw new TechnicalException("failed to write message start", e, true);
			}
		}
	}

	@Override
	public void onPostProcessing() throws EpiBaseException {
		if (messageEnd != null) {
			try {
				output.write(messageEnd);
			} catch (IOException e) {
				throw new TechnicalException("failed to write message end", e, true);
			}
		}
	}

	@Override
	public void onError(Exception e) {
	}
}
