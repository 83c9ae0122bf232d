/*
 * Builds the parser tree once in configure, from the message type the config references, and keeps
 * it with the type's root definition in fields. configure must run before createMessageFromStream,
 * which reads those fields. Each message then gets a fresh constructor from the message store, a
 * StreamParseReader over the input in the config's encoding and buffer size, and one run of the
 * root parser. Read failures become TechnicalExceptions, and the constructor is always closed.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * Reads delimited or fixed-length text into a message through one parser tree, built in configure
 * from the configured message type and reused for every message.
 */
public class DefaultMessageDeSerializer implements MessageDeSerializer {

	private DefaultParserConfig config;
	private RootElementDef rootTypeTree;
	private RootParser parser;

	@Override
	public void configure(String scenarioId, MessageSerializationConfig parserConfig) throws EpiBaseException {
		// The cast throws ClassCastException for any config other than DefaultParserConfig.
		this.config = (DefaultParserConfig) parserConfig;
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader processScenario = persistenceService.getProcessScenarioReader(scenarioId);
		MessageType messageType = processScenario.load(config.getMsgTypeRef());
		rootTypeTree = messageType.getContentTree(processScenario);
		// The config's cardinality flag goes into the tree, where ChildrenParser uses it to decide
		// whether a missing mandatory node is reported.
		parser = ParserBuilder.buildParser(rootTypeTree, config.isCheckCardinality());
	}

	@Override
	public Message createMessageFromStream(InputStream in, Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException {
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageConstructor constructor = msgStore.getMessageBuilder(rootTypeTree.getName(), properties, MessageConstructor.class, optimizeForMassData);
		try {
			constructor.setNamespaceContext(rootTypeTree.getNamespaceContext());
			ParseReader reader = new StreamParseReader(new InputStreamReader(in, config.getEncoding()), config.getBufferSize());
			// The root accepts one occurrence, so each message starts from initial counts.
			parser.initialize();
			parser.parse(reader, constructor);
			// Consumes the root's terminator if it follows; the result is ignored, so a missing
			// terminator is not an error here.
			parser.readTerminator(reader);
			return constructor.getMessage();
		} catch (EpiBaseException e) {
			// Syntax and configuration errors from the parsers pass through unchanged, so only
			// other failures are wrapped below.
			throw e;
		} catch (IOException e) {
			// Read errors and other failures are wrapped with different values of the last flag.
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_message"), e, true);
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_message"), e, false);
		} finally {
			// Runs on every path, including after getMessage has returned its result.
			ResourceHelper.close(constructor);
		}
	}

	@Override
	public String inferEncoding(InputStream in) {
		// No encoding is taken from the stream; the config's encoding is used for every message.
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}
}
