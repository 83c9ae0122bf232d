/*
 * Inbound stream step that wraps each incoming stream in a CollapseNewlineInputStream. It holds no
 * fields, so configure and every lifecycle callback are empty and one instance can wrap any number
 * of streams.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.InputStream;
import java.util.Map;

public class CollapseNewlineStreamFilter implements InboundStreamStep {
	
	/**
	 * The configuration is ignored because the filter has no settings.
	 */
	@Override
	public void configure(StreamStepConfig config, ScenarioElement owner) {
	}

	@Override
	public InputStream getInputStream(InputStream in) throws EpiBaseException {
		return new CollapseNewlineInputStream(in);
	}
	
	@Override
	public void onError(Exception e) {
	}
	@Override
	public void onPostProcessing(Message message) {
	}
	@Override
	public void onPreProcessing(Map<String, Object> control) {
	}
}
