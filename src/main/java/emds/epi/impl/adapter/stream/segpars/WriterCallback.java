package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.data.StructuredNode;

import java.io.PrintStream;
import java.util.Map;

/**
 * Interface used by writers to parsing control and information extraction.
 * <p>The methods defined in this interface help the writers to recognize the data structures and to control the serialization 
 * process.</p>
 *
 */
public interface WriterCallback {

    /**
     * Returns the encoding characters inferred from the passed text representation.
     *
     * @param rootNode the root node from which derive the encoding characters.
     * @param escape the escaping to use in the message processing. 
     * @return the {@link EncodingCharacters} that will be used to encode the node text. 
     * @throws EpiBaseException
     * 
     */
    EncodingCharacters inferEncoding(StructuredNode rootNode, Escape escape) throws EpiBaseException, Exception;

    /**
     * Infer fields representing message header. Returns list of value to be used in mapping (filter)
     *
     * @param rootNode
     * @return list of special values used for mapping (scenario filters)
     */
    Map<String, String> inferHeaderFields(StructuredNode rootNode) throws EpiBaseException;

    
    /** 
     * Checks whether the passed node represents a message segment
     * 
     * @param node the node to use in the check
     * 
     * @return true when the node represents a segment, false otherwise.
     */
	public boolean isSegment(StructuredNode node);
	
    /**
     * Get the segment name of the passed <code>segment</code>.
     * <p>Note: this method <b>must</b> be invoked only when dealing with segment node, so the <code>segment</code> 
     * node represents a segment.</p> 
     * 
     * @param segment the message segment to get the specific segment name. 
     * @return a string representing the message segment
     * @see {@link WriterCallback#isSegment(StructuredNode)}
     */
	public String getSegmentName(StructuredNode segment);

	/**
	 * Decide whether to ignore the passed {@link StructuredNode}
	 * 
	 * @param aNode the node to use in the decision
	 * @return true when the passed node needs to be ignored, false otherwise.
	 */
	public boolean ignoreNode(StructuredNode aNode);

	/**
	 * Decide whether the passed node represents a place holder element and need no to apply character escaping 
	 * 
	 * @param aNode the node to use in the decision
	 * @return true when the passed node needs to be escaped, false otherwise.
	 */
	boolean escape(StructuredNode aNode);
	
	/**
	 * Writes the header to the output stream represented by the passed {@link PrintStream}.
     * 
     * The method handles also the {@link EncodingCharacters} to use when writting the parsed message into the output
     * stream.
     * 
     * The method is called internally before the process stars to write the body of the message. So it takes all the
     * steps necessary to write to the output stream and e.g. to indicate whether the message body (payload) starts to
     * be written.
	 * 
	 * @param writer the {@link PrintStream} holding the output stream
	 * @param aStartNode the node to use for the header population
	 * @param enctokens the set of {@link EncodingCharacters} to use 
	 * @return <code>true</code> when the header has been written, <code>false</code> otherwise.
	 */
	boolean writeHeader(PrintStream writer, StructuredNode aStartNode, EncodingCharacters enctokens);

	/**
	 * Checks whether the passed {@link StructuredNode} represents the header of the message.
	 *
	 * @param node the node to use in the decision process
	 * @return true when the passed node has the representation of a header of a message, false otherwise.
	 */
	boolean isHeaderSegment(StructuredNode node);

	/**
	 * Builds and returns a map of characters to be ignored during parsing 
	 * 
	 * @param level the document hierarchy level 
	 * @param encodingCharacters the message {@link EncodingCharacters} 
	 * @param escape the message {@link Escape}
	 * @return a map of characters to be ignored and not written during parsing
	 */
	char[] getDisabledLiteralMapForLevel(int level, EncodingCharacters encodingCharacters, Escape escape);	
}
