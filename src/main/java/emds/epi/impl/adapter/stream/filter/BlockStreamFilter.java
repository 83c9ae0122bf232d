/*
 * Outbound stream step that wraps each output stream in an InsertNewlineBlockStream created with
 * 4096. Its configuration and lifecycle hooks are no-ops, and it suggests no file ending.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;

import java.io.OutputStream;
import java.util.Map;

public class BlockStreamFilter implements OutboundStreamStep 
{
	public void configure(StreamStepConfig configuration, ScenarioElement owner)
	{
	}
	
	public OutputStream getOutputStream(OutputStream out)
	{
		// A new wrapper is created for every stream handed in.
		return new InsertNewlineBlockStream(out, 4096);
	}

	public String getDefaultFileEnding() {
		// An empty ending leaves output file names unchanged by this step.
		return "";
	}

	public void onPreProcessing(Message message, Map<String, Object> control)
	{

	}

	public void onPostProcessing() throws EpiBaseException 
	{

	}

	public void onError(Exception e)
	{

	}

}
