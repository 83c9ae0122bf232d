/*
 * Round-trips bytes through the inbound and outbound stream filters the way the engine drives
 * them, and checks the exact bytes that come out. inbound and outbound configure a step with an
 * empty StreamStepConfig and run its pre-processing hook. They then read or write the whole byte
 * array through the stream the step wraps; outbound also runs post-processing afterwards. Encoding
 * and packing filters are checked as pairs whose output must equal the input, the other filters
 * against fixed expected bytes. One test captures standard output to check the cases a main method
 * prints.
 */
package emds.epi.impl.adapter.stream.filter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.impl.adapter.stream.Base64InboundStreamFilter;
import emds.epi.impl.adapter.stream.Base64OutboundStreamFilter;
import emds.epi.impl.adapter.stream.EBCDICInboundStreamFilter;
import emds.epi.impl.adapter.stream.GZipInboundStreamFilter;
import emds.epi.impl.adapter.stream.GZipOutboundStreamFilter;
import emds.epi.impl.adapter.stream.SimpleZipInboundStreamFilter;
import emds.epi.impl.adapter.stream.SimpleZipOutboundStreamFilter;
import emds.epi.impl.adapter.stream.StreamLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class StreamFiltersTest
{
  /**
   * Owner scenario element passed to every configure call; no test reads it back.
   */
  private static final ScenarioElement OWNER = new ScenarioElement(".", "test");

  static byte[] inbound(InboundStreamStep step, byte[] data) throws Exception
  {
    step.configure(new StreamStepConfig(), OWNER);
    step.onPreProcessing(new HashMap<String, Object>());
    // The source is wrapped in a BufferedInputStream, which supports mark and reset, before the
    // filter sees it; readAllBytes then drains the filtered stream to its end.
    InputStream in = step.getInputStream(new BufferedInputStream(new ByteArrayInputStream(data)));
    return in.readAllBytes();
  }

  static byte[] outbound(OutboundStreamStep step, byte[] data) throws Exception
  {
    step.configure(new StreamStepConfig(), OWNER);
    step.onPreProcessing(null, new HashMap<String, Object>());
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OutputStream out = step.getOutputStream(bytes);
    out.write(data);
    // The stream is closed before onPostProcessing and before the bytes are taken, so anything a
    // filter writes only on close is part of the result.
    out.close();
    step.onPostProcessing();
    return bytes.toByteArray();
  }

  private static byte[] latin1(String text)
  {
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  void encodingAndPackingFiltersGiveTheInputBack() throws Exception
  {
    // 33 characters repeated five times give 165 bytes, with non-ASCII letters that Latin-1 keeps
    // as single bytes.
    byte[] data = latin1("Hello \u00e4\u00f6\u00fc, a longer text to pack ".repeat(5));
    byte[] base64 = outbound(new Base64OutboundStreamFilter(), data);
    // MIME Base64 of 165 bytes is 220 characters in lines of 76, 76 and 68; the filter must
    // separate them by a bare \n where the JDK encoder writes \r\n, with no line end after the
    // last.
    assertEquals(java.util.Base64.getMimeEncoder().encodeToString(data).replace("\r\n", "\n"), new String(base64, StandardCharsets.US_ASCII));
    assertArrayEquals(data, inbound(new Base64InboundStreamFilter(), base64));
    assertArrayEquals(data, inbound(new GZipInboundStreamFilter(), outbound(new GZipOutboundStreamFilter(), data)));
    assertArrayEquals(data, inbound(new SimpleZipInboundStreamFilter(), outbound(new SimpleZipOutboundStreamFilter(), data)));
    // StreamLogger must pass the bytes through unchanged.
    assertArrayEquals(data, inbound(new StreamLogger(), data));
  }

  @Test
  void ebcdicInputBecomesLatin1() throws Exception
  {
    String text = "Gr\u00fc\u00dfe 1/2!";
    // Cp1047 is an EBCDIC code page, so letters, digits and punctuation arrive under other byte
    // values and must come out as the Latin-1 bytes of the same text.
    assertArrayEquals(latin1(text), inbound(new EBCDICInboundStreamFilter(), text.getBytes(Charset.forName("Cp1047"))));
  }

  @Test
  void bomFilterDropsTheByteOrderMarkOnly() throws Exception
  {
    // The three-byte UTF-8 mark and, next, the two-byte UTF-16 big-endian mark are dropped; data
    // without a mark passes unchanged.
    assertArrayEquals(latin1("abc"), inbound(new BOMFilter(), latin1("\u00ef\u00bb\u00bfabc")));
    assertArrayEquals(latin1("ab"), inbound(new BOMFilter(), latin1("\u00fe\u00ffab")));
    assertArrayEquals(latin1("abcdef"), inbound(new BOMFilter(), latin1("abcdef")));
    // a UTF-16 document without a mark keeps its first characters
    assertArrayEquals("<?xml".getBytes(StandardCharsets.UTF_16LE), inbound(new BOMFilter(), "<?xml".getBytes(StandardCharsets.UTF_16LE)));
    // a first read shorter than four bytes
    assertArrayEquals(latin1("<"), inbound(new BOMFilter(), latin1("<")));
    // Input that is nothing but a mark yields no bytes at all.
    assertArrayEquals(latin1(""), inbound(new BOMFilter(), latin1("\u00ef\u00bb\u00bf")));
  }

  @Test
  void collapseNewlineReadsEachRunOfLineEndsAsOneLf() throws Exception
  {
    // Each run of line ends becomes one \n: \r\n\r\n after a, \n\n\n after b and a lone trailing
    // \r after c.
    assertArrayEquals(latin1("a\nb\nc\n"), inbound(new CollapseNewlineStreamFilter(), latin1("a\r\n\r\nb\n\n\nc\r")));
  }

  @Test
  void blockAndUnblockGiveTheLinesBack() throws Exception
  {
    byte[] data = latin1("x".repeat(5000) + "\r\nshort line\r\n");
    byte[] blocked = outbound(new BlockStreamFilter(), data);
    // The 5000-byte line gets two extra bytes, with '\r' at index 4096, right after its first 4096
    // x's; the short line adds nothing.
    assertEquals(data.length + 2, blocked.length);
    assertEquals('\r', blocked[4096]);
    // Unblocking must remove exactly the inserted bytes.
    assertArrayEquals(data, inbound(new UnblockStreamFilter(), blocked));
    byte[] broken = latin1("y".repeat(4097));
    // 4097 bytes without any line end exceed the 4096-byte block and must fail with an
    // IOException.
    assertThrows(IOException.class, () -> inbound(new UnblockStreamFilter(), broken));
  }

  @Test
  void insertNewlineBlockStreamMainPrintsItsCases() throws Exception
  {
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured as Latin-1 with autoflush and stderr is swallowed; finally restores both
    // streams even when main throws, so later tests print normally.
    System.setOut(new PrintStream(printed, true, "ISO-8859-1"));
    System.setErr(new PrintStream(new ByteArrayOutputStream()));
    try
    {
      InsertNewlineBlockStream.main(new String[0]);
    }
    finally
    {
      System.setOut(stdout);
      System.setErr(stderr);
    }
    String nl = System.lineSeparator();
    // Six cases, one per printed line joined by the platform separator; the '\r' and '\n' inside a
    // case are its data, not line ends.
    assertEquals(String.join(nl, "1234\r\n56", "ab\r\ncde", "Abc\r\ncde", "abcd\r\ncde", "Abcd\r\ne\r\ncde",
        "ab\rx\r\nycde\r\nf") + nl, printed.toString("ISO-8859-1"));
  }
}
