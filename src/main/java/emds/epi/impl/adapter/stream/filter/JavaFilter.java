package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.OrchestraModel;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.modell.StreamStepDescriptor;
import emds.epi.decl.server.baseservices.ArchiveService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.modell.OrchestraModelImpl;
import emds.util.LocalizedStringRepository;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.Map;

/**
 * Stream filter that acts by name as the filter implemented by the user.
 */
public class JavaFilter implements InboundStreamStep, OutboundStreamStep {
	/**
	 * configure must run before getInputStream or getOutputStream, because both rely on the class
	 * and direction set there.
	 */
	private String className;
	private Class<?> streamClass;
	private boolean isIngoing;
	
	/** 
	 * Check whether the currently configured filter is of outgoing or ingoing type
	 * @param config - configuration of the filter to check
	 * @return true - filter is ingoing type, false - filter is outgoing type
	 */
	public static boolean checkIngoing(JavaFilterConfig config){
		    // The direction comes from the step descriptor looked up by name, not from the loaded
		    // class.
		    String stepDescriptorName = config.getStepDescriptorName();
            OrchestraModel orchestraModel = OrchestraModelImpl.getInstance();
            StreamStepDescriptor stepDescriptor = orchestraModel.lookupStreamStepDescriptor(stepDescriptorName);
            return stepDescriptor.isIngoing();
	}
	
	/**
	 * Get Class<?> Object for given config and check if it is what we expect to be  
	 * @param scenarioID ID of actual ProcessScenario
	 * @param isIngoing should be true if Filter is ingoing and checked against InputStream
	 * @param className name of the stream class to load
	 * @return the loaded stream class
	 * @throws EpiBaseException if the class cannot be loaded or is of the wrong stream type
	 */
    public static Class loadClass(String scenarioID, boolean isIngoing, String className) throws EpiBaseException{
    	Class streamClass;
    	try {
			// The class is loaded through the class loader for the scenario's jar, so classes from
			// that scenario's archive are visible.
			ArchiveService archiveService = ServiceRegistry.getServiceInstance("ArchiveService", ArchiveService.class);
			ClassLoader classLoader = archiveService.getClassLoaderFromJar(scenarioID, null);
			streamClass = classLoader.loadClass(className);
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is turned into a ConfigurationException here. Other
            // failures from the registry or loader propagate unchanged.
            throw new ConfigurationException(LocalizedStringRepository.get("exception.failed_to_load_class_{0}", new Object[]{className}), e);
        }
        // Checking the stream type at configure time makes a class of the wrong direction fail
        // during configuration instead of on each message.
        if (isIngoing) {
            if (!InputStream.class.isAssignableFrom(streamClass)) {
                throw new ConfigurationException(LocalizedStringRepository.get("exception.class_{0}_is_no_input_stream", new Object[]{className}));
            }
        } else {
            if (!OutputStream.class.isAssignableFrom(streamClass)) {
                throw new ConfigurationException(LocalizedStringRepository.get("exception.class_{0}_is_no_output_stream", new Object[]{className}));
            }
        }
        return streamClass;
    }
 
	/** {@inheritDoc} */
	@Override
    public void configure(StreamStepConfig configuration, ScenarioElement owner) throws EpiBaseException {
		JavaFilterConfig config = (JavaFilterConfig) configuration;
		className = config.getClassName();
		isIngoing = checkIngoing(config);
        String scenarioID = owner.getProcessScenarioID();
        streamClass = loadClass(scenarioID, isIngoing, className);
	}
	
    /** {@inheritDoc} */
	@Override
    public OutputStream getOutputStream(OutputStream out) throws EpiBaseException {
        // Each call creates a new instance. The class needs a public constructor whose parameter
        // type is exactly OutputStream, because getConstructor matches only public constructors
        // with exact types.
        if (isIngoing) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.class_{0}_is_no_output_stream", new Object[]{className}));
        }
        try {
			Constructor constructor = streamClass.getConstructor(new Class[]{OutputStream.class});
			return (OutputStream) constructor.newInstance(out);
		} catch (SecurityException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_output_filter_{0}", new Object[]{className}), e, false);
		} catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_construct_output_stream_{0}_with_output_stream_argument", new Object[]{className}), e, false);
		} 
	}

    /** {@inheritDoc} */
	@Override
    public String getDefaultFileEnding() {
		return null;
	}
	
    /** {@inheritDoc} */
	@Override
    public void onPreProcessing(Message message, Map<String, Object> control) throws EpiBaseException {
	}

    /** {@inheritDoc} */
	@Override
    public void onPostProcessing() throws EpiBaseException {
	}

    /** {@inheritDoc} */
	@Override
	public InputStream getInputStream(InputStream in) throws EpiBaseException {
        // This mirrors getOutputStream. The class needs a public constructor taking exactly
        // InputStream, and each call creates a new instance.
        if (!isIngoing) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.class_{0}_is_no_input_stream", new Object[]{className}));
        }
        try {
			Constructor constructor = streamClass.getConstructor(new Class[]{InputStream.class});
			return (InputStream) constructor.newInstance(in);
		} catch (SecurityException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create_input_filter_{0}", new Object[]{className}), e, false);
		} catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_construct_input_stream_{0}_with_input_stream_argument", new Object[]{className}), e, false);
		} 
	}

    /** {@inheritDoc} */
	@Override
	public void onPreProcessing(Map<String, Object> control) throws EpiBaseException {
	}

    /** {@inheritDoc} */
	@Override
	public void onPostProcessing(Message message) throws EpiBaseException {
	}

	/** {@inheritDoc} */
	@Override
	public void onError(Exception e) {
	}
}
