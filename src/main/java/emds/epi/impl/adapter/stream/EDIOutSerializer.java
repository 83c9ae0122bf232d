package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.AnsiX12IUtil;
import emds.epi.impl.adapter.stream.segpars.AnsiX12Writer;
import emds.epi.impl.adapter.stream.segpars.EDIUtil;
import emds.epi.impl.adapter.stream.segpars.EDIWriter;
import emds.epi.impl.adapter.stream.segpars.EncodingCharacters;
import emds.epi.impl.adapter.stream.segpars.LeveledDynamicWriter;
import emds.epi.impl.adapter.stream.segpars.LeveledTypedWriter;
import emds.epi.impl.adapter.stream.segpars.LeveledWriter;
import emds.epi.impl.adapter.stream.segpars.SimpleParameterBasedTypeResolver;
import emds.epi.impl.adapter.stream.segpars.WriterBase;
import emds.util.LocalizedStringRepository;
import emds.util.ParameterParser;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Controls writing of EDI content to an output stream.
 */
public class EDIOutSerializer implements MessageSerializer {

	/** The default file ending for files written by this adapter. */
	final static String DEFAULT_FILE_ENDING = "edi";

	/** The logger. */
	private static Logger logger = Logger.getLogger("emds.runtime.adapter.edi");

	/** The configuration. */
	private EDIOutConfig config;

	/** The callback for the writing of the content to an output stream. */
	private WriterBase ediCallback;

	/** The leveled writer. */
	private LeveledWriter leveledWriter = null;

	/**
	 * Constructor.
	 */
	public EDIOutSerializer() {
		super();
	}

	/**
	 * Sets up the encoding characters and the writer used for serialization.
	 * @param scenarioId
	 *				see {@link MessageSerializer#configure(String, MessageSerializationConfig)}.
	 * @param configData
	 * 			see {@link MessageSerializer#configure(String, MessageSerializationConfig)}.
	 * @throws ConfigurationException
	 *      see {@link MessageSerializer#configure(String, MessageSerializationConfig)}.
	 * @throws EpiBaseException
	 *      see {@link MessageSerializer#configure(String, MessageSerializationConfig)}.
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#configure
	 *       (java.lang.String, emds.epi.decl.modell.MessageSerializationConfig)
	 */
	@Override
	public void configure(final String scenarioId, final MessageSerializationConfig configData)
			throws ConfigurationException, EpiBaseException {
		EncodingCharacters encodingChars = null;
		this.config = (EDIOutConfig) configData;
		// Each branch builds its own EncodingCharacters from its defaults, so the configured
		// characters stay with this serializer. Edifact also gets the decimal point and newline
		// settings, which the X12 writer never receives.
		if (this.config.isAnsiX12()) {
			encodingChars = new EncodingCharacters(AnsiX12IUtil.DEFAULT_ENCODING);
			this.ediCallback = new AnsiX12Writer(encodingChars);
		} else {
			encodingChars = new EncodingCharacters(EDIUtil.DEFAULT_ENCODING);
			this.ediCallback = new EDIWriter(encodingChars);
			((EDIWriter) this.ediCallback).setDecimalPoint(this.config.getDecimalSeparator());
			((EDIWriter) this.ediCallback).setNewLineAfterSegment(this.config.isWriteNewLineAfterSegment());
		}
		// Configured characters are applied before either leveled writer is built, because both
		// receive encodingChars in their constructor.
		encodingChars.setSegmentSeparator(this.config.getSegmentSeparator());
		encodingChars.setEscapeCharacter(this.config.getReleaseCharacter());

		// The component separators form one string: element level (0) first, then component level
		// (1). Each part comes from prepareEncodingDefinition with the current level separator as
		// its second argument. Swapping the two appends swaps the levels.
		String compSep = "";
		compSep += EncodingCharacters.prepareEncodingDefinition(this.config.getElementSeparator(),
				encodingChars.getLevelSeparator(0));
		compSep += EncodingCharacters.prepareEncodingDefinition(this.config.getComponentSeparator(),
				encodingChars.getLevelSeparator(1));
		encodingChars.setComponentSeperators(compSep);

		// The dynamic writer needs no type lookup. The typed writer resolves a message type from
		// the configured pattern, which defaults to the three UNH placeholders.
		if (this.config.isDynamic()) {
			logger.log(Level.FINE, "Using dynamic serializer");
			this.leveledWriter = new LeveledDynamicWriter(encodingChars, this.ediCallback);
		} else {
			logger.log(Level.FINE, "Using typed serializer");
			this.leveledWriter = new LeveledTypedWriter(scenarioId, encodingChars, this.ediCallback, false,
					new SimpleParameterBasedTypeResolver(new ParameterParser(this.config.getMessageTypePattern())));
		}
	}

	/**
	 * The name of the default character set to use for encoding
	 * 
	 * @return The name of the default character set name e.g. UTF-8
	 */
	@Override
	public String getCharsetName() {
		// configure must have run first; config is null before then.
		return this.config.getEncoding();
	}

	/**
	 * Return the content type written by this serializer.
	 * 
	 * @return The content type as a
	 *         text string.
	 */
	@Override
	public String getContentType() {
		return "text/edi";
	}

	/**
	 * Returns the current state.
	 * 
	 * @return null
	 * @throws EpiBaseException
	 *      see {@link MessageSerializer#getState()}
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#getState()
	 */
	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		// Returns null rather than an empty list.
		return null;
	}

	/**
	 * Resets the current state.
	 * 
	 * @throws EpiBaseException
	 *      see {@link MessageSerializer#resetState()}
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#resetState()
	 */
	@Override
	public void resetState() throws EpiBaseException {
	}

	/**
	 * Serialize message.
	 * 
	 * @param msgOut
	 *            The message containing the content to be serialized as an EDI
	 *            file.
	 * @param out
	 *            Target stream for the result.
	 * @param requestProperties
	 *            Additional properties which describe the context for matching.
	 * @throws EpiBaseException
	 *             the epi base exception
	 */
	@Override
	public void serializeMessage(final Message msgOut, final OutputStream out,
			final Map<String, Object> requestProperties) throws EpiBaseException {
		// Delegates with a null header callback, which the overload does not use.
		serializeMessage(msgOut, out, requestProperties, null);
	}

	/**
	 * Serialize message with the configured encoding using the leveled writer.
	 * 
	 * @param msgOut
	 *            The message containing the content to be serialized as an EDI
	 *            file.
	 * @param out
	 *            Target stream for the result.
	 * @param requestProperties
	 *            Additional properties which describe the context for matching.
	 * @param headerCallback
	 *            The header callback (not used).
	 * @throws EpiBaseException
	 *             the epi base exception
	 */
	@Override
	public void serializeMessage(final Message msgOut, final OutputStream out,
			final Map<String, Object> requestProperties, final HeaderCallback headerCallback) throws EpiBaseException {
		// configure must have run first; config and leveledWriter are null before then.
		logger.log(Level.FINE, "Serializing message {0} to edi format", msgOut.getMessageID());
		 PrintStream writer = null;
		try {
			// Autoflush is on. The PrintStream wraps the caller's stream and is never closed here,
			// so out stays open for the caller.
			writer = new PrintStream(out, true, this.config.getEncoding());
			this.leveledWriter.serializeMessage(msgOut, writer, requestProperties);
			writer.flush();
			// PrintStream swallows IOExceptions and only sets an error flag. Checking the flag
			// after the flush turns a failed write into a TechnicalException.
			if (writer.checkError()) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), true);
			}
		} catch (UnsupportedEncodingException e) {
			// The PrintStream constructor throws this when the configured charset name is not
			// supported.
			throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_encoding_configured"), e, false);
		}
	}

	/**
	 * Returns the default file ending for files written by this adapter.
	 * 
	 * @return The default file ending.
	 */
	@Override
	public String getDefaultFileEnding() {
		return DEFAULT_FILE_ENDING;
	}

	/**
	 * Returns the flag which describes if the EDI is a binary file.
	 * 
	 * @return {@code false}.
	 */
	@Override
	public boolean isBinary() {
		return false;
	}

	/**
	 * We do no splitting, so we do not need to set the flag
	 * 
	 * @param writeIt
	 *            if set it indicate to the splitter to create a file if the
	 *            message is empty
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#setTargetIsCreatedNew(boolean)
	 */
	@Override
	public void setTargetIsCreatedNew(final boolean writeIt)  {
	}

}
