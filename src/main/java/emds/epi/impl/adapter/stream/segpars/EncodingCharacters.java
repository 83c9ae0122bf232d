package emds.epi.impl.adapter.stream.segpars;

/**
 * The delimiters of a segment based format (HL7, EDIFACT, X12): the segment separator, the level
 * separators (level 0 separates the fields or data elements of a segment, level 1 their
 * components, level 2 the sub-components), the escape (release) character, the repetition
 * separator and the separator used when a deeper structure is flattened into one value.
 */
public class EncodingCharacters {

    private char segmentSeparator;
    private char[] levels;
    private char escapeCharacter;
    private char repetitionSeparator;
    private char flatteningSeperator;
    /**
     * Written after each segment separator; 0 means none.
     */
    private char additionalSegmentSeparator = 0;

    public EncodingCharacters(char segmentSeparator, String levelSeparators, char escapeCharacter,
                              char repetitionSeparator, char flatteningSeperator) {
        this.segmentSeparator = segmentSeparator;
        this.levels = levelSeparators.toCharArray();
        this.escapeCharacter = escapeCharacter;
        this.repetitionSeparator = repetitionSeparator;
        this.flatteningSeperator = flatteningSeperator;
    }

    /**
     * Copy constructor; the copy can be changed without changing the original.
     */
    public EncodingCharacters(EncodingCharacters other) {
        this(other.segmentSeparator, new String(other.levels), other.escapeCharacter, other.repetitionSeparator,
                other.flatteningSeperator);
        this.additionalSegmentSeparator = other.additionalSegmentSeparator;
    }

    /**
     * The separator character of a configured text: null or an empty text gives the current one;
     * "\n", "\r" and "\t" give the control characters, any other text its first character.
     */
    private static char toSeparator(String configured, char current) {
        if (configured == null || configured.length() == 0) {
            return current;
        }
        if (configured.length() > 1 && configured.charAt(0) == '\\') {
            switch (configured.charAt(1)) {
                case 'n':
                    return '\n';
                case 'r':
                    return '\r';
                case 't':
                    return '\t';
                default:
                    break;
            }
        }
        return configured.charAt(0);
    }

    /**
     * The separator of one level for setComponentSeperators: the configured one, or the current one
     * when none is configured.
     */
    public static String prepareEncodingDefinition(String configured, char current) {
        return String.valueOf(toSeparator(configured, current));
    }

    public char getSegmentSeparator() {
        return segmentSeparator;
    }

    /**
     * Keeps the current separator when the text is null or empty.
     */
    public void setSegmentSeparator(String segmentSeparator) {
        this.segmentSeparator = toSeparator(segmentSeparator, this.segmentSeparator);
    }

    public char getLevelSeparator(int level) {
        return levels[level];
    }

    /**
     * The level separators, level 0 first.
     */
    public char[] getLevel() {
        return levels;
    }

    /**
     * The number of levels that have a separator.
     */
    public int getMaxLevel() {
        return levels.length;
    }

    /**
     * Sets the level separators, level 0 first.
     */
    public void setComponentSeperators(String levelSeparators) {
        this.levels = levelSeparators.toCharArray();
    }

    public char getEscapeCharacter() {
        return escapeCharacter;
    }

    public void setEscapeCharacter(char escapeCharacter) {
        this.escapeCharacter = escapeCharacter;
    }

    /**
     * Keeps the current escape character when the text is null or empty.
     */
    public void setEscapeCharacter(String escapeCharacter) {
        this.escapeCharacter = toSeparator(escapeCharacter, this.escapeCharacter);
    }

    public char getRepetitionSeparator() {
        return repetitionSeparator;
    }

    public void setRepetitionSeparator(char repetitionSeparator) {
        this.repetitionSeparator = repetitionSeparator;
    }

    public char getFlatteningSeperator() {
        return flatteningSeperator;
    }

    public char getAdditionalSegmentSeparator() {
        return additionalSegmentSeparator;
    }

    public void setAdditionalSegmentSeparator(char additionalSegmentSeparator) {
        this.additionalSegmentSeparator = additionalSegmentSeparator;
    }
}
