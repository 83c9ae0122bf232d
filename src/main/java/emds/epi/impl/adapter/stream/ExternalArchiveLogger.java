package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ScenarioInfoService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.baseservices.data.MonitorScenarioInfo;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.FileConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.sync.LockingRequisition;
import emds.epi.impl.baseservice.BaseNodeData;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.landscapedirectory.OrchestraFile;
import emds.epi.impl.util.ResourceHelper;
import emds.util.AbbreviatedLocationPath;
import emds.util.Duration;
import emds.util.DynamicExpression;
import emds.util.DynamicExpressionFactory;
import emds.util.DynamicParameterParser;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;
import emds.util.TimeUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logging class to write an external archive file.
 * The file may be created/overwritten or appended.
 *
 */
public class ExternalArchiveLogger {
	private static final Logger logger=Logger.getLogger("emds.runtime.file");

	private ExternalArchiveConfig externalConfig;
	

	/** file object of a possible cache file */
	private OrchestraFile cacheFile;

	/**
	 * the cached bytes in case there is no tangible location to collect file before the message is known.
	 * On end of file the cache is copied to the archive file. */
	private ByteArrayOutputStream byteOut;
	
	/** the archive file to write to */
	private OutputStream archiveOut;
	
	/**
	 * the stream to write to in cache mode. It may be a byte array stream 
	 * or cache file stream. */
	private OutputStream cacheOut;

	private DynamicParameterParser parsedFileName;
	private DynamicParameterParser parsedRelativeDir;
	private DynamicParameterParser parsedHeader;
	private DynamicParameterParser parsedTrailer;
	
	/** flag to control if the file could be opened before the message is known. */
	private boolean canPreOpen=true;
	
	/** flag indicating that a message is needed for processing */
	private boolean requiresMessage=false;
	
	/** The scenario ID to locate the file system */
	private String scenarioID;

	private ScenarioElement owner;
	
	/** handler to interpret placeholders in the file name or destination */
	private class ExternalLoggerExpressionFactory implements DynamicExpressionFactory
	{
		public boolean canHandle(String expression) {
			// no special requirement
			return true;
		}

		/** main creation routine */
		public DynamicExpression createExpression(String parameter, Object context) {
			
			// special handling for the control parameters
			if (parameter.startsWith("ctrl:counter")){
				// "ctrl:counter" and "dt:" are matched case-sensitively, while "msg:" and
				// "context:" below ignore case.
				return new DynamicExpression() {	
					public String evaluate(Object baseContext) throws EpiBaseException {
						IdentityService sequenceService=ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
						return sequenceService.getStrategy("LOCALIDENT").getStringIdentifier("external_archive", null);
					}
					public boolean requiresMessage() {
						return false;
					}
				};
			}

			// special handling for the date/time parameters
			if (parameter.startsWith("dt:")){
				return new DynamicExpression() {	
					// The pattern is whatever follows "dt:", e.g. "dt:yyyyMMdd" gives the pattern
					// "yyyyMMdd"; the date is taken when the expression is evaluated.
					private SimpleDateFormat format = new SimpleDateFormat(parameter.substring(3));
					public String evaluate(Object baseContext) throws EpiBaseException {
						return format.format(new Date());	
					}
					public boolean requiresMessage() {
						return false;
					}
				};
			}
			
			// message parameters are read from the message
			if (parameter.toLowerCase().startsWith("msg:")) {
				final String property=parameter.substring(4);
				return new DynamicExpression() {	
					public String evaluate(Object baseContext) throws EpiBaseException {
						// The context is cast to Message; because requiresMessage is true, the
						// archive waits for a message before this is evaluated.
						Message message=(Message)baseContext;
						// "msg:ID" yields the message ID; any other name, e.g. "msg:sender", is
						// looked up as "sender" in the message properties.
						if (property.equalsIgnoreCase("ID"))
							return message.getMessageID();
						return message.getProperties().get(property);
					}
					public boolean requiresMessage() {
						return true;
					}
				};
			}
			
			// scenario parameters
			if (parameter.toLowerCase().startsWith("context:")) {
				final String property=parameter.substring(8);
				return new DynamicExpression() {	
					public String evaluate(Object message) throws EpiBaseException {
						if (property.equalsIgnoreCase("scenario_name")){
							try{
							ScenarioInfoService masterData = ServiceRegistry.getServiceInstance("ScenarioInfoService", ScenarioInfoService.class);
							MonitorScenarioInfo scenarioInfo = masterData.getScenarioInfo(BaseNodeData.createScenarioIdentifier(scenarioID));
							return scenarioInfo.getName();
							}catch(Exception e){
								logger.log(Level.SEVERE, "Failed to retrieve scenario name", e);
								// A failed lookup yields "unknown" instead of aborting the file
								// name or line being built.
								return "unknown";
							}
						}
						if (property.equalsIgnoreCase("scenario_id"))
							return scenarioID;
						if (property.equalsIgnoreCase("owner_name") || property.equalsIgnoreCase("channel_name"))
							return owner==null ? "" : owner.getName();
						if (property.equalsIgnoreCase("owner_id") || property.equalsIgnoreCase("channel_id"))
							return owner==null ? "": (""+owner.getAlternateID());
						if (property.equalsIgnoreCase("owner_group") || property.equalsIgnoreCase("channel_group"))
							return owner==null ? "": owner.getGroup().getTypeName();
						// An unknown context property is logged and evaluates to an empty string.
						logger.severe("Unknown expression: $(context:"+property+")");
						return "";
					}
					public boolean requiresMessage() {
						return false;
					}
				};
			}
			
			if (!parameter.toLowerCase().contains("/"))
				logger.warning("Interpreting \""+ parameter +"\" ");
			
			// the final fallback: interpret the expression as location path
			return new AbbreviatedLocationPath(parameter);
		}
	}
		
	/**
	 * Create and initialize the logger.
	 * @param externalConfig is the configuration of the record.
	 * @param owner is the element that runs the logger.
	 */
	public ExternalArchiveLogger(ExternalArchiveConfig externalConfig, ScenarioElement owner) throws EpiBaseException {
		this.externalConfig=externalConfig;
		this.owner=owner;
		// The base directory is needed for the scenario ID and file system lookup, so the logger
		// cannot be created without it.
		if (externalConfig.getBaseDirectory()==null)
			throw new TechnicalException("Base directory in the archive settings of \""+ owner.getName() +"\" not set", false);
		
		scenarioID=externalConfig.getBaseDirectory().getProcessScenarioID();
		parsedRelativeDir=prepareParameterParser(externalConfig.getRelativeDirectory(), false);
		parsedFileName=prepareParameterParser(externalConfig.getFilenamePattern(), false);
		parsedHeader=prepareParameterParser(externalConfig.getHeaderLine(), true);
		parsedTrailer=prepareParameterParser(externalConfig.getTrailerLine(), true);
		checkForPreOpen();
	}

	/**
	 * Compute if the requiresMessage flag is set. The archive cannot be pre-opened
	 * if the caching mode "write on exit" is configured.
	 */
	private void checkForPreOpen() {
		// without a file name pattern the message ID is used as file name
		requiresMessage = ((parsedFileName==null || parsedFileName.requiresMessage()) ||
				           (parsedRelativeDir!=null && parsedRelativeDir.requiresMessage())||
				           (parsedHeader!=null && parsedHeader.requiresMessage())||
				           (parsedTrailer!=null && parsedTrailer.requiresMessage()));
		// Write-on-close disables pre-opening even when no expression needs a message, so all data
		// goes through the cache.
		if (externalConfig.isWriteOnExit())
			canPreOpen=false;
	}

	/**
	 * Prepare the dynamic parameter parser for the given pattern.
	 * @param pattern is the input pattern.
	 * @param needEscape is the processing instruction, that is needed to generate some control characters 
	 * (like separators or header lines).
	 * @return null if the pattern is null or empty. If the pattern has content a parser instance is prepared.
	 * @throws EpiBaseException
	 */
	private DynamicParameterParser prepareParameterParser(String pattern, boolean needEscape) throws EpiBaseException {
		DynamicParameterParser result=null;
		if (pattern!=null && pattern.length()>0){
			result=new DynamicParameterParser(pattern, new ExternalLoggerExpressionFactory());
			if (needEscape){
				// Only header and trailer get escape replacement; a configured "END\n" written as
				// backslash and n becomes "END" followed by a newline.
				result.replace("\\t", "\t");
				result.replace("\\r", "\r");
				result.replace("\\n", "\n");
				result.replace("\\b", "\b");
				result.replace("\\f", "\f");
			}
		}
		return result;
	}
	
	/**
	 * open the file archive and write the start line into it. It will do only something
	 * if the flag canPreOpen is set. It writes the start line. The file is opened according
	 * to the configuration.
	 * @param message is the current message (may be null)
	 */
	public void openArchive(Message message) throws EpiBaseException {
		if (archiveOut!=null)
			// the archive is alread open - nothing to do
			return;
		// If the archive cannot be opened yet, data written before closeArchive goes to the cache;
		// closeArchive then opens it.
		if ((requiresMessage && message==null) || !canPreOpen)
			// archive could not be pre-opened. It will be opened later
			return;

		intOpen(message);
		// The header is written right after opening, so it precedes all logged data.
		writeSeparatorLine(parsedHeader, message);
	}
	
	/**
	 * locate or create the directory that the archive file is written to
	 * @param message is the current message used for name generation (may be null if not needed)
	 * @return the file object to the directory
	 */
	private OrchestraFile getOrCreateDirectory(Message message) throws EpiBaseException, IOException {
		OrchestraFile baseDirectory=getBaseDirectoryFile();
		
		if (parsedRelativeDir!=null) {
			// create/verify the sub directory to file; like the file name it stays inside the base directory
			OrchestraFile directory=baseDirectory.createEntry(parsedRelativeDir.buildText(message).trim());
			if (!Paths.get(directory.getAbsolutePath()).normalize().startsWith(Paths.get(baseDirectory.getAbsolutePath()).normalize()))
				throw new IOException("The directory \""+ directory.getAbsolutePath() +"\" is outside the base directory");
			baseDirectory=directory;
		}
		
		// create the directory if it is not existing
		baseDirectory.mkdirs();
		return baseDirectory;
	}
	
	/**
	 * Open the archive. It is assumed in already checked that this is possible. a name is generated and the
	 * file is opened in the configured mode.
	 * @param message is the message to extract information.
	 */
	private void intOpen(Message message) throws EpiBaseException {
		try {
			logger.fine("open file archive");
			OrchestraFile baseDirectory=getOrCreateDirectory(message);     
	
			// create the file name
			String fileName = null;
			if (parsedFileName != null) {
				fileName = makeFileCharactes(parsedFileName.buildText(message).trim());
			} else {
				// Without a pattern the file name is derived from the message ID, e.g. "A:1 2"
				// becomes "A_1_2.log"; this path needs a message.
				fileName = makeFileCharactes(message.getMessageID()) + ".log";	
			}
			
			// lock the target file
			LockingRequisition lockRequisition=(LockingRequisition) RuntimeContext.obtainContext().getContextObject(LockingRequisition.class);
			// The lock key is the directory's absolute path plus "/" plus the file name, with a
			// 10-second duration.
			lockRequisition.aquireLock(scenarioID, baseDirectory.getAbsolutePath() + "/" + fileName, new Duration(10, TimeUnit.SECOND), true, false);
	
			OrchestraFile archiveFile=baseDirectory.createEntry(fileName);
			if (externalConfig.isModeAppend())
				archiveOut=archiveFile.getOutputStreamForAppend();
			else
				archiveOut=archiveFile.getOutputStream();
			
			logger.fine("archive opened");
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create/open_archive_file"), e, true);
		}
	}
	
	/**
	 * Write a separator line into the archive file. Used for header and trailer line.
	 * @param lineTemplate is the template to generate the line.
	 * @param message is the message to run the code generation with (may be null).
	 */
	private void writeSeparatorLine(DynamicParameterParser lineTemplate, Message message) throws EpiBaseException {
		try {
			if (lineTemplate!=null) {
				String text=lineTemplate.buildText(message);
				archiveOut.write(text.getBytes(externalConfig.getSeparatorEncoding()));
			}
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create/open_archive_file"), e, true);
		}
	}
	
	/**
	 * generator routine to replace unwanted characters with underscores
	 * @param baseString is the string to work with 
	 * @return the baseString with unwanted character replaced with underscores
	 */
	private String makeFileCharactes(String baseString) {
		StringBuilder result=new StringBuilder();
		for (int i=0;i<baseString.length(); i++) {
			char c=baseString.charAt(i);
			// Only letters, digits, '.' and '-' are kept; e.g. "a/b c.txt" becomes "a_b_c.txt", so
			// a generated name cannot reach another directory.
			if (Character.isLetterOrDigit(c) || c=='.' || c=='-')
				result.append(c);
			else
				result.append("_");
		}
		return result.toString();
	}

	/**
	 * locate the base directory file
	 * @return the file object
	 */
	private OrchestraFile getBaseDirectoryFile() throws EpiBaseException {
		LandscapeDirectory landscape=ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
		FileConnectionFactory connectionFactory=(FileConnectionFactory) landscape.getConnectionFactory(
				externalConfig.getBaseDirectory(), FileConnectionFactory.class);
		return connectionFactory.getFile(externalConfig.getDirectoryUser());
	}

	/**
	 * log a byte to the archive
	 * @param data is the byte to write
	 * @return the byte just logged
	 */
	public int logData(int data) throws IOException {
		if (archiveOut!=null)
			archiveOut.write(data);
		else{
			ensureCacheIsValid();
			cacheOut.write(data);
		}
		return data;
	}
	
	/**
	 * make sure a cache stream is available, either in memory or as a temporary file.
	 */
	private void ensureCacheIsValid() throws IOException {
		if (cacheOut==null){
			// A cache file is used only when a relative directory is configured and does not
			// depend on the message; otherwise the data is kept in memory.
			if (parsedRelativeDir==null || parsedRelativeDir.requiresMessage()){
				// we need memory to cache.
				cacheOut=byteOut=new ByteArrayOutputStream();
			} else {
				// we can create a temporary file to cache content
				IdentityService ident=ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
				IdentifierStrategy strategy=ident.getStrategy("LOCALIDENT");
				try {
					OrchestraFile baseDirectory = getOrCreateDirectory(null);
					// The cache file is placed in the archive's own directory under a "tmp_"
					// identifier with ".cache", sanitized like the archive name.
					String fileName=strategy.getStringIdentifier("ExternalArchiveLogger", "tmp_")+".cache";
					cacheFile=baseDirectory.createEntry(makeFileCharactes(fileName));
					cacheOut=cacheFile.getOutputStream();
				} catch (EpiBaseException e) {
					// The IOException carries only the message text of the original exception.
					throw new IOException(e.getMessage());
				}
			}
		}
	}

	/**
	 * log a byte array to the archive
	 * @param data is the byte array to write
	 * @param offset is the start in the array
	 * @param length is the number of entries to write
	 * @return the number of bytes written
	 */
	public int logData(byte[] data, int offset, int length) throws IOException {
		// Zero, or -1 from an ended stream, is passed back unchanged and nothing is written.
		if (length<=0)
			return length;
		
		if (archiveOut!=null)
			archiveOut.write(data, offset, length);
		else{
			ensureCacheIsValid();
			cacheOut.write(data, offset, length);
		}
		return length;
	}

	/**
	 * close the archive. 
	 * It performs the following tasks:
	 * 1) close the files (archive and possibly cache) 
	 * 2) generate header and trailer if needed
	 * 3) write possibly cached data
	 * @param message is the final message (or null)
	 * @throws EpiBaseException
	 */
	public void closeArchive(Message message) throws EpiBaseException
	{
		// Without a needed message the archive is never created: the cached data is dropped and
		// the cache file deleted.
		if (archiveOut==null) {
			// the file is not already open - lets do this now
			if (requiresMessage && message==null){
				String messageText=externalConfig.getName()+" will be skipped. The logger is configured to use information from a message but no message was provided";
				if (owner!=null){
					ScenarioContext scenarioContext=EventHelper.createScenarioContext(getClass().getSimpleName(), 
							owner.getReference().getProcessScenarioID(), 
							EventHelper.createElementContext(owner.getReference()), 
							null);
					messageText=messageText+"\n"+scenarioContext.getFullDescription();
				}
				logger.severe(messageText);
				ResourceHelper.close(cacheOut);
				cacheOut=null;
				if (cacheFile!=null){
					try{
					cacheFile.delete();
					} catch(IOException ignore){}
				}
				return;
			}else {
				intOpen(message);
				writeSeparatorLine(parsedHeader, message);
			}
		}
		
		// cacheOut is only created while archiveOut is null, so here the archive was opened in
		// this call, and its header is written.
		if (cacheOut!=null) {
			InputStream cacheIn=null;
			try {
				logger.fine("write cached content to archive");
				// The cache stream is closed before its content is read so that all written bytes
				// are in place.
				cacheOut.close();
				if (byteOut!=null)
					archiveOut.write(byteOut.toByteArray());
				else{
					cacheIn=cacheFile.getInputStream();
					StreamHelper.copyToStream(cacheIn, archiveOut);
				}
			} catch (IOException e) {
				throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_create/open_archive_file"), e, true);
			} finally {
				ResourceHelper.close(cacheIn);
				// Reset even on failure so the next cycle creates a new cache.
				cacheOut=null;
			}
		}

		logger.fine("close file archive");
		// The trailer is written after any cached data, just before the archive is closed.
		writeSeparatorLine(parsedTrailer, message);
		
		ResourceHelper.close(archiveOut);
		if (cacheFile!=null){
			try{
 			cacheFile.delete();
			} catch(IOException ignore){}
		}
		archiveOut=null;
		logger.fine("archive closed");
	}

	/**
	 * Closes both streams and deletes any cache file without writing the trailer; the error itself
	 * is not used.
	 */
	public void closeOnError(Exception e) {
		ResourceHelper.close(archiveOut);
		ResourceHelper.close(cacheOut);
		if (cacheFile!=null){
			try{
 			cacheFile.delete();
			} catch(IOException ignore){}
		}
		archiveOut=null;
		cacheOut=null;
	}
}
