package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.PositionalMessageConstructor;

import java.io.IOException;
import java.io.Reader;

/**
 * Parser for ANSI X12 interchanges. The interchange header ISA has a fixed length of 106
 * characters and declares the separators: the data element separator follows "ISA", the component
 * element separator (ISA16) and the segment terminator are its last two characters, and ISA11 is the
 * repetition separator from version 00402 on ('U' before). X12 has no release character. The
 * transaction set header ST types the message.
 */
public class AnsiX12IParser extends EDIParser {

  private static final String ISA = "ISA";

  private static final int ISA_LENGTH = 106;

  public AnsiX12IParser(String scenarioID) throws EpiBaseException {
    super(scenarioID, new EncodingCharacters(AnsiX12IUtil.DEFAULT_ENCODING));
  }

  @Override
  protected String getFormatType() {
    return "X12";
  }

  @Override
  public String getMessageSegmentName() {
    return "ST";
  }

  /**
   * An ISA segment is read with its fixed length, its segment terminator included; any other first
   * segment up to the segment separator.
   */
  @Override
  public String readHeader(Reader message) throws IOException {
    StringBuilder start = new StringBuilder();
    int value = 0;
    while (start.length() < ISA.length() && (value = message.read()) > 0) {
      start.append((char) value);
    }
    if (!start.toString().equals(ISA)) {
      return start + readSegment(message);
    }
    while (start.length() < ISA_LENGTH && (value = message.read()) >= 0) {
      start.append((char) value);
    }
    return start.toString();
  }

  @Override
  public void inferEncodingAndEscape(String line) {
    if (line.startsWith(ISA) && line.length() >= ISA_LENGTH) {
      char repetition = line.charAt(82);
      encChars = new EncodingCharacters(line.charAt(105), "" + line.charAt(3) + line.charAt(104), (char) 0,
          Character.isLetterOrDigit(repetition) ? (char) 0 : repetition, ' ');
    } else {
      encChars = configuredEncoding;
    }
    escape.reset();
  }

  /**
   * The ISA segment is split into its sixteen data elements only: ISA16 is the component element
   * separator itself; readHeader gave it its full length, as a shorter one ends the input before
   * any ST. Any other first segment is parsed as a segment.
   */
  @Override
  public void handleMessageHeader(PositionalMessageConstructor messageConstructor, String header)
      throws EpiBaseException {
    if (!header.startsWith(ISA)) {
      parseSegment(messageConstructor, header);
      return;
    }
    messageConstructor.createStructure(makeSegmentName(ISA));
    for (String element : split(header.substring(ISA.length() + 1, ISA_LENGTH - 1), encChars.getLevelSeparator(0))) {
      messageConstructor.addValue(element);
    }
    messageConstructor.closeStructure();
  }

}
