/*
 * Turns an EDIFACT or ANSI X12 byte stream into a Message through a parser that configure selects
 * and tunes. configure must run before createMessageFromStream, because it sets both the parser
 * and the charset name, which stay null until then. The separators, release character, type
 * resolver and the dynamic and lax flags are all copied from the EDIInConfig onto the parser.
 * createMessageFromStream then decodes the stream with the stored charset and hands the reader to
 * the parser together with the request properties.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.AnsiX12IParser;
import emds.epi.impl.adapter.stream.segpars.EDIParser;
import emds.epi.impl.adapter.stream.segpars.EncodingCharacters;
import emds.epi.impl.adapter.stream.segpars.LeveledParser;
import emds.epi.impl.adapter.stream.segpars.ParameterBasedTypeResolver;
import emds.epi.impl.util.ResourceHelper;
import emds.util.ParameterParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Der EdiDeSerializer deserialisiert eine Nachricht im EDIFACT- oder ANSI-X12-Format in eine {@link emds.epi.decl.server.message.Message Message}. 
 *
 */
public class EdiDeSerializer implements MessageDeSerializer
{
	/**
	 * Shared by configure and createMessageFromStream; it is replaced on each configure call.
	 */
	private LeveledParser parser = null;
	private String encoding = null;

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageDeSerializer#resetState()
	 */
	public void resetState() throws EpiBaseException
	{
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageDeSerializer#getState()
	 */
	public List<AdapterDetailInfo> getState() throws EpiBaseException
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageDeSerializer#configure(java.lang.String, emds.epi.decl.modell.MessageSerializationConfig)
	 */
	public void configure(String processScenarioID, MessageSerializationConfig config) throws EpiBaseException
	{
		// Any other MessageSerializationConfig subtype fails here with ClassCastException.
		EDIInConfig ediConfig = (EDIInConfig)config;
		// ANSI X12 gets its own parser; every other setting selects the EDIFACT parser.
		if(ediConfig.isAnsiX12())
			parser = new AnsiX12IParser(processScenarioID);
		else
			parser = new EDIParser(processScenarioID);
		EncodingCharacters encodingChars = parser.getEncoding();
		encodingChars.setSegmentSeparator(ediConfig.getSegmentSeparator());
		encodingChars.setEscapeCharacter(ediConfig.getReleaseCharacter());
		// Level 0 is the element separator and level 1 the component separator. Each is prepared
		// from the configured value and the parser's current separator for that level, and the two
		// results are concatenated in this order.
		String compSep = "";
		compSep += EncodingCharacters.prepareEncodingDefinition(ediConfig.getElementSeparator(), encodingChars.getLevelSeparator(0));
		compSep += EncodingCharacters.prepareEncodingDefinition(ediConfig.getComponentSeparator(), encodingChars.getLevelSeparator(1));
		encodingChars.setComponentSeperators(compSep);
		// Kept for the reader: a null name makes the InputStreamReader constructor throw
		// NullPointerException, and an unknown name throws UnsupportedEncodingException, which the
		// IOException handler below wraps.
		encoding = ediConfig.getEncoding();
		parser.setMessageTypeResolver(new ParameterBasedTypeResolver(new ParameterParser(ediConfig.getMessageTypePattern()), true));
		parser.setModeDynamic(ediConfig.isDynamic());
		parser.setLax(ediConfig.isLax());
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageDeSerializer#createMessageFromStream(java.io.InputStream, java.util.Map, boolean)
	 */
	public Message createMessageFromStream(InputStream extStream, Map<String,String> props, boolean optimizeForMassData) throws EpiBaseException
	{
		InputStreamReader reader = null;
		try
		{	
			// Decodes the bytes with the configured charset before the parser sees them.
			reader = new InputStreamReader(extStream, encoding);
			return parser.parseMessage(reader, props);
		}
		catch(IOException e)
		{
			throw new TechnicalException(e, false);
		}
		finally
		{
			// Runs on success and on failure. Closing an InputStreamReader also closes extStream.
			ResourceHelper.close(reader);
		}
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageDeSerializer#inferEncoding(java.io.InputStream)
	 */
	public String inferEncoding(InputStream extStream)
	{
		return null;
	}

}
