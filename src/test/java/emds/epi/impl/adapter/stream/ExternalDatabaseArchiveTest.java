/*
 * Tests drive the database archive's filters against a real database reached through the landscape
 * entry "archive" of the scenario in src/test/resources/database, then read back the rows over
 * JDBC. The inbound filter creates a row with the request's data and puts its id into the control
 * map under GLOBAL_LOG_IDENTIFIER. An outbound filter given the same map writes the response into
 * that row. Errors are expected as rows of a second table, linked to the archive row by its id and
 * marked with a request or response role. All tests share the database, so each one looks up only
 * the rows whose ids its own control maps hold.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.entries.DatabaseEnvironmentEntry;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.landscapedirectory.LandscapeDirectoryImpl;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.modell.ScenarioFolder;
import emds.util.LocalizedStringRepository;
import emds.util.StreamHelper;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The database archive steps as the engine (and Run) joins them: config, configure with the owner,
 * then per message onPreProcessing, the filtered stream, onPostProcessing or onError. The scenario's
 * landscape settings point the entry "archive" at the PostgreSQL that .ci/database starts.
 */
class ExternalDatabaseArchiveTest
{
  /**
   * A relative path, resolved against the JVM's working directory, so the tests must run from the
   * project root.
   */
  private static final String SCENARIO = "src/test/resources/database";
  private static final Reference<DatabaseEnvironmentEntry> ARCHIVE = new Reference<DatabaseEnvironmentEntry>(SCENARIO,
      DatabaseEnvironmentEntry.class, "archive");

  /**
   * Property 1 holds the message ID and property 2 "from " plus the property "from". Property 3
   * stays unset unless a test sets it, and the tests expect a null column for it.
   */
  private static ExternalDatabaseArchiveConfig config()
  {
    ExternalDatabaseArchiveConfig config = new ExternalDatabaseArchiveConfig();
    config.setArchiveDatabase(ARCHIVE);
    config.setProperty1("$(msg:ID)");
    config.setProperty2("from $(msg:from)");
    return config;
  }

  private static ScenarioElement owner()
  {
    return new ScenarioElement(SCENARIO, "Run");
  }

  private static Message message(String from)
  {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("from", from);
    return new DOMMessage(null, properties);
  }

  /**
   * Unlike the file archive helper, the caller supplies the control map, so it can read the row id
   * afterwards or pass it on to an outbound filter. An IOException routes to onError and skips
   * onPostProcessing.
   */
  private static String inbound(ExternalDatabaseArchiveInboundFilter filter, Message message, InputStream data,
      Map<String, Object> control) throws Exception
  {
    filter.onPreProcessing(control);
    ByteArrayOutputStream passed = new ByteArrayOutputStream();
    try
    {
      StreamHelper.copyToStream(filter.getInputStream(data), passed);
      filter.onPostProcessing(message);
    }
    catch (IOException e)
    {
      filter.onError(e);
    }
    return passed.toString(StandardCharsets.UTF_8);
  }

  /**
   * A failure while copying or closing goes to onError, so onPostProcessing runs only after a
   * complete stream. Giving it the control map of an earlier inbound call ties the response to
   * that call's row.
   */
  private static void outbound(ExternalDatabaseArchiveOutboundFilter filter, Message message, InputStream data,
      Map<String, Object> control) throws Exception
  {
    filter.onPreProcessing(message, control);
    ByteArrayOutputStream passed = new ByteArrayOutputStream();
    try
    {
      OutputStream stream = filter.getOutputStream(passed);
      StreamHelper.copyToStream(data, stream);
      stream.close();
      filter.onPostProcessing();
    }
    catch (IOException e)
    {
      filter.onError(e);
    }
  }

  /**
   * Encodes as UTF-8 so the bytes match utf8 in the content assertions.
   */
  private static InputStream bytes(String text)
  {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /** Gives its bytes, then fails. */
  private static InputStream failingAfter(String text)
  {
    return new SequenceInputStream(bytes(text), new InputStream()
    {
      public int read() throws IOException
      {
        throw new IOException("broken");
      }
    });
  }

  /**
   * Opens the connection through the same landscape entry the filters use, so the test reads the
   * database they wrote to.
   */
  private static Connection connect() throws Exception
  {
    DatabaseConnectionFactory factory = (DatabaseConnectionFactory) new LandscapeDirectoryImpl()
        .getConnectionFactory(ARCHIVE, DatabaseConnectionFactory.class);
    return factory.getConnection(false);
  }

  /** The rows of the query with the id, each a map of its columns (lower case names). */
  private static List<Map<String, Object>> rows(String sql, long id) throws Exception
  {
    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
    // The query must have exactly one parameter, the id bound as a long. Closing the statement
    // also closes its result set.
    try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql))
    {
      statement.setLong(1, id);
      ResultSet result = statement.executeQuery();
      while (result.next())
      {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
          row.put(result.getMetaData().getColumnName(i), result.getObject(i));
        rows.add(row);
      }
    }
    return rows;
  }

  private static Map<String, Object> archiveRow(Object id) throws Exception
  {
    // get(0) throws when no row has the id, which fails the test. The cast needs the id in the
    // control map to be a Long.
    return rows("SELECT * FROM ORC_EXT_ARCHIVE WHERE EXA_ID = ?", (Long) id).get(0);
  }

  private static byte[] utf8(String text)
  {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  void inboundArchivesTheRequestInANewRow() throws Exception
  {
    ExternalDatabaseArchiveConfig config = config();
    config.setProperty3("$(dt:yyyy)");
    ExternalDatabaseArchiveInboundFilter filter = new ExternalDatabaseArchiveInboundFilter();
    filter.configure(config, owner());
    Message message = message("lab");
    Map<String, Object> control = new HashMap<String, Object>();
    // The lower bound is a second before the call, a margin for the stored timestamp.
    long before = System.currentTimeMillis() - 1000;
    assertEquals("request\n", inbound(filter, message, bytes("request\n"), control));

    // The row is found only through the id the filter put into the control map.
    Map<String, Object> row = archiveRow(control.get(ExternalDatabaseLogger.GLOBAL_LOG_IDENTIFIER));
    assertEquals(message.getMessageID(), row.get("exa_req_msg_id"));
    long time = ((Timestamp) row.get("exa_req_timestamp")).getTime();
    assertTrue(time >= before && time <= System.currentTimeMillis());
    assertEquals(message.getMessageID(), row.get("exa_req_property_1"));
    assertEquals("from lab", row.get("exa_req_property_2"));
    // $(dt:yyyy) is expected to resolve to the current year.
    assertEquals(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date()), row.get("exa_req_property_3"));
    assertArrayEquals(utf8("request\n"), (byte[]) row.get("exa_req_content"));
    // Both technical columns are expected to come from the owner element named "Run".
    assertEquals("ScenarioElement/Run", row.get("exa_technical_source"));
    assertEquals("Run", row.get("exa_technical_name"));
    // No outbound filter has run yet, so the response columns stay empty.
    assertNull(row.get("exa_resp_msg_id"));
  }

  /**
   * Let the row ids have run past the range of an int, as a long-lived archive's do.
   */
  private static void idsPastIntRange() throws Exception
  {
    // Calls nextval on the sequence named by NUMBER_CATEGORY, then sets it to the larger of that
    // value and Integer.MAX_VALUE. A sequence at 10 thus moves to 2147483647 and the next id is
    // 2147483648. A sequence already past that limit is never moved back, so repeated runs stay
    // valid. quote_ident keeps the name's case as given.
    try (Connection connection = connect();
        PreparedStatement statement = connection.prepareStatement("SELECT setval(quote_ident(?), GREATEST(nextval(quote_ident(?)), ?))"))
    {
      statement.setString(1, ExternalDatabaseLogger.NUMBER_CATEGORY);
      statement.setString(2, ExternalDatabaseLogger.NUMBER_CATEGORY);
      statement.setLong(3, Integer.MAX_VALUE);
      // The query returns one row holding the new value; nothing reads it, so it is closed at
      // once.
      statement.executeQuery().close();
    }
  }

  @Test
  void outboundAfterInboundWritesTheResponseIntoTheSameRow() throws Exception
  {
    // Makes the assertion below meaningful: the id must survive as a Long greater than any int.
    idsPastIntRange();
    ExternalDatabaseArchiveInboundFilter in = new ExternalDatabaseArchiveInboundFilter();
    in.configure(config(), owner());
    ExternalDatabaseArchiveOutboundFilter out = new ExternalDatabaseArchiveOutboundFilter();
    out.configure(config(), owner());
    Message request = message("lab");
    Message response = message("host");
    Map<String, Object> control = new HashMap<String, Object>();
    // Sharing one control map is what links the response to the request's row.
    inbound(in, request, bytes("request"), control);
    outbound(out, response, bytes("response"), control);

    Object id = control.get(ExternalDatabaseLogger.GLOBAL_LOG_IDENTIFIER);
    assertTrue((Long) id > Integer.MAX_VALUE);
    Map<String, Object> row = archiveRow(id);
    assertEquals(request.getMessageID(), row.get("exa_req_msg_id"));
    assertEquals("from lab", row.get("exa_req_property_2"));
    assertArrayEquals(utf8("request"), (byte[]) row.get("exa_req_content"));
    assertEquals(response.getMessageID(), row.get("exa_resp_msg_id"));
    assertTrue(row.get("exa_resp_timestamp") != null);
    assertEquals(response.getMessageID(), row.get("exa_resp_property_1"));
    assertEquals("from host", row.get("exa_resp_property_2"));
    // Property 3 is not configured, so the response's third property stays null.
    assertNull(row.get("exa_resp_property_3"));
    assertArrayEquals(utf8("response"), (byte[]) row.get("exa_resp_content"));
  }

  @Test
  void errorIsARowLinkedToItsArchiveRow() throws Exception
  {
    ExternalDatabaseArchiveInboundFilter in = new ExternalDatabaseArchiveInboundFilter();
    in.configure(config(), owner());
    Map<String, Object> first = new HashMap<String, Object>();
    // This message's control map is kept to link the outbound call further down to its row.
    inbound(in, message("lab"), bytes("one"), first);
    // the next stream breaks before it makes a message: its row has none
    Map<String, Object> control = new HashMap<String, Object>();
    inbound(in, null, failingAfter("part"), control);

    Object id = control.get(ExternalDatabaseLogger.GLOBAL_LOG_IDENTIFIER);
    Map<String, Object> row = archiveRow(id);
    // With no message, the test expects a localized text in the message ID column. Placeholders
    // for message values resolve to empty text, so property 1 is "" and property 2 is "from ".
    assertEquals(LocalizedStringRepository.get("description.ltemptygt"), row.get("exa_req_msg_id"));
    assertEquals("", row.get("exa_req_property_1"));
    assertEquals("from ", row.get("exa_req_property_2"));
    assertArrayEquals(utf8("part"), (byte[]) row.get("exa_req_content"));
    List<Map<String, Object>> errors = rows("SELECT * FROM ORC_EXT_ARCHIVE_ERROR WHERE EAE_ARC_ID = ?", (Long) id);
    assertEquals(1, errors.size());
    Map<String, Object> error = errors.get(0);
    assertEquals("java.io.IOException", error.get("erc_exc_type"));
    assertEquals("Stream processing", error.get("erc_action"));
    assertEquals("broken", error.get("erc_message"));
    // The exception is thrown in read of the anonymous InputStream in failingAfter. It is the only
    // anonymous class in this file, so its name is the test class name plus "$1".
    assertEquals(getClass().getName() + "$1", error.get("erc_classname"));
    assertEquals("read", error.get("erc_method"));
    // The stack is stored as bytes, and its first line is the exception's text.
    assertTrue(new String((byte[]) error.get("erc_stack")).startsWith("java.io.IOException: broken"));
    assertEquals(ExternalDatabaseLogger.ROLE_REQUEST, error.get("erc_role"));

    // an outbound error goes with the response of the row the control map names
    ExternalDatabaseArchiveOutboundFilter out = new ExternalDatabaseArchiveOutboundFilter();
    out.configure(config(), owner());
    // Reuses the first message's control map, so the partial response "answer" and its error are
    // expected on that row with the response role.
    outbound(out, message("host"), failingAfter("answer"), first);
    id = first.get(ExternalDatabaseLogger.GLOBAL_LOG_IDENTIFIER);
    assertArrayEquals(utf8("answer"), (byte[]) archiveRow(id).get("exa_resp_content"));
    errors = rows("SELECT * FROM ORC_EXT_ARCHIVE_ERROR WHERE EAE_ARC_ID = ?", (Long) id);
    assertEquals(1, errors.size());
    assertEquals(ExternalDatabaseLogger.ROLE_RESPONSE, errors.get(0).get("erc_role"));
  }

  @Test
  void configReportsTheDatabaseAsReference()
  {
    // The config from config() references the database, so that single reference is reported.
    ExternalDatabaseArchiveConfig config = config();
    List<Reference<?>> references = new ArrayList<Reference<?>>();
    config.getReferenceElements(new ScenarioFolder(SCENARIO), references);
    assertEquals(Arrays.asList(ARCHIVE), references);
    // Without a database no reference is reported, and the call does not fail on the null.
    config.setArchiveDatabase(null);
    references.clear();
    config.getReferenceElements(new ScenarioFolder(SCENARIO), references);
    assertTrue(references.isEmpty());
  }

  @Test
  void editorStoresTheChangedFields() throws Exception
  {
    ExternalDatabaseArchiveConfig config = config();
    // The database starts empty, so the combo box selection below is the only way the stored
    // reference can equal ARCHIVE.
    config.setArchiveDatabase(null);
    ExternalDatabaseArchiveEditor editor = new ExternalDatabaseArchiveEditor();
    editor.initialize(new ScenarioFolder(SCENARIO), config);
    Component panel = editor.getComponent();
    // The test expects the text field order name first and property 3 at index 4. Property 1 is
    // left unchanged and has to come back as loaded.
    List<JTextField> fields = find(panel, JTextField.class);
    fields.get(0).setText("renamed");
    fields.get(4).setText("$(dt:yyyy)");
    find(panel, JComboBox.class).get(0).setSelectedItem("archive");

    ExternalDatabaseArchiveConfig stored = new ExternalDatabaseArchiveConfig();
    editor.storeChanges(stored);
    assertEquals("renamed", stored.getName());
    assertEquals(ARCHIVE, stored.getArchiveDatabase());
    assertEquals("$(msg:ID)", stored.getProperty1());
    assertEquals("$(dt:yyyy)", stored.getProperty3());
  }
}
