/*
 * Gives sequential access to a list of nodes already in memory, keeping the position of the next
 * node to hand out.
 */
package emds.epi.impl.adapter.stream.csv;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

import java.util.List;

/** 
 * Node iterator for a list
 */
public class ArrayListNodeIterator implements NodeIterator
{
	private List<StructuredNode> children;
	private int position;
	
	public ArrayListNodeIterator(List<StructuredNode> children)
	{
		this.children = children;
	}
	
	public boolean hasNext() throws Exception 
	{
		return position < children.size();
	}

	public StructuredNode next() throws Exception 
	{
		// There is no bounds check here, so callers must ask hasNext first: past the end, List.get
		// throws IndexOutOfBoundsException.
		return children.get(position ++);
	}

	public void close() throws Exception 
	{
	}

}
