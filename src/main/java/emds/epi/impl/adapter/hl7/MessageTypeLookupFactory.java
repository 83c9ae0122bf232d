package emds.epi.impl.adapter.hl7;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.adapter.stream.segpars.ChainedTypeResolver;
import emds.epi.impl.adapter.stream.segpars.MessageTypeResolver;
import emds.epi.impl.adapter.stream.segpars.ParameterBasedTypeResolver;
import emds.util.ParameterParser;

/**
 * factory for all defined strategies to obtain a {@link MessageTypeResolver}
 *
 */
public class MessageTypeLookupFactory {

    /**
     * create a type resolver from the given configuration information
     *
     * @param scenarioIdentifier
     *            identifier of scenario - used to find a classloader for custom resolver classes
     * @param primaryMode
     *            lookup mode for primary type pattern
     * @param primaryTypePattern
     *            primary type pattern as defined within the configuration
     * @param alternateMode
     *            alternative lookup mode for alternate type pattern, or a negative value, if no fallback should be
     *            performed.
     * @param alternateMessageTypePattern
     *            alternate type pattern
     * @return type resolver (never <code>null</code>)
     * @throws EpiBaseException
     *             error in type determination
     */
    public static MessageTypeResolver createTypeLookupFromConfiguration(String scenarioIdentifier, int primaryMode,
            String primaryTypePattern, int alternateMode, String alternateMessageTypePattern) throws EpiBaseException {
        // A negative alternate mode means no fallback, and only the primary resolver is returned.
        if (alternateMode < 0) {
            return createSingleTypeResolver(scenarioIdentifier, primaryMode, primaryTypePattern);
        }

        // The primary resolver is added before the alternate, so the chain holds them in that
        // order.
        ChainedTypeResolver chain = new ChainedTypeResolver();
        chain.addResolver(createSingleTypeResolver(scenarioIdentifier, primaryMode, primaryTypePattern));
        chain.addResolver(createSingleTypeResolver(scenarioIdentifier, alternateMode, alternateMessageTypePattern));
        return chain;
    }

    private static MessageTypeResolver createSingleTypeResolver(String scenarioIdentifier, int mode, String pattern)
            throws EpiBaseException {
        // modes 0 and 1 resolve via parameter pattern, mode 2 loads a custom resolver class
        if (mode == 0 || mode == 1) {
            // Modes 0 and 1 differ only in the flag passed, which is true for mode 0.
            return new ParameterBasedTypeResolver(new ParameterParser(pattern), mode == 0);
        } else if (mode == 2) {
            // For mode 2 the pattern is a class name loaded through the scenario's class loader.
            // The class needs an accessible no-arg constructor and must implement
            // MessageTypeResolver.
            ArchiveService archiveService = ServiceRegistry.getServiceInstance("ArchiveService",
                    ArchiveService.class);
            ClassLoader classLoader = archiveService.getScenarioClassLoader(scenarioIdentifier);
            try {
                final Class<?> classToLoad = classLoader.loadClass(pattern);
                return (MessageTypeResolver) (classToLoad.newInstance());
            } catch (Throwable e) {
                throw new TechnicalException("Failed to load class " + pattern, false);
            }

        }
        // Every other mode, such as 3 or any negative primary mode, is rejected.
        throw new TechnicalException("Mode not supported", false);
    }
}
