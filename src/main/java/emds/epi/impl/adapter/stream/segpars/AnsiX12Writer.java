package emds.epi.impl.adapter.stream.segpars;

import emds.mapping.data.StructuredNode;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writer callback for ANSI X12. The separators are the configured ones given to the constructor;
 * the interchange header ISA is written as a segment like any other, and nothing is escaped, as X12
 * has no release character. Segments are the nodes named "S_" plus their tag.
 */
public class AnsiX12Writer extends WriterBase implements WriterCallback {

  /**
   * Properties used for resolving the message type name, relative to the ST segment: the fields
   * of a typed message are named by their reference designators.
   */
  private static Map<String, String> resolverMap = new HashMap<>();

  static {
    resolverMap.put("ST01", "ST.1");
    resolverMap.put("ST02", "ST.2");
    resolverMap.put("ST03", "ST.3");
  }

  private EncodingCharacters encoding;

  public AnsiX12Writer(EncodingCharacters encoding) {
    super(resolverMap, null);
    this.encoding = encoding;
  }

  @Override
  public String getMessageSegmentName() {
    return "ST";
  }

  @Override
  public EncodingCharacters inferEncoding(StructuredNode rootNode, Escape escape) {
    escape.reset();
    return encoding;
  }

  @Override
  public boolean isSegment(StructuredNode node) {
    return node.getName().getLocalPart().startsWith("S_");
  }

  @Override
  public String getSegmentName(StructuredNode node) {
    // "S_ST" becomes "ST"; other nodes keep their name.
    String name = node.getName().getLocalPart();
    return isSegment(node) ? name.substring(2) : name;
  }

  @Override
  public boolean ignoreNode(StructuredNode node) {
    return false;
  }

  @Override
  public boolean escape(StructuredNode node) {
    return true;
  }

  @Override
  public boolean writeHeader(PrintStream writer, StructuredNode rootNode, EncodingCharacters encoding) {
    return false;
  }

  @Override
  public boolean isHeaderSegment(StructuredNode node) {
    return false;
  }

  @Override
  public char[] getDisabledLiteralMapForLevel(int level, EncodingCharacters encoding, Escape escape) {
    return null;
  }

}
