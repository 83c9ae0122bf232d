/*
 * Combines message type resolvers into one: addResolver appends each to a list, and
 * resolveMessageTypeName hands every resolver the same arguments until one gives a name.
 */
package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link MessageTypeResolver} that asks its resolvers in the order they were added and returns the
 * first name found.
 */
public class ChainedTypeResolver implements MessageTypeResolver {

    private List<MessageTypeResolver> resolvers = new ArrayList<MessageTypeResolver>();

    public void addResolver(MessageTypeResolver resolver) {
        resolvers.add(resolver);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String resolveMessageTypeName(String scenarioIdentifier, Set<String> availableMessageTypes,
                                         Map<String, String> messageProperties) throws EpiBaseException {
        for (MessageTypeResolver resolver : resolvers) {
            // An EpiBaseException thrown here ends the search, and later resolvers are not asked.
            String name = resolver.resolveMessageTypeName(scenarioIdentifier, availableMessageTypes, messageProperties);
            // An empty name counts as no answer, so the next resolver is asked instead of
            // returning "".
            if (name != null && name.length() > 0) {
                return name;
            }
        }
        // Reached when no resolver was added, or when every resolver gave null or "".
        return null;
    }
}
