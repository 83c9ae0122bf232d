package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.identityservice.ExtNumberStrategy;
import emds.epi.decl.server.identityservice.IdentityService;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.util.ResourceHelper;
import emds.util.AbbreviatedLocationPath;
import emds.util.DynamicExpression;
import emds.util.DynamicExpressionFactory;
import emds.util.DynamicParameterParser;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Writes any transaction to an external database.
 */
public class ExternalDatabaseLogger {

	/**
	 * Written as message id when no message is held; the text comes from the localized repository.
	 */
	private static final String EMPTY = LocalizedStringRepository.get("description.ltemptygt");
	
	/**
	 * Category passed to the external number strategy to draw archive row ids.
	 */
	static final String NUMBER_CATEGORY = "EXT.ARCHIVE";
	
	/**
	 * Nine placeholders, bound in writeRequest in this column order, with the row id first.
	 */
	static final String SQL_ARCHIVE_REQUEST = "INSERT INTO ORC_EXT_ARCHIVE(" +
            "EXA_ID," +
            "EXA_REQ_MSG_ID," +
            "EXA_REQ_TIMESTAMP," +
            "EXA_REQ_PROPERTY_1," +
            "EXA_REQ_PROPERTY_2," +
            "EXA_REQ_PROPERTY_3," +
            "EXA_REQ_CONTENT," +
            "EXA_TECHNICAL_SOURCE," +
            "EXA_TECHNICAL_NAME" +
            ") VALUES(?,?,?,?,?,?,?,?,?)";

	/**
	 * Seven placeholders; the row id is bound last to match the WHERE clause. Only response
	 * columns change, and the request columns stay as inserted.
	 */
	static final  String SQL_ARCHIVE_RESPONSE = "UPDATE ORC_EXT_ARCHIVE SET " +
            "EXA_RESP_MSG_ID = ?, " +
            "EXA_RESP_TIMESTAMP = ?, " +
            "EXA_RESP_PROPERTY_1 = ?," +
            "EXA_RESP_PROPERTY_2 = ?, " +
            "EXA_RESP_PROPERTY_3 = ?, " +
            "EXA_RESP_CONTENT  = ? " +
            "WHERE EXA_ID = ?";

    /**
     * Ten placeholders, bound in writeError; EAE_ARC_ID links the error to the archive row id.
     */
    static final String SQL_ARCHIVE_ERROR = "INSERT INTO ORC_EXT_ARCHIVE_ERROR(" +
            "EAE_ARC_ID," +
            "ERC_EXC_TYPE," +
            "ERC_ACTION," +
            "ERC_MESSAGE," +
            "ERC_CLASSNAME," +
            "ERC_METHOD," +
            "ERC_FILE," +
            "ERC_LINE," +
            "ERC_STACK," +
            "ERC_ROLE" +
            ") VALUES (?,?,?,?,?,?,?,?,?,?)";

    private ExternalDatabaseArchiveConfig externalConfig;
	/**
	 * Created on the first logged data and set back to null after each write attempt, so each
	 * archive entry starts with an empty cache.
	 */
	private ByteArrayOutputStream cacheOut;
	private DynamicParameterParser property1;
	private DynamicParameterParser property2;
	private DynamicParameterParser property3;
	/**
	 * Used for msg: patterns and the message id column. openArchive sets it for each entry, null
	 * when the entry has no message yet.
	 */
	private Message message;
	/**
	 * Map in which writeRequest stores the new row id under GLOBAL_LOG_IDENTIFIER.
	 */
	private Map<String, Object> controlProps;
	
	// Internal information to how ownership and source of a 
	// logging call.
	private String ownerReference;
	private String ownerName;

	/**
	 * Control map key for the archive row id; its presence turns a close into an update of that
	 * row.
	 */
	static final String GLOBAL_LOG_IDENTIFIER = "DATABASE.ARCHIVE.ID";
    /**
     * Written to ERC_ROLE to tell whether the error belongs to the request or the response side.
     */
    static final String ROLE_RESPONSE = "Response";
    static final String ROLE_REQUEST = "Request";

    /**
	 * Supports to parse any expression that may be found in
	 * the property- definitions.
	 * 
	 * ctrl:counter	=> Local identifier
	 * dt: => Save Date
	 * msg: => Extract information from message envelope or message headers.
	 * !OTHER! - Try to resolve as instance path as inbound messages
	 * 
	 */
	private class ExternalLoggerExpressionFactory implements DynamicExpressionFactory {

		/**
		 * Accepts every expression; prefixes not matched below fall back to a location path.
		 */
		public boolean canHandle(String expression) {
			return true;
		}

		public DynamicExpression createExpression(String parameter, Object context) {
			// Prefix match, so any text after ctrl:counter is ignored.
			if (parameter.startsWith("ctrl:counter")) {
				return new DynamicExpression() {
					/**
					 * Returns a new consecutive number.
					 */
					public String evaluate(Object baseContext) throws EpiBaseException {
						// Looked up on every evaluation, so each built text draws from the
						// identity service again.
						IdentityService sequenceService  = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
						return sequenceService.getStrategy("LOCALIDENT").getStringIdentifier("external_archive", null);
					}

					/**
					 * Returns "false" because the counter doesn't deliver the next consecutive number in the 
					 * current message context.
					 */
					public boolean requiresMessage() {
						return false;
					}
				};

			} else if (parameter.startsWith("dt:")) {
				// Date extraction uses a Java like format definition.
				return new DynamicExpression() {
					// The pattern after the three-character prefix is parsed once, when the
					// expression is created; an invalid pattern throws IllegalArgumentException
					// here.
					private SimpleDateFormat format = new SimpleDateFormat(parameter.substring(3));

					/**
					 * Returns the formatted current timestamp.
					 */
					public String evaluate(Object baseContext) throws EpiBaseException {
						return format.format(new Date());
					}

					/**
					 * Returns "false" because the current date doesn't need to be evaluated in a message context.
					 */
					public boolean requiresMessage() {
						return false;
					}
				};
			} else if (parameter.startsWith("msg:")) {
				// Message envelope information access.
				final String property = parameter.substring(4);
				// Reads the logger's message field at evaluation time, not the context argument.
				// "ID" is matched ignoring case, so msg:id returns the message id; msg:X looks up
				// property X and may yield null.
				return new DynamicExpression() {

					/**
					 * Access the message envelope and returns the value.
					 */
					public String evaluate(Object baseContext) throws EpiBaseException {
						// Test if the message is already available to make 
						// some validation on it.
						if (message == null) {
							// Empty text rather than null when no message is held.
							return "";
						}

						// Access the requested parameter.
						if (property.equalsIgnoreCase("ID")) {
							return message.getMessageID();
						} else {
							return message.getProperties().get(property);
						}
					}

					/**
					 * The instance wants to access a message.
					 */
					public boolean requiresMessage() {
						return true;
					}
				};
			} else {
				// Provide the normal expression handling.
				return new AbbreviatedLocationPath(parameter);
			}
		}
	}

    /**
	 * Sets the core values to access information  in the scenario tree.
	 * @param externalConfig The archive configuration
	 * @param owner The element that owns this logger, may be {@code null}
	 * @throws EpiBaseException If a property definition cannot be parsed
	 */
	public ExternalDatabaseLogger(ExternalDatabaseArchiveConfig externalConfig, ScenarioElement owner) throws EpiBaseException {
		this.externalConfig = externalConfig;
        // Without an owner, both source columns are written as NULL.
        if (owner != null) {
            ownerReference = owner.getReference().getQualifiedName().toString();
            ownerName = owner.getName();
        }
        // Parsed once here. A null or empty pattern yields no parser, and its column is written as
        // NULL.
        property1 = prepareParameterParser(externalConfig.getProperty1());
		property2 =prepareParameterParser(externalConfig.getProperty2());
		property3 =prepareParameterParser(externalConfig.getProperty3());
	}

	/**
	 * Parses the property definitions and looks for any dynamic part.
	 * @param pattern The pattern to parse
	 * @return Returns a dynamic parser for the given text or {@code null} if the text wasn't given
	 * @throws EpiBaseException If the pattern cannot be parsed
	 */
	private DynamicParameterParser prepareParameterParser(String pattern) throws EpiBaseException {
        DynamicParameterParser result = null;
        // Check if their is any expression available and create a parser if that is the case.
        if (pattern != null && pattern.length() > 0) {
            result = new DynamicParameterParser(pattern, new ExternalLoggerExpressionFactory());
        }
		return result;
	}

	/**
	 * Just sets the message instance. The logger opens the archive at first client access to log data.
	 * The value is needed to support the evaluation of a message context, if the logging destiantion
	 * needs to use values from the message.
	 * 
	 * The control properties were passed to enable the output to transmit values for the opened archive entry
	 * to the reading controllers.
	 */
	public void openArchive(Message message, Map<String, Object> control) throws EpiBaseException {
		// Store the properties for persisting the returned
		// value.
		this.controlProps = control;
		// The request data is optional e.g. the jca collector has no relations to the message.
		this.message = message;
	}

	/**
	 * Write the given byte to the cache of this request.
	 */
	public int logData(int data) throws IOException {
		// Test if the cache was opend yet.
		// In the case the adapter streams was
		// transmitting data without any open 
		// message we have to make sure that there is
		// any caach available.
		ensureCacheIsValid();
		// Now write to the cache
		cacheOut.write(data);
		// Returned unchanged so the inbound read() can pass it on.
		return data;
	}
	/**
	 * Check the cache if it was initialized before writing to it.
	 */
	private void ensureCacheIsValid() {
		if (cacheOut == null) {
			cacheOut = new ByteArrayOutputStream();
		}
	}

	/**
	 * Log the full or partial data into the cache.
	 */
	public int logData(byte[] data, int offset, int length)
			throws IOException {
		// Write the data of this write operation into the buffer
		if (length > 0) {
			// Test if the cache was opend yet.
			// In the case the adapter streams was
			// transmitting data without any open 
			// message we have to make sure that there is
			// any caach available.
			ensureCacheIsValid();
			// Write to the cache.
			cacheOut.write(data, offset, length);
		}
		// Returns the length as given, including -1 at end of stream, so the inbound read methods
		// can return it directly.
		return length;
	}

	/**
	 * Returns a live database connection that conforms
	 * to the settings provided for the current directory.
	 */
	private Connection getDatabaseConnection() throws EpiBaseException {
		// Access the underlying requested database system.
		LandscapeDirectory landscape = ServiceRegistry.getServiceInstance("LandscapeDirectory",
				LandscapeDirectory.class);
		// The connection factory is chosen by the archive database reference in the configuration.
		DatabaseConnectionFactory databaseFactory = (DatabaseConnectionFactory) landscape.getConnectionFactory(externalConfig.getArchiveDatabase(), 
				DatabaseConnectionFactory.class);
		// Ask for a connection and return this to the caller for usage.
		return databaseFactory.getConnection(true);
	}

	/**
	 * Sets the string with, replacing null values, 
	 * if the parameter value has the value 'null'.
	 */
	private void setWithNull(PreparedStatement prepStatement, int index, String value) throws SQLException {
		// Test if the value wasn't set
		if (value != null) {
			// set the parameter with the available value.
			prepStatement.setString(index, value);
		} else {
			// Set the parameter to "null" to indicate
			// that there is no value available.
			prepStatement.setNull(index, Types.VARCHAR);
		}
	}

	/**
	 * Called if the message transmission is finished successfully and we can
	 * persist the data complete.
	 */
	public void closeArchive(Message resultMessage) throws EpiBaseException {
		// Create a new transaction to isolate this call
        RuntimeContextHandle runtimeContext = RuntimeContext.createContext(false);
		// A non-null result message replaces the held one. With a stored row id the existing row
		// is updated; otherwise a new row is inserted. An EpiBaseException is rolled back and not
		// rethrown, while other exceptions pass on after the context is closed.
		try {
			// Test if there was written a relevant result message
			if (resultMessage != null) {
				// Set this message as the one that is relevant for the protocol.
				message =  resultMessage;
			}
			// Test if there was originally an entry found.
			if (controlProps != null && controlProps.containsKey(GLOBAL_LOG_IDENTIFIER)) {
				// Write a connected response to the existing request.
				// That is the message had to be passed to another controller and this point
				// does only write the response.
				writeResponse(((Number) controlProps.get(GLOBAL_LOG_IDENTIFIER)).longValue(), null);
			} else {
				// There was normally no initiating request, so we only write the request data now.
				writeRequest(null);
			}
			// Finaly commit all changes made in the archive.
			runtimeContext.commit();
		} catch (EpiBaseException e) {
			// Rollback all changes done in the context of this transaction.
			runtimeContext.rollback();
		} finally {
			// Close the transaction. Don't report this here to the caller of the archive.
			runtimeContext.close();
			// Cleared also when the row values failed before the write, so the next entry starts empty.
			cacheOut = null;
		}
	}
	
	/**
	 * Called if the message transmission fails. The current exception is passed to collect
	 * here the available information for the archive.
	 */
	public void closeOnError(Exception runtimeException) {
		// Create a new transaction to isolate this call
        RuntimeContextHandle runtimeContext = RuntimeContext.createContext(false);
		// Works like closeArchive, but passes the exception on so an error row is added in the
		// same separate transaction.
		try {
			// Step 1: Store the error information to the external database.
			if (controlProps != null && controlProps.containsKey(GLOBAL_LOG_IDENTIFIER)) {
				// Write a connected response to the existing request.
				// That is the message had to be passed to another controller and this point
				// does only write the response.
				writeResponse(((Number) controlProps.get(GLOBAL_LOG_IDENTIFIER)).longValue(), runtimeException);
			} else {
				// There was normally no initiating request, so we only write the request data now.
				writeRequest(runtimeException);
			}
			// Finaly commit all changes made in the archive.
			runtimeContext.commit();
		} catch (EpiBaseException e) {
			// Rollback all changes done in the context of this transaction.
			runtimeContext.rollback();
		} finally {
			// Close the transaction. Don't report this here to the caller of the archive.
			runtimeContext.close();
		}

		// Step 2: Close all still open streams and cleanup the allocated resources.
		ResourceHelper.close(cacheOut);
		// Clears the cache again in case writing failed before reaching its own cleanup, so the
		// next entry starts empty.
		cacheOut = null;
	}

	/**
	 * Builds the error entry to insert in the archive table.
	 */
	private void writeError(long identifier, String role, String action, Exception contextError) throws  EpiBaseException {
		Connection connection = getDatabaseConnection();
		// Add the error entry for the existing request. There may be zero to 
		// many errors connected to this.
		ErrorContext errorContext = EventHelper.createFromThrowable(action, contextError);
		try (PreparedStatement prepStatement = connection.prepareStatement(SQL_ARCHIVE_ERROR)) {
			// Set the request ID as primary key for linking.
			prepStatement.setLong(1, identifier);
			// Set the meta information in the archive entry.
			setWithNull(prepStatement, 2, errorContext.getExceptionType());
			setWithNull(prepStatement, 3, errorContext.getErrorAction());
			setWithNull(prepStatement, 4, errorContext.getErrorMessage());
			setWithNull(prepStatement, 5, errorContext.getClassName());
			setWithNull(prepStatement, 6, errorContext.getMethod());
			setWithNull(prepStatement, 7, errorContext.getFileName());
			// The line is bound as an int, and the stack trace text is stored as bytes in the
			// platform default charset.
			prepStatement.setInt(8, errorContext.getLine());
			prepStatement.setBytes(9, errorContext.getStackTrace().getBytes());
			// ROLE_REQUEST or ROLE_RESPONSE, set by the caller.
			prepStatement.setString(10, role);
			// Now write the archive entry onto the disk.
			prepStatement.execute();
		} catch (SQLException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_database_archive"), e, true);
		} finally {
			// Make sure to cleanup again after the final action.
			ResourceHelper.close(cacheOut);
			cacheOut = null;
		}
	}

	/**
	 * Writes the response into the table.
	 */
	private void writeResponse(long identifier, Exception contextError) throws EpiBaseException {
		// Get the values for the fields for the logging action.
		String popertyVal1 = property1 != null ? property1.buildText(message) : null;
		// Each configured property is evaluated against the held message; an unconfigured one
		// stays null and is written as NULL.
		String popertyVal2 = property2 != null ? property2.buildText(message) : null;
		String popertyVal3 = property3 != null ? property3.buildText(message) : null;
		// Access the underlying requested database system.
		Connection connection = getDatabaseConnection();
		// Prepare any needed cleanup and close actions.
		// Prepare the response to be called separate for the same message.
		try (PreparedStatement prepStatement = connection.prepareStatement(SQL_ARCHIVE_RESPONSE)) {
			// Write the request values
			final String messageId = message != null ? this.message.getMessageID() : EMPTY;
			// Falls back to EMPTY when no message is held, so this column never receives NULL
			// here.
			prepStatement.setString(1, messageId);
			prepStatement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			setWithNull(prepStatement, 3, popertyVal1);
			setWithNull(prepStatement, 4, popertyVal2);
			setWithNull(prepStatement, 5, popertyVal3);
			// NULL content when nothing was logged, because the cache is only created on first
			// data.
			prepStatement.setBytes(6, cacheOut != null ? cacheOut.toByteArray() : null);
			// Write the primary key for correlation.
			prepStatement.setLong(7, identifier);
			// Now write the archive entry onto the disk.							
			prepStatement.execute();
			// Test if there was an exception also handled during the processing.
			if (contextError != null) {
				// The error row is added only after the update ran, and it is linked by the same
				// id.
				writeError(identifier,  ROLE_RESPONSE, "Stream processing", contextError);
			}
		} catch (SQLException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_database_archive"), e, true);
		} finally {
			// Make sure to cleanup again after the final action.
			ResourceHelper.close(cacheOut);
			// Cleared even on failure, so the next entry does not inherit this content.
			cacheOut = null;
		}
	}

	/**
	 * Writes the enclosed request information in a single action.
	 */
	private void writeRequest(Exception contextError) throws EpiBaseException {
		// Use a fresh extern number for the given category.
		IdentityService sequenceService = ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
		Connection connection = getDatabaseConnection();
		// We do expect that the next ID can be retrieved in SQL in
		// parallel sessions at any time.
		String popertyVal1 =  property1 != null ? property1.buildText(message) : null;
		String popertyVal2 =  property2 != null ? property2.buildText(message) : null;
		String popertyVal3 =  property3 != null ? property3.buildText(message) : null;
		// Access the next external number
		ExtNumberStrategy extIdentityService = (ExtNumberStrategy) sequenceService.getStrategy("EXT_SEQUENCE", ExtNumberStrategy.class);
		// The id is drawn on the same connection as the insert, before the insert runs.
		long nextID = extIdentityService.getExternalNextNumber(connection, NUMBER_CATEGORY);
		// Prepare any needed cleanup and close actions.
		try (PreparedStatement prepStatement = connection.prepareStatement(SQL_ARCHIVE_REQUEST)) {
			// Set the static request values
			prepStatement.setLong(1, nextID);
			// Falls back to EMPTY when no message is held.
			prepStatement.setString(2, message != null ? message.getMessageID() : EMPTY);
			prepStatement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			setWithNull(prepStatement, 4, popertyVal1);
			setWithNull(prepStatement, 5, popertyVal2);
			setWithNull(prepStatement, 6, popertyVal3);
			// NULL content when nothing was logged.
			prepStatement.setBytes(7, cacheOut != null ? cacheOut.toByteArray() : null);
			// NULL when the logger was created without an owner.
			setWithNull(prepStatement, 8, ownerReference);
			setWithNull(prepStatement, 9, ownerName);
			// Now write the new request information to the database table.
			// We expect that the archive in connected with a single transaction block
			// and the database was set into a synchronized state according to 
			// the isolation level.
			prepStatement.execute();
			// Test if there was an exception also handled during the processing.
			if (contextError != null) {
				writeError(nextID, ROLE_REQUEST, "Stream processing", contextError);
			}
		} catch (SQLException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_write_database_archive"), e, true);
		} finally {
			// Make sure to cleanup again after the final action.
			ResourceHelper.close(cacheOut);
			// Cleared even on failure. Afterwards the new id is stored as a Long in the control
			// map, so a logger later closed with the same map updates this row instead of
			// inserting a new one.
			cacheOut = null;
		}
		// Test if the control properties were passed. That is the case after
		// the inbound message was processed.
		if (controlProps != null) {
			// Pass the new requested identifier to the next tasks. This provide the connection
			// between a single archive entry for all requests during
			// the processing of the transaction.
			controlProps.put(GLOBAL_LOG_IDENTIFIER, new Long(nextID));
		}
	}
	
}
