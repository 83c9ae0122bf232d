package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.FileEnvironmentEntry;
import emds.epi.impl.modell.AliasResolver;

import java.util.List;

/**
 * Settings for writing stream data as files: base directory, credential, relative directory,
 * filename pattern, header and trailer lines and their encoding, append mode and write-on-exit.
 */
public class ExternalArchiveConfig extends StreamStepConfig
{
    /**
     * Optional. It is added to the reference list only when set.
     */
    private Reference<FileEnvironmentEntry> baseDirectory;
    /**
     * Handled in two places: getReferenceElements passes it to AliasResolver, and
     * getNamedReferences reports it.
     */
    private NamedReference<Credential> directoryUser;
    private String relativeDirectory;
    private String filenamePattern;
	/**
	 * Exposed through getHeaderLine and setHeaderLine; no accessor carries the field's own name.
	 */
	private String separatorLine;
	private String trailerLine;
	/**
	 * Null stands for UTF-8, see getSeparatorEncoding.
	 */
	private String separatorEncoding;
    private boolean modeAppend;
    private boolean writeOnExit;

    /**
     * @return the baseDirectory
     */
    public Reference<FileEnvironmentEntry> getBaseDirectory()
    {
        return baseDirectory;
    }
	
    /**
     * @param baseDirectory the baseDirectory to set
     */
    public void setBaseDirectory(Reference<FileEnvironmentEntry> baseDirectory)
    {
        this.baseDirectory = baseDirectory;
    }
	
    /**
     * @return the directoryUser
     */
    public NamedReference<Credential> getDirectoryUser()
    {
        return directoryUser;
    }
	
    /**
     * @param directoryUser the directoryUser to set
     */
    public void setDirectoryUser(NamedReference<Credential> directoryUser)
    {
        this.directoryUser = directoryUser;
    }
	
    /**
     * @return the relativeDirectory
     */
    public String getRelativeDirectory()
    {
        return relativeDirectory;
    }
	
    /**
     * @param relativeDirectory the relativeDirectory to set
     */
    public void setRelativeDirectory(String relativeDirectory)
    {
        this.relativeDirectory = relativeDirectory;
    }
	
    /**
     * @return the filenamePattern
     */
    public String getFilenamePattern()
    {
        return filenamePattern;
    }
	
    /**
     * @param filenamePattern the filenamePattern to set
     */
    public void setFilenamePattern(String filenamePattern)
    {
        this.filenamePattern = filenamePattern;
    }
	
    /**
     * @return the modeAppend
     */
    public boolean isModeAppend()
    {
        return modeAppend;
    }
	
    /**
     * @param modeAppend the modeAppend to set
     */
    public void setModeAppend(boolean modeAppend)
    {
        this.modeAppend = modeAppend;
    }
	
	
    /**
     * Returns all nested <i>Reference</i> instances for further processing by the server.
     * @param scenario the process scenario to be initialized
     * @param referenceList all reference elements to be loaded by the scenario reader are assigned to this list
     */
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        if(baseDirectory != null)
            referenceList.add(baseDirectory);
        // The credential and the same reference list are handed to AliasResolver.
        AliasResolver.resolveAlias(scenario, Credential.class, directoryUser, referenceList);
    }

    /**
     * Returns all nested <i>NamedReference</i> instances for further processing by the server.
     * @param scenario the process scenario to be initialized
     * @param referenceList all reference elements to be loaded by the scenario reader are assigned to this list
     */
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList)
    {
        // A null credential is skipped, so no null entry is added.
        if(directoryUser != null)
            referenceList.add(directoryUser);
    }

	/**
	 * @return the separatorLine
	 */
	public String getHeaderLine()
	{
		return separatorLine;
	}

	/**
	 * @param separatorLine the separatorLine to set
	 */
	public void setHeaderLine(String separatorLine)
	{
		this.separatorLine = separatorLine;
	}

	/**
	 * @return the separatorEncoding
	 */
	public String getSeparatorEncoding()
	{
		// Only null falls back to "UTF-8"; an empty string is returned as is.
		if(separatorEncoding == null)
			return "UTF-8";
		return separatorEncoding;
	}

	/**
	 * @param separatorEncoding the separatorEncoding to set
	 */
	public void setSeparatorEncoding(String separatorEncoding)
	{
		this.separatorEncoding = separatorEncoding;
	}

	/**
	 * @return the trailerLine
	 */
	public String getTrailerLine()
	{
		return trailerLine;
	}

	/**
	 * @param trailerLine the trailerLine to set
	 */
	public void setTrailerLine(String trailerLine)
	{
		this.trailerLine = trailerLine;
	}

	/**
	 * @return the writeOnExit
	 */
	public boolean isWriteOnExit()
	{
		return writeOnExit;
	}

	/**
	 * @param writeOnExit the writeOnExit to set
	 */
	public void setWriteOnExit(boolean writeOnExit)
	{
		this.writeOnExit = writeOnExit;
	}
	
}
