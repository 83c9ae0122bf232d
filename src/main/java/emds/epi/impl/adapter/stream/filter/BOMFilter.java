/*
 * Inbound stream step that strips a leading byte-order mark by wrapping the input in
 * BOMFilterInputStream. Its configuration and processing hooks do nothing; errors are only logged.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.util.LogHelper;

import java.io.InputStream;
import java.util.Map;

public class BOMFilter implements InboundStreamStep
{    
	public void configure(StreamStepConfig config, ScenarioElement owner) throws EpiBaseException 
	{
	}
	
	public InputStream getInputStream(InputStream in) throws EpiBaseException
	{
		// Detection runs in the wrapper's constructor, so a read failure surfaces here as a
		// TechnicalException.
		return new BOMFilterInputStream(in);
	}

	public void onPreProcessing(Map<String, Object> control) throws EpiBaseException
	{
	}

	public void onPostProcessing(Message message) throws EpiBaseException
	{
	}

	public void onError(Exception e)
	{
		LogHelper.logError("failure in BOM filter", e);
	}	
	
	
}
