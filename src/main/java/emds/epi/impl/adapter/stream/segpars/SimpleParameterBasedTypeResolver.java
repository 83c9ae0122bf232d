package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.ParameterParser;

import java.util.Map;
import java.util.Set;

/**
 * {@link MessageTypeResolver} returning the name built by a {@link ParameterParser} without checking it
 * against the available message types.
 */
public class SimpleParameterBasedTypeResolver implements MessageTypeResolver {

    private ParameterParser messageTypePattern;

    /**
     * Default constructor
     *
     * @param messageTypePattern the pattern parser used to resolve the final message type name
     */
    public SimpleParameterBasedTypeResolver(ParameterParser messageTypePattern) {
        this.messageTypePattern = messageTypePattern;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveMessageTypeName(String scenarioIdentifier, Set<String> availableMessageTypes,
                                         Map<String, String> messageProperties) throws EpiBaseException {
        // The trimmed name is returned without checking it against the set. An empty result makes
        // the writer use the root node name. A name not in the scenario fails later when the type
        // is looked up.
        return messageTypePattern.buildTextString(messageProperties).trim();
    }
}
