package emds.epi.impl.adapter.stream.filter;

/** 
 * 
 * Editor for the BOM filter
 */
public class BOMFilterEditor
{
	
}
