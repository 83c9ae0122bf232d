/*
 * Serialises a message's structured content to a byte stream as text, using a formatter tree built
 * from a message type. configure casts the supplied config, resolves the scenario reader through
 * the service registry, loads the message type's content tree and builds the formatter from it.
 * serializeMessage then walks the message's root node through that formatter and writes through a
 * writer in the configured encoding. The config, scenario reader and formatter are instance state,
 * so configure has to run before serializeMessage, getCharsetName or resetState.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultMessageSerializer implements MessageSerializer {

	protected static Logger logger = Logger.getLogger("emds.runtime.serializer.default");
	static final String DEFAULT_FILE_ENDING = "txt";

	// ---------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------

	private DefaultSerializerConfig config;
	private Reference<MessageType> typeRef;
	private ProcessScenarioReader processScenario;
	private Formatter formatter;

	// ---------------------------------------------------------------------------------
	// Serializer Interface
	// ---------------------------------------------------------------------------------

	@Override
	public void configure(String scenarioId, MessageSerializationConfig serializerConfig) throws EpiBaseException {
		// The cast fails with a ClassCastException if the scenario supplies any other config type.
		this.config = (DefaultSerializerConfig) serializerConfig;
		typeRef = config.getMsgTypeRef();
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		processScenario = persistenceService.getProcessScenarioReader(scenarioId);
		// processScenario and typeRef must both be set before this call, because getRootElement
		// reads them.
		RootElementDef rootTypeTree = getRootElement();
		FormatterBuilder builder = new FormatterBuilder(config);
		formatter = builder.buildFormatter(rootTypeTree);
	}

	/**
	 * Loads the referenced message type through the scenario reader and returns its content tree,
	 * which the formatter builder turns into the formatter tree.
	 */
	private RootElementDef getRootElement() throws EpiBaseException {
		MessageType messageType = processScenario.load(typeRef);
		return messageType.getContentTree(processScenario);
	}

	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String,Object> requestProperties) throws EpiBaseException {
		logger.log(Level.CONFIG, "Serializing message {0}", msgOut.getMessageID());
		StructuredValue structValue = msgOut.getContent(StructuredValue.class);
		// This check runs before the try block, so a message without structured content throws
		// without resetting the formatter or reaching the finally block.
		if (structValue == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_fixed_length_field_serialization"), false);
		Writer output = null;
		try {
			StructuredNode rootNode = structValue.getRoot();
			// Characters are encoded with the configured encoding, the same name that
			// getCharsetName reports.
			output = new OutputStreamWriter(out, config.getEncoding());
			formatter.serialize(output, rootNode);
			// The root is closed as last in both its sequence and its group, so any trailing
			// terminator configured on the top-level formatter is written.
			formatter.close(output, true, true);
			// The writer is flushed but not closed, because closing an OutputStreamWriter would
			// also close the caller's stream.
			output.flush();
		} catch (EpiBaseException e) {
			// Each failure path resets the formatter so partial state from this message does not
			// carry into the next one. The IOException and generic branches differ only in the
			// boolean passed to TechnicalException.
			resetState();
			throw e;
		} catch (IOException e) {
			resetState();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, true);
		} catch (Exception e) {
			resetState();
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), e, false);
		} finally {
			// Runs on success and failure alike and releases the structured content once writing
			// has ended.
			ResourceHelper.close(structValue);
		}
	}
	
	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String,Object> requestProperties, HeaderCallback header) throws EpiBaseException {
		// The header callback is not used, so serialisation is identical to the three-argument
		// form.
		serializeMessage(msgOut, out, requestProperties);
	}

	@Override
	public String getContentType() {
		return "text";
	}

	@Override
	public String getDefaultFileEnding() {
		return DEFAULT_FILE_ENDING;
	}
	
	@Override
	public String getCharsetName(){
		return config.getEncoding();
	}

	@Override
	public void resetState() throws EpiBaseException {
		formatter.reset();
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public boolean isBinary() {
		return false;
	}

	@Override
	public void setTargetIsCreatedNew(boolean writeIt) {
		// ignored
	}
}
