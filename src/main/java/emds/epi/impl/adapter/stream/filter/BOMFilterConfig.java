package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.modell.StreamStepConfig;

/** 
 * 
 * Config for the BOM filter
 */
public class BOMFilterConfig extends StreamStepConfig
{
	/**
	 * Carries no settings beyond those of StreamStepConfig.
	 */
	public BOMFilterConfig()
	{
		super();
	}
}
