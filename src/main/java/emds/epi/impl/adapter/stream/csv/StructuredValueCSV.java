/*
 * Exposes a CSV input as a structured value whose root node streams the lines through the shared
 * deserializer. close releases the raw input stream and then the stream representation.
 */
package emds.epi.impl.adapter.stream.csv;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.StreamRepresentation;
import emds.epi.impl.adapter.stream.CSVMessageDeSerializer;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;

import java.io.InputStream;

/**
 * Mapper for CSV
 */
public class StructuredValueCSV implements StructuredValue
{
	private CSVMessageDeSerializer messageDeSerializer;
	private StreamRepresentation streamRepresentation;
	private InputStream dataStream;
	   
	public StructuredValueCSV(InputStream dataStream, StreamRepresentation streamRepresentation, CSVMessageDeSerializer messageDeSerializer)
	{
		this.messageDeSerializer = messageDeSerializer;
		this.streamRepresentation = streamRepresentation;
		this.dataStream = dataStream;
	}
	   
	public String getRepresentationName() 
    { 
        return "StructuredValue.StructuredValueCSV"; 
    } 

	/**
	 * The deserializer is not closed here; only the stream and the representation are released, in
	 * that order.
	 */
	public void close() throws EpiBaseException 
	{
		ResourceHelper.close(this.dataStream);
		ResourceHelper.close(this.streamRepresentation);
	}

	public StructuredNode getRoot() throws Exception 
	{
		// Each call builds a new root and line iterator over the same deserializer, so lines read
		// through one root are gone for any later root.
		return new RootNodeCSV(this.messageDeSerializer.getRootName(), new CSVLineNodeIterator(this.messageDeSerializer));
	}
	
}
