package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;
import java.util.Set;

/**
 * Interface defining a component resolving the MessageType name for a specific message being parsed
 *
 *
 */
public interface MessageTypeResolver {

    /**
     * Resolves the MessageType name.
     * @param scenarioIdentifier identifier of the process scenario where to retrieve a {@link MessageType}
     * @param availableMessageTypes  set of available message type names.
     * @param messageProperties the properties used to parse, built and write HL7 messages.
     *
     * @return name of a valid MessageType or null if no type could be resolved
     *
     */
    String resolveMessageTypeName(String scenarioIdentifier, Set<String> availableMessageTypes, Map<String, String> messageProperties)
            throws EpiBaseException;

}
