package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.ParameterParser;

import java.util.Map;
import java.util.Set;

/**
 * {@link MessageTypeResolver} that uses a {@link ParameterParser} to resolve the {@link MessageType} name where the
 * {@link Message} root node will be mapped.
 *
 */
public class ParameterBasedTypeResolver implements MessageTypeResolver {

    private ParameterParser messageTypePattern;
    /**
     * Always overwritten by the constructor.
     */
    private boolean isCaseSensitive = true;


    public ParameterBasedTypeResolver(ParameterParser messageTypePattern, boolean isCaseSensitive) {
        this.messageTypePattern = messageTypePattern;
        this.isCaseSensitive = isCaseSensitive;
    }

    /**
     * Boolean flag specifying whether to take care of case sensitivity or not
     *
     * @param isCaseSensitive
     */
    public void setCaseSensitive(boolean isCaseSensitive) {
        this.isCaseSensitive = isCaseSensitive;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveMessageTypeName(String scenarioIdentifier, Set<String> availableMessageTypes,
                                         Map<String, String> messageProperties) throws EpiBaseException {

        // Build the message type name from the pattern and the message properties
        String messageTypeName = messageTypePattern.buildTextString(messageProperties).trim();

        // Check if the built type name is a valid name
        if (isCaseSensitive && availableMessageTypes.contains(messageTypeName)) {
            return messageTypeName;
        } else {
            if (!isCaseSensitive) {
                for (String typeName : availableMessageTypes) {
                    if (typeName.equalsIgnoreCase(messageTypeName)) {
                        return typeName;
                    }
                }
            }
        }

        return null;
    }

}
