package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Writer for EDI files including header parsing.
 *
 */
public class EDIWriter extends WriterBase implements WriterCallback {

  /**
   * Static and shared by every instance. It is filled once by the static block and handed to
   * WriterBase on construction.
   */
  private static Map<String, String> resolverMap = new HashMap<>();

  private char decimalPoint = EDIUtil.DECIMAL_POINT;

  private boolean appendNewLine = false;

  private static final String S_UNA = "S_UNA";
  private static final String S_UNA_1 = "S_UNA.1";

  static {
    // Properties used for resolving the message type name.
    // All names must be relative to the UNH segment.

    resolverMap.put("MESSAGE_REFERENCE_NUMBER", "UNH.1");

    resolverMap.put("MESSAGE_IDENTIFIER", "UNH.2");

    resolverMap.put("MESSAGE_IDENTIFIER/MESSAGE_TYPE", "UNH.2.1");
    resolverMap.put("MESSAGE_IDENTIFIER/MESSAGE_VERSION", "UNH.2.2");
    resolverMap.put("MESSAGE_IDENTIFIER/MESSAGE_RELEASE", "UNH.2.3");
    resolverMap.put("MESSAGE_IDENTIFIER/CONTROLLING_AGENCY", "UNH.2.4");
    resolverMap.put("MESSAGE_IDENTIFIER/CODE", "UNH.2.5");
    resolverMap.put("MESSAGE_IDENTIFIER/DIRECTORY", "UNH.2.6");
    resolverMap.put("MESSAGE_IDENTIFIER/SUB_FUNCTION", "UNH.2.7");

    resolverMap.put("COMMON_ACCESS_REFERENCE", "UNH.3");

    resolverMap.put("STATUS_OF_TRANSFER", "UNH.4");
    resolverMap.put("STATUS_OF_TRANSFER/SEQUENCE", "UNH.4.1");
    resolverMap.put("STATUS_OF_TRANSFER/FIRST_LAST", "UNH.4.2");

    resolverMap.put("SUBSET_IDENTIFICATION", "UNH.5");
    resolverMap.put("SUBSET_IDENTIFICATION/SUBSET_IDENTIFICATION", "UNH.5.1");
    resolverMap.put("SUBSET_IDENTIFICATION/SUBSET_VERSION", "UNH.5.2");
    resolverMap.put("SUBSET_IDENTIFICATION/SUBSET_RELEASE", "UNH.5.3");
    resolverMap.put("SUBSET_IDENTIFICATION/CONTROLLING_AGENCY", "UNH.5.4");

    resolverMap.put("IMPLEMENTATION_GUIDELINE", "UNH.6");
    resolverMap.put("IMPLEMENTATION_GUIDELINE/GUIDELINE_IDENTIFICATION", "UNH.6.1");
    resolverMap.put("IMPLEMENTATION_GUIDELINE/GUIDELINE_VERSION", "UNH.6.2");
    resolverMap.put("IMPLEMENTATION_GUIDELINE/GUIDELINE_RELEASE", "UNH.6.3");
    resolverMap.put("IMPLEMENTATION_GUIDELINE/CONTROLLING_AGENCY", "UNH.6.4");

    resolverMap.put("SCENARIO_IDENTIFICATION", "UNH.7");
    resolverMap.put("SCENARIO_IDENTIFICATION/SCENARIO_IDENTIFICATION", "UNH.7.1");
    resolverMap.put("SCENARIO_IDENTIFICATION/SCENARIO_VERSION", "UNH.7.2");
    resolverMap.put("SCENARIO_IDENTIFICATION/SCENARIO_RELEASE", "UNH.7.3");
    resolverMap.put("SCENARIO_IDENTIFICATION/CONTROLLING_AGENCY", "UNH.7.4");

  }

  /**
   * The encoding of an interchange without a UNA segment.
   */
  private EncodingCharacters defaultEncoding;

  public EDIWriter(EncodingCharacters defaultEncoding) {
    super(resolverMap, null);
    this.defaultEncoding = defaultEncoding;
  }

  /**
   * if appendNewLine is set, an additional new line is written to the output stream after the
   * segment seperator has been appended.
   * 
   * @param appendNewLine
   *          should additional new line be written afer each segment
   */
  public void setNewLineAfterSegment(boolean appendNewLine) {
    this.appendNewLine = appendNewLine;
  }

  /**
   * The decimal point accepted by EDI. Default is EDIUtil.DECIMAL_POINT = ','.
   * 
   * @return the decimal point used by EDI.
   */
  public char getDecimalPoint() {
    return decimalPoint;
  }

  /**
   * Sets the decimal point used by EDI Default is EDIUtil.DECIMAL_POINT = ','.
   * 
   * @param decimalPoint
   *          the decimal point
   */
  public void setDecimalPoint(char decimalPoint) {
    this.decimalPoint = decimalPoint;
  }

  @Override
  public String getMessageSegmentName() {
    return EDIUtil.MESSAGE_HEADER;
  }

  @Override
  public EncodingCharacters inferEncoding(StructuredNode rootNode, Escape escape) throws Exception {
    EncodingCharacters encoding = getEncodingFromRootNode(rootNode);
    // Char 10 writes a line feed after each segment separator. 0 means no extra separator, and
    // writeHeader then prints nothing extra.
    encoding.setAdditionalSegmentSeparator(appendNewLine ? (char) 10 : 0);
    EDIUtil.inferEscape(escape, encoding);
    return encoding;
  }

  /**
   * Gets the encoding declared in an interchange, or the writer's default encoding if there is no UNA segment.
   */
  private EncodingCharacters getEncodingFromRootNode(StructuredNode rootNode) throws Exception {
    // Only the first child of the root is checked. A UNA segment anywhere else is ignored and the
    // default encoding applies.
    EncodingCharacters encoding = defaultEncoding;
    NodeIterator it = rootNode.getChildren();
    if (it.hasNext()) {
      StructuredNode child = it.next();
      if (child.getName().getLocalPart().equals(S_UNA))
        encoding = getEncodingFromUna1Node(child);
    }
    return encoding;
  }

  /**
   * Gets the encoding declared in the S_UNA.1 element of a UNA segment.
   */
  private EncodingCharacters getEncodingFromUna1Node(StructuredNode unaParent) throws Exception {
    NodeIterator sUnaChildren = unaParent.getChildren();
    while (sUnaChildren.hasNext()) {
      StructuredNode suChild = sUnaChildren.next();
      if (suChild.getName().getLocalPart().equals(S_UNA_1)) {
        String una1Value = suChild.getNodeValue(SimpleTypes.STRING, "");
        // Positions 0 to 4 are read below, so a value shorter than five characters is rejected.
        // The segment separator at position 5 is optional.
        if (una1Value == null || una1Value.length() < 5) {
          throw new TechnicalException(LocalizedStringRepository.get("exception.invalid_una-segment_found"), false);
        }
        return getEncodingFromUna1Value(una1Value);
      }
    }
    throw new TechnicalException("S_UNA.1 element must be present in S_UNA element of source message.", false);
  }

  private EncodingCharacters getEncodingFromUna1Value(String una1Value) {
    // defaults
    char segmentSeparator = 10;
    // Level 0 is the data element separator (position 1) and level 1 the component separator
    // (position 0). For ":+.? '" this gives "+:", escape '?' and segment separator '\''.
    String componentSeparator = "" + una1Value.charAt(1) + una1Value.charAt(0);
    char escapeCharacter = una1Value.charAt(3);
    // No repetition separator is taken from UNA; 0 stands for none.
    char repeatingField = (char) 0;
    char flatteningSep = ' ';

    // Without a sixth character, the default line feed (10) stays the segment separator.
    if (una1Value.length() >= 6) segmentSeparator = una1Value.charAt(5);
    // we drop the decimal point from UNA.

    return new EncodingCharacters(segmentSeparator, componentSeparator, escapeCharacter,
        repeatingField, flatteningSep);
  }

  @Override
  public boolean isSegment(StructuredNode node) {
    String name = node.getName().getLocalPart();
    // all segment names start with "S_"
    return (name.startsWith("S_"));
  }

  @Override
  public boolean isHeaderSegment(StructuredNode node) {
    String name = node.getName().getLocalPart();
    return name.equals(S_UNA);
  }

  @Override
  public String getSegmentName(StructuredNode node) {
    // Segment names drop the "S_" prefix, so "S_UNH" becomes "UNH". Other nodes keep their name.
    if (isSegment(node))
      return node.getName().getLocalPart().substring(2);
    else
      return node.getName().getLocalPart();
  }

  @Override
  public boolean ignoreNode(StructuredNode node) {
    return false;
  }

  @Override
  public boolean escape(StructuredNode node) {
    // The UNA content is the separator characters themselves, so escaping it would insert escape
    // characters into the header. Any node whose name contains "UNA" is left unescaped.
    return !node.getName().getLocalPart().contains("UNA");
  }

  /**
   * Writes the decimal point configured on this writer, not one from the source UNA, which is
   * never read.
   */
  @Override
  public boolean writeHeader(PrintStream w, StructuredNode rootNode, EncodingCharacters encoding) {
    // sample: UNA:+.? '
    w.print("UNA");
    // first the component separator, then the data element separator.
    w.print(encoding.getLevelSeparator(1));
    // Level 1 (component) is printed before level 0 (data element), the reverse of the level
    // order. This matches the positions read in getEncodingFromUna1Value.
    w.print(encoding.getLevelSeparator(0));
    // next is the decimal point
    w.print(decimalPoint);
    // next is the escape character
    w.print(encoding.getEscapeCharacter());
    // next is the reserved position, always written as a space.
    w.print(" ");
    // next segment seperator
    w.print(encoding.getSegmentSeparator());
    // optional newline
    if (encoding.getAdditionalSegmentSeparator() != 0) w.print(encoding.getAdditionalSegmentSeparator());
    // signal that we took care of headers, no need so search for header segments.
    return true;
  }

  @Override
  public char[] getDisabledLiteralMapForLevel(int level, EncodingCharacters encoding, Escape escape) {
    return null;
  }

}
