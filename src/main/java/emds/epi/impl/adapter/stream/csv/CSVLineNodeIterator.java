/*
 * Turns the lines that the CSV deserializer reads into a lazy stream of line nodes. hasNext pulls
 * and caches at most one raw line. next wraps that line in a StructuredNodeCSV, using the
 * deserializer's line name, column definitions and flags.
 */
package emds.epi.impl.adapter.stream.csv;

import emds.epi.impl.adapter.stream.CSVMessageDeSerializer;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;

/** 
 * Node iterator for the CSV lines
 */
public class CSVLineNodeIterator implements NodeIterator
{
	private final CSVMessageDeSerializer messageDeSerializer;
	private String[] currentLine;
	
	public CSVLineNodeIterator(CSVMessageDeSerializer messageDeSerializer)
	{
		this.messageDeSerializer = messageDeSerializer;
	}
	
	public boolean hasNext() throws Exception 
	{
		// Reading only when nothing is cached means repeated hasNext calls never consume more than
		// one line.
		if (this.currentLine == null)
			this.currentLine = messageDeSerializer.readNextLine();
		
		return this.currentLine != null;
	}

	public StructuredNode next() throws Exception 
	{
		// Without this call, next invoked without a prior hasNext would build a node from a null
		// line.
		hasNext(); //make sure the current line has been read
		StructuredNodeCSV nodeCSV = new StructuredNodeCSV(this.messageDeSerializer.getLineName(), this.currentLine, this.messageDeSerializer.getColumnDefs(), this.messageDeSerializer.isGenericColumnNames(), messageDeSerializer.isSkipEmptyFields());
		// Clearing the cache makes the following hasNext read a fresh line, so each line is
		// returned exactly once.
		this.currentLine = null;
		return nodeCSV;
	}

	public void close() throws Exception
	{
	}

}
