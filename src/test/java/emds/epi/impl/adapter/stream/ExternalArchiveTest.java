/*
 * Tests drive the file archive's inbound and outbound filters and its logger against a fresh
 * temporary scenario folder, then read back the files written into the folder that the landscape
 * entry resolves to. Every config built here carries the same header and trailer templates, so
 * each expected file text has the form header, data, trailer, with the owner's name "Run" in the
 * header. The inbound and outbound helpers call the filter hooks in the order the engine does, and
 * the tests then assert on file names, contents and directory listings. Separate tests check the
 * references the config reports and what the editor writes back into a config.
 */
package emds.epi.impl.adapter.stream;

import static emds.epi.impl.adapter.EditorComponents.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.landscape.entries.FileEnvironmentEntry;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.modell.ScenarioFolder;
import emds.util.StreamHelper;
import emds.util.swing.JSecurityComboBox;
import emds.util.swing.JStringComboBox;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file archive steps as the engine (and Run) joins them: config, configure with the owner, then
 * per message onPreProcessing, the filtered stream, onPostProcessing or onError. The scenario's
 * landscape settings point the entry "archive" at its folder "out".
 */
class ExternalArchiveTest
{
  /**
   * JUnit gives each test a new empty folder here, so files and counters left by one test never
   * reach another.
   */
  @TempDir
  File scenario;
  /**
   * Only assigned, never created, so any file found under it was written by a filter or the
   * logger.
   */
  File out;

  @BeforeEach
  void landscape() throws IOException
  {
    // Maps the file entry "archive" to the folder "out" beside this file and gives the credential
    // entry "archiver" a value, so the references built in config resolve within the temporary
    // folder.
    Files.writeString(new File(scenario, "landscape.properties").toPath(),
        "file.archive=out\ncredential.archiver=TECHNICAL_LOGIN\n");
    out = new File(scenario, "out");
  }

  /**
   * A null relative directory makes the filters write straight into out. In the header and
   * trailer, the Java literal "\\n" is a backslash followed by n, and the tests expect the file to
   * hold a real line break there, so "H $(context:channel_name)\\n" becomes "H Run" plus a
   * newline.
   */
  private ExternalArchiveConfig config(String relativeDirectory, String filenamePattern)
  {
    ExternalArchiveConfig config = new ExternalArchiveConfig();
    config.setName("archive");
    // Both references point at the scenario folder by path and are resolved by name through
    // landscape.properties, which landscape() writes before any test runs.
    config.setBaseDirectory(new Reference<FileEnvironmentEntry>(scenario.getPath(), FileEnvironmentEntry.class, "archive"));
    config.setDirectoryUser(new NamedReference<Credential>("archiver",
        new Reference<Credential>(scenario.getPath(), Credential.class, "archiver")));
    config.setRelativeDirectory(relativeDirectory);
    config.setFilenamePattern(filenamePattern);
    config.setHeaderLine("H $(context:channel_name)\\n");
    config.setTrailerLine("T\\n");
    return config;
  }

  /**
   * The owner's name "Run" is what the header's context placeholder and the database rows'
   * technical name show.
   */
  private ScenarioElement owner()
  {
    return new ScenarioElement(scenario.getPath(), "Run");
  }

  /**
   * Reads the arguments as key, value pairs, so message("from", "a/b c") gives the property map
   * {from=a/b c}. An odd count would index past the end of the array.
   */
  private static Message message(String... properties)
  {
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < properties.length; i += 2)
      map.put(properties[i], properties[i + 1]);
    return new DOMMessage(null, map);
  }

  /**
   * Reads the file as UTF-8, the charset Files.readString uses.
   */
  private static String read(File file) throws IOException
  {
    return Files.readString(file.toPath());
  }

  /**
   * Each call passes a new control map to onPreProcessing, so no state carries over from one
   * message to the next. The whole filtered stream must be drained before onPostProcessing runs.
   * An IOException from reading goes to onError instead, and onPostProcessing is then skipped. The
   * bytes returned are what the filter passed on, which the tests compare with the input.
   */
  private static byte[] inbound(ExternalArchiveInboundFilter filter, Message message, InputStream data) throws Exception
  {
    filter.onPreProcessing(new HashMap<String, Object>());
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
    return passed.toByteArray();
  }

  /**
   * The stream is closed before onPostProcessing, and the test expects the archive to be complete
   * only after that. There is no catch here, so a failure propagates to assertThrows. The final
   * assert checks that the data reaches the downstream stream unchanged.
   */
  private static void outbound(ExternalArchiveOutboundFilter filter, Message message, String data) throws Exception
  {
    filter.onPreProcessing(message, new HashMap<String, Object>());
    ByteArrayOutputStream passed = new ByteArrayOutputStream();
    OutputStream stream = filter.getOutputStream(passed);
    stream.write(data.getBytes(StandardCharsets.UTF_8));
    stream.close();
    filter.onPostProcessing();
    assertEquals(data, passed.toString(StandardCharsets.UTF_8));
  }

  @Test
  void inboundArchivesEachMessageInAFileNamedByThePattern() throws Exception
  {
    ExternalArchiveInboundFilter filter = new ExternalArchiveInboundFilter();
    // The pattern combines the control counter, today's date, the message ID and the property
    // "from". The assertions below expect the counter to rise by one per message and "a/b c" to
    // turn into "a_b_c", so the slash and space never reach the file name.
    filter.configure(config(null, "in_$(ctrl:counter)_$(dt:yyyyMMdd)_$(msg:ID)_$(msg:from).txt"), owner());
    Message first = message("from", "a/b c");
    Message second = message("from", "x");
    assertEquals("one\n", new String(inbound(filter, first, new ByteArrayInputStream("one\n".getBytes())), StandardCharsets.UTF_8));
    assertEquals("two\n", new String(inbound(filter, second, new ByteArrayInputStream("two\n".getBytes())), StandardCharsets.UTF_8));

    String[] names = out.list();
    // File.list gives no fixed order, so the names are sorted by their counter to know which file
    // belongs to which message.
    Arrays.sort(names, (a, b) -> Integer.compare(counter(a), counter(b)));
    String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
    assertEquals(2, names.length);
    // Only the step between the counters is fixed, not their starting value.
    assertEquals(counter(names[0]) + 1, counter(names[1]));
    assertEquals("in_" + counter(names[0]) + "_" + date + "_" + first.getMessageID() + "_a_b_c.txt", names[0]);
    assertEquals("in_" + counter(names[1]) + "_" + date + "_" + second.getMessageID() + "_x.txt", names[1]);
    assertEquals("H Run\none\nT\n", read(new File(out, names[0])));
    assertEquals("H Run\ntwo\nT\n", read(new File(out, names[1])));
  }

  /**
   * Takes the second field split on "_", for example "in_5_x.txt" gives 5. This works only because
   * the counter comes before any underscores that replaced characters from the message.
   */
  private static int counter(String name)
  {
    return Integer.parseInt(name.split("_")[1]);
  }

  @Test
  void outboundAppendsOrOverwrites() throws Exception
  {
    // The relative directory also takes placeholders, so $(msg:dir) = "d" leads to out/sub/d. In
    // append mode both messages go into the one file, each with its own header and trailer.
    ExternalArchiveConfig append = config("sub/$(msg:dir)", "all.log");
    append.setModeAppend(true);
    ExternalArchiveOutboundFilter filter = new ExternalArchiveOutboundFilter();
    filter.configure(append, owner());
    outbound(filter, message("dir", "d"), "one\n");
    outbound(filter, message("dir", "d"), "two\n");
    assertEquals("H Run\none\nT\nH Run\ntwo\nT\n", read(new File(out, "sub/d/all.log")));
    // a directory from the message stays inside the base directory: ".." names the scenario folder
    ExternalArchiveOutboundFilter parent = new ExternalArchiveOutboundFilter();
    parent.configure(config("$(msg:dir)", "all.log"), owner());
    // Resolving "$(msg:dir)" to ".." would point the archive at the scenario folder, so configure
    // succeeds but processing is expected to throw, and no all.log may appear one level above out.
    assertThrows(TechnicalException.class, () -> outbound(parent, message("dir", ".."), "one\n"));
    assertFalse(new File(scenario, "all.log").exists());

    // write on close: the data waits in a cache file beside the archive
    ExternalArchiveConfig overwrite = config("last", "last.log");
    // With write on exit, the test expects the archive to be replaced by each message's content,
    // so after two messages only the second one's block remains.
    overwrite.setWriteOnExit(true);
    filter = new ExternalArchiveOutboundFilter();
    filter.configure(overwrite, owner());
    outbound(filter, message(), "one\n");
    outbound(filter, message(), "two\n");
    // The cache file is gone once onPostProcessing has run, so the directory lists the archive
    // alone.
    assertEquals(Arrays.asList("last.log"), Arrays.asList(new File(out, "last").list()));
    assertEquals("H Run\ntwo\nT\n", read(new File(out, "last/last.log")));
    // a message without data: the archive opened at the close gets its header too
    outbound(filter, message(), "");
    // Empty data still produces an archive with header and trailer, and it replaces the earlier
    // content.
    assertEquals("H Run\nT\n", read(new File(out, "last/last.log")));
  }

  /** Gives its bytes, then fails. */
  private static InputStream failingAfter(String text)
  {
    // SequenceInputStream delivers all of the text first; the next read reaches the second stream,
    // whose single-byte read throws. The default bulk read of InputStream calls that method, so
    // copying fails right after the text.
    return new java.io.SequenceInputStream(new ByteArrayInputStream(text.getBytes()), new InputStream()
    {
      public int read() throws IOException
      {
        throw new IOException("broken");
      }
    });
  }

  @Test
  void errorClosesTheArchiveWithoutTrailer() throws Exception
  {
    ExternalArchiveInboundFilter filter = new ExternalArchiveInboundFilter();
    filter.configure(config(null, "err.log"), owner());
    // The read fails after "part", so onError runs instead of onPostProcessing. The file keeps the
    // header and the partial data, with no trailer.
    inbound(filter, message(), failingAfter("part"));
    assertEquals("H Run\npart", read(new File(out, "err.log")));

    // cached data of a failed message is dropped with its cache file
    ExternalArchiveConfig cached = config("cache", "cached.log");
    cached.setWriteOnExit(true);
    // The same filter instance is configured again, and the test expects the new settings to
    // replace the old ones.
    filter.configure(cached, owner());
    inbound(filter, message(), failingAfter("part"));
    // list() must not be null, so the cache directory exists, but it holds neither a cache file
    // nor an archive.
    assertEquals(0, new File(out, "cache").list().length);

    ExternalArchiveConfig noBase = config(null, "x");
    noBase.setBaseDirectory(null);
    // Without a base directory, the failure is expected already at configure, before any message.
    assertThrows(TechnicalException.class, () -> new ExternalArchiveInboundFilter().configure(noBase, owner()));
  }

  @Test
  void withoutTheNeededMessageTheArchiveIsSkippedAndItsDataDropped() throws Exception
  {
    for (String relativeDirectory : new String[] { null, "cache" })
    {
      // The file name depends on a message property, so the name cannot be resolved when
      // closeArchive gets null. The test expects the byte 'a' written in that round to be dropped.
      // The second round closes with a message whose name is "m", so only m.log appears. The loop
      // checks this both directly in out and with a cache directory.
      ExternalArchiveLogger logger = new ExternalArchiveLogger(config(relativeDirectory, "$(msg:name).log"), owner());
      logger.openArchive(null);
      logger.logData(new byte[] { 'a' }, 0, 1);
      logger.closeArchive(null);
      logger.openArchive(null);
      // Writes a single byte, next to the array overload used above; both go into the same
      // archive.
      logger.logData('b');
      logger.closeArchive(message("name", "m"));
      File directory = relativeDirectory == null ? out : new File(out, relativeDirectory);
      assertEquals(Arrays.asList("m.log"), Arrays.asList(directory.list()));
      assertEquals("H Run\nb" + "T\n", read(new File(directory, "m.log")));
    }
  }

  @Test
  void configReportsBaseDirectoryAndLoginAsReferences()
  {
    // A null relative directory and a null pattern do not affect which references are reported.
    ExternalArchiveConfig config = config(null, null);
    List<Reference<?>> references = new ArrayList<Reference<?>>();
    config.getReferenceElements(new ScenarioFolder(scenario.getPath()), references);
    // The expected order is the base directory first, then the login's reference.
    assertEquals(Arrays.asList(config.getBaseDirectory(), config.getDirectoryUser().getReference()), references);
    List<NamedReference<?>> named = new ArrayList<NamedReference<?>>();
    config.getNamedReferences(new ScenarioFolder(scenario.getPath()), named);
    assertEquals(Arrays.asList(config.getDirectoryUser()), named);

    // Without a login, only the base directory remains and the list of named references is empty.
    config.setDirectoryUser(null);
    references.clear();
    named.clear();
    config.getReferenceElements(new ScenarioFolder(scenario.getPath()), references);
    config.getNamedReferences(new ScenarioFolder(scenario.getPath()), named);
    assertEquals(Arrays.asList(config.getBaseDirectory()), references);
    assertTrue(named.isEmpty());
  }

  @Test
  void editorStoresTheChangedFields() throws Exception
  {
    ExternalArchiveConfig config = config(null, "a.log");
    config.setDirectoryUser(null);
    ExternalArchiveEditor editor = new ExternalArchiveEditor();
    editor.initialize(new ScenarioFolder(scenario.getPath()), config);
    Component panel = editor.getComponent();
    // The find helper returns components of a type in a fixed order; the test expects the first
    // text field to be the name.
    find(panel, JTextField.class).get(0).setText("renamed");
    // The test expects the first string combo box to set append mode.
    find(panel, JStringComboBox.class).get(0).selectByBoolean(true);
    // Selecting the credential name "archiver" is expected to store a reference to that entry in
    // the scenario folder.
    find(panel, JSecurityComboBox.class).get(0).setSelectedItem("archiver");

    // The changes are stored into a new, empty config, so every field asserted below must come
    // from the editor. Fields that were not touched carry the values loaded by initialize.
    ExternalArchiveConfig stored = new ExternalArchiveConfig();
    editor.storeChanges(stored);
    assertEquals("renamed", stored.getName());
    assertTrue(stored.isModeAppend());
    assertFalse(stored.isWriteOnExit());
    assertEquals(config.getBaseDirectory(), stored.getBaseDirectory());
    assertEquals(new Reference<Credential>(scenario.getPath(), Credential.class, "archiver"), stored.getDirectoryUser().getReference());
    assertEquals("a.log", stored.getFilenamePattern());
    assertEquals("H $(context:channel_name)\\n", stored.getHeaderLine());
  }
}
