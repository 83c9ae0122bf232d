package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.PositionalMessageConstructor;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Parser for EDIFACT interchanges. An interchange may start with the service string advice (UNA),
 * whose six characters declare the separators; without it the configured (or default) encoding
 * characters apply. The segments before the message header (UNB) are part of the message, which
 * is typed by the fields of the UNH segment. Segments are named "S_" plus their tag, as the
 * EDIWriter expects them.
 */
public class EDIParser extends LeveledParser {

  private static final String UNA = "UNA";

  /**
   * The parser's own encoding characters, which the deserializer configures. They apply to every
   * message that has no UNA segment.
   */
  protected EncodingCharacters configuredEncoding;

  public EDIParser(String scenarioID) throws EpiBaseException {
    this(scenarioID, new EncodingCharacters(EDIUtil.DEFAULT_ENCODING));
  }

  protected EDIParser(String scenarioID, EncodingCharacters encChars) throws EpiBaseException {
    super(scenarioID, encChars);
    configuredEncoding = encChars;
  }

  @Override
  protected String getFormatType() {
    return "EDI";
  }

  @Override
  public QName getGenericName() {
    return EDIUtil.DEFAULT_MESSAGE;
  }

  @Override
  public String getMessageSegmentName() {
    return EDIUtil.MESSAGE_HEADER;
  }

  @Override
  public String makeSegmentName(String segment) throws EpiBaseException {
    return "S_" + segment;
  }

  /**
   * Reads a segment up to the segment separator; a separator after the release character belongs
   * to the data.
   */
  @Override
  protected String readSegment(Reader message) throws IOException {
    StringBuilder segment = new StringBuilder();
    boolean released = false;
    int value = 0;
    while ((value = message.read()) > 0) {
      char data = (char) value;
      if (data == encChars.getSegmentSeparator() && !released) {
        return segment.toString();
      }
      if (data == '\n' || data == '\r') {
        continue;
      }
      released = !released && data == encChars.getEscapeCharacter();
      segment.append(data);
    }
    return segment.toString();
  }

  /**
   * A UNA segment is read as it stands: "UNA" and its six service characters, the last of which is
   * the segment separator. Any other first segment is read up to the segment separator.
   */
  @Override
  public String readHeader(Reader message) throws IOException {
    StringBuilder start = new StringBuilder();
    int value = 0;
    while (start.length() < UNA.length() && (value = message.read()) > 0) {
      start.append((char) value);
    }
    if (!start.toString().equals(UNA)) {
      return start + readSegment(message);
    }
    while (start.length() < 9 && (value = message.read()) >= 0) {
      start.append((char) value);
    }
    return start.toString();
  }

  /**
   * UNA:+.? ' declares ':' as component separator, '+' as data element separator, '.' as decimal
   * point, '?' as release character, a reserved position and '\'' as segment separator. No
   * repetition separator is taken from it.
   */
  @Override
  public void inferEncodingAndEscape(String line) {
    if (line.startsWith(UNA) && line.length() >= 8) {
      char segmentSeparator = line.length() > 8 ? line.charAt(8) : configuredEncoding.getSegmentSeparator();
      encChars = new EncodingCharacters(segmentSeparator, "" + line.charAt(4) + line.charAt(3), line.charAt(6), (char) 0,
          ' ');
    } else {
      encChars = configuredEncoding;
    }
    EDIUtil.inferEscape(escape, encChars);
  }

  /**
   * The UNA segment becomes S_UNA with its service characters as the one value S_UNA.1; any other
   * first segment (UNB, or UNH when there is no UNB) is parsed as a segment.
   */
  @Override
  public void handleMessageHeader(PositionalMessageConstructor messageConstructor, String header)
      throws EpiBaseException {
    if (!header.startsWith(UNA)) {
      parseSegment(messageConstructor, header);
      return;
    }
    messageConstructor.createStructure(makeSegmentName(UNA));
    messageConstructor.addValue(header.substring(UNA.length()));
    messageConstructor.closeStructure();
  }

  /**
   * Splits at each separator that does not follow the release character; the parts keep their
   * release characters. An empty part is null, empty data gives an empty list.
   */
  @Override
  public List<String> split(String data, char separator) {
    List<String> parts = new ArrayList<String>();
    if (data == null || data.length() == 0) {
      return parts;
    }
    StringBuilder part = new StringBuilder();
    for (int i = 0; i < data.length(); i++) {
      char c = data.charAt(i);
      if (c == encChars.getEscapeCharacter() && i + 1 < data.length()) {
        part.append(c).append(data.charAt(++i));
      } else if (c == separator) {
        parts.add(part.length() == 0 ? null : part.toString());
        part.setLength(0);
      } else {
        part.append(c);
      }
    }
    parts.add(part.length() == 0 ? null : part.toString());
    return parts;
  }

  /**
   * Whether the data holds the separator where it does not follow the release character.
   */
  private boolean containsSeparator(String data, char separator) {
    return data != null && split(data, separator).size() > 1;
  }

  @Override
  public boolean containsSubComponents(String component, int level) {
    char[] levels = encChars.getLevel();
    for (int i = level; i < levels.length; i++) {
      if (containsSeparator(component, levels[i])) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean containsRepeatingField(String field) {
    return containsSeparator(field, encChars.getRepetitionSeparator());
  }

  /**
   * A composite value of the message segment is also stored by component: UNH.2 =
   * "ORDERS:D:96A:UN" gives UNH.2.1 = ORDERS, UNH.2.2 = D and so on.
   */
  @Override
  public boolean addElementProperties(Map<String, String> params, String key, String value) {
    if (!containsSeparator(value, encChars.getLevelSeparator(1))) {
      return false;
    }
    params.put(key, escape.unescape(value));
    List<String> components = split(value, encChars.getLevelSeparator(1));
    for (int i = 0; i < components.size(); i++) {
      params.put(key + "." + (i + 1), escape.unescape(components.get(i)));
    }
    return true;
  }

}
