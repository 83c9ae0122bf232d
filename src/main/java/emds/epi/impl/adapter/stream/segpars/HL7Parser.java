package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.PositionalMessageConstructor;
import emds.epi.impl.messagestore.GenericPositionalMessageConstructor;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

public class HL7Parser extends LeveledParser {

  /**
   * Level numbers that initGenericConstructor names: 3 becomes CO, 4 becomes SC.
   */
  private static int COMPONENT_LEVEL = 3;

  private static int SUB_COMPONENT_LEVEL = 4;

  private boolean checkSegLen;

  private int segLenLimit;

  private boolean checkSegChars;

  final static String ERR_PREFIX = "Found invalid segment name. ";

  public HL7Parser(String scenarioID) throws EpiBaseException {
    super(scenarioID, HL7Util.DEFAULT_ENCODING);
    // cache at most one message
    setMaxCacheSize(1);
  }

  @Override
  protected String getFormatType() {
    return "HL7";
  }

  public void setSegmentNameCheck(boolean checkSegLen, int segLenLimit, boolean checkSegChars) {
    this.checkSegLen = checkSegLen;
    this.segLenLimit = segLenLimit;
    this.checkSegChars = checkSegChars;
  }

  @Override
  public QName getGenericName() {
    return HL7Util.DEFAULT_MESSAGE;
  }

  /**
   * split seg into a list of node info. Since an HL7 field might be empty, we may get nulls in the
   * list. This means we cannot assume that null means end of list.
   */
  @Override
  public List<String> split(String composite, char delim) {
    ArrayList<String> components = new ArrayList<>();
    String delimVal = String.valueOf(delim);
    // if composite == null, then we treat that string as if it were empty
    if (composite == null) composite = "";
    // Delimiters are returned as tokens so that two in a row, or one at either end, can be turned
    // into null fields.
    StringTokenizer tok = new StringTokenizer(composite, String.valueOf(delim), true);
    boolean previousTokenWasDelim = true;
    // Wir erwarten:
    // ^abc^def Wir wollen: null(leerer Anfang) abc, def
    // ^abc^ Wir wollen: null, abc, null (dangling empty)
    // abc^^def Wir wollen: abc, null, def
    // abc^^ Wir wollen: abc, null, null
    // abc Wir wollen: abc

    while (tok.hasMoreTokens()) {
      String thisTok = tok.nextToken();
      if (thisTok.equals(delimVal)) {
        // A delimiter at the start or right after another delimiter marks an empty field.
        if (previousTokenWasDelim) components.add(null);
        previousTokenWasDelim = true;
        continue;
      }
      // we come here separately for each field or token of a field.

      components.add(thisTok);
      previousTokenWasDelim = false;
    }

    // if previous token was delim, we have at least abc^, but not the value of the field. Dangling delim, add empty
    if (previousTokenWasDelim && !components.isEmpty()) components.add(null);
    // Empty or null input returns an empty list, not [null]. A lone "^" returns [null, null].
    return components;
  }

  /**
   * Tells whether the data contains the repetition separator.
   */
  @Override
  public boolean containsRepeatingField(String data) {
    if (data == null) return false;
    return data.indexOf(encChars.getRepetitionSeparator()) >= 0;
  }

  @Override
  public boolean containsSubComponents(String data, int level) {
    if (data == null) return false;

    char[] levels = encChars.getLevel();
    // Only separators at index level and deeper count, so level 1 ignores the field separator at
    // index 0.
    for (int i = level; i < levels.length; i++) {
      if (data.indexOf(levels[i]) >= 0) return true;
    }
    return false;
  }

  public boolean isRootRepeating() {
    // Die HL7 Struktur wird als <data><MSH><PID>...</PID></MSH><MSH><PID>...</PID></MSH></data>
    // gebildet.
    // => es ist kein wrapping notwendig, das root-Doc zerfällt in mehrere <MSH>-Elemente
    return true;
  }

  @Override
  public String getMessageSegmentName() {
    // wir starten normalerweise neu bei neuen MSH
    return "MSH";
  }

  /**
   * compute real message type name from MSH field
   */
  @Override
  public String buildMessageTypeName(List<String> mshfields) throws EpiBaseException {
    Map<String, String> params = new HashMap<>();
    // Keys are the first element plus a 1-based index. For ["MSH", "^~\&", ...], "MSH.1" holds
    // "MSH" and "MSH.2" holds "^~\&". The list must not be empty.
    String prefix = mshfields.get(0) + ".";
    for (int i = 0; i < mshfields.size(); i++) {
      addElementProperties(params, prefix + (i + 1), mshfields.get(i));
      // The whole field value is stored too, so both "MSH.9" and its parts "MSH.9.1" and "MSH.9.2"
      // can be resolved.
      params.put(prefix + (i + 1), mshfields.get(i));
    }
    return messageTypeResolver.resolveMessageTypeName(scenarioID, availabeMessageTypeNames, params);
  }

  @Override
  public boolean addElementProperties(Map<String, String> params, String prefix, String component) {
    if (component == null) return false;
    // Only values containing the component separator are split; a plain value gets no sub-keys and
    // false is returned. Empty components become null map values.
    if (component.indexOf(encChars.getLevelSeparator(1)) < 0) return false;
    List<String> components = split(component, encChars.getLevelSeparator(1));
    for (int i = 0; i < components.size(); i++) {
      params.put(prefix + "." + (i + 1), components.get(i));
    }
    return true;
  }

  @Override
  public void handleMessageHeader(PositionalMessageConstructor messageConstructor, String data)
      throws EpiBaseException {
    List<String> fields = split(data, encChars.getLevelSeparator(0));
    if (fields.size() < 2) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.hl7_message_header_is_damaged"), false);
    }

    // the MSH header is the first part of a message. Message is now ready.
    // We can create leaf elements for all components
    messageConstructor.createStructure("MSH");

    // the field separator itself is the first field value
    messageConstructor.addValue(String.valueOf(encChars.getLevelSeparator(0)));
    // Index 0 is the segment name and index 1 the encoding characters. The encoding characters
    // contain the escape character itself, so they are added raw, not unescaped.
    messageConstructor.addValue(fields.get(1));
    // its important to count from 2 and not 1!
    for (int i = 2; i < fields.size(); i++) {
      if (containsSubComponents(fields.get(i), 1)) {
        messageConstructor.createStructure();
        parseComponent(1, messageConstructor, fields.get(i), false);
        messageConstructor.closeStructure();
      } else {
        // leaf value - just add the unescaped value
        messageConstructor.addValue(escape.unescape(fields.get(i)));
      }
    }
    messageConstructor.closeStructure();
  }

  static boolean isHeaderSegment(String messageHeader) {
    return HL7Util.isHeaderSegment(messageHeader);
  }

  /**
   * MSH|^~\&|... => |^~\&
   */
  @Override
  public void inferEncodingAndEscape(String messageHeader) {
    // For "MSH|^~\&" the characters are field '|' (3), component '^' (4), repetition '~' (5),
    // escape '\' (6) and subcomponent '&' (7). Levels become "|^&" and segments end with a
    // carriage return. The header needs at least eight characters.
    if (isHeaderSegment(messageHeader)) {
      // the field separator follows MSH, the encoding characters follow the field separator
      encChars = new EncodingCharacters('\r', "" + messageHeader.charAt(3) + messageHeader.charAt(4)
          + messageHeader.charAt(7), messageHeader.charAt(6), messageHeader.charAt(5), ' ');
    } else {
      // no MSH header: use the default encoding
      encChars = HL7Util.DEFAULT_ENCODING;
    }
    HL7Util.inferEscape(escape, encChars);
  }

  @Override
  protected PositionalMessageConstructor createMessageConstructor(List<String> fields, Map<String, String> props)
      throws EpiBaseException {
    PositionalMessageConstructor messageConstructor = super.createMessageConstructor(fields, props);
    initGenericConstructor(messageConstructor);
    return messageConstructor;
  }

  public static void initGenericConstructor(PositionalMessageConstructor messageConstructor) {
    // Other constructor types are left unchanged; only the generic one gets level names.
    if (messageConstructor instanceof GenericPositionalMessageConstructor) {
      GenericPositionalMessageConstructor genConstr = (GenericPositionalMessageConstructor) messageConstructor;
      genConstr.registerLevelName(COMPONENT_LEVEL, new QName("urn:emds:hl7", "CO"));
      genConstr.registerLevelName(SUB_COMPONENT_LEVEL, new QName("urn:emds:hl7", "SC"));
    }
  }

  @Override
  public String makeSegmentName(String segment) throws EpiBaseException {
    // Check the segment name once again and throw an exception
    // if it is genuinely not valid, signalizing that something is seriously wrong with the HL7 file.
    checkSegmentValid(segment);
    return segment;
  }

  @Override
  public void checkSegmentValid(String name) throws EpiBaseException {
    if (name == null || name.length() == 0)
      throw new TechnicalException(
          LocalizedStringRepository.get("exception.{0}_segmentname_is_empty.", new Object[] { ERR_PREFIX }), false);

    // The length limit applies only when enabled. An empty name is rejected regardless.
    if (checkSegLen) {
      if (name.length() > segLenLimit)
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.{0}_segmentname_is_too_long:_[{1}]", new Object[] { ERR_PREFIX,
                name }), false);
    }

    if (checkSegChars) {
      for (int i = 0; i < name.length(); i++) {
        char c = name.charAt(i);
        // Whitespace is tested first so that it gets its own message. Character.isLetter also
        // accepts non-ASCII letters.
        if (Character.isWhitespace(c))
          throw new TechnicalException(LocalizedStringRepository.get(
              "exception.{0}_whitespace_is_not_allowed:_[{1}]", new Object[] { ERR_PREFIX, name }), false);

        if (!Character.isDigit(c) && !Character.isLetter(c))
          throw new TechnicalException(LocalizedStringRepository.get(
              "exception.{0}_only_letters_and_digits_are_allowed:_[{1}]", new Object[] { ERR_PREFIX, name }), false);
      }
    }
  }

}
