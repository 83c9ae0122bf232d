package emds.epi.impl.adapter.stream.segpars;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Escaping of the delimiter characters of a segment based format. Each escape sequence stands for
 * one character, e.g. "\F\" for '|' in HL7 or "?+" for '+' in EDIFACT. Sequences to ignore are
 * escape sequences of the format that the data may hold as they are (HL7 formatting, hexadecimal
 * data ...): escaping writes them unchanged.
 */
public class Escape {

    /**
     * Escape sequence to the character it stands for.
     */
    private Map<String, Character> sequences = new LinkedHashMap<String, Character>();
    /**
     * Character to its escape sequence.
     */
    private Map<Character, String> escapes = new HashMap<Character, String>();
    private boolean escaping = true;
    private char ignoreEscapeCharacter;
    private List<String> patternsToIgnore = new ArrayList<String>();

    public Escape() {
    }

    /**
     * Copy constructor: the same sequences, patterns to ignore and escaping state.
     */
    public Escape(Escape other) {
        sequences.putAll(other.sequences);
        escapes.putAll(other.escapes);
        escaping = other.escaping;
        ignoreEscapeCharacter = other.ignoreEscapeCharacter;
        patternsToIgnore.addAll(other.patternsToIgnore);
    }

    /**
     * Forgets all sequences and patterns to ignore.
     */
    public void reset() {
        sequences.clear();
        escapes.clear();
        patternsToIgnore.clear();
    }

    /**
     * Adds an escape sequence for a character.
     */
    public void addSequence(String sequence, char character) {
        sequences.put(sequence, character);
        escapes.put(character, sequence);
    }

    /**
     * Switches escaping on or off; unescaping is not affected.
     */
    public void enableEscaping(boolean enable) {
        escaping = enable;
    }

    /**
     * Sets the escape sequences to write unchanged. A pattern is the text between two escape
     * characters; a pattern ending with '*' stands for every text that starts with the rest, e.g.
     * "X*" for "\X0D0A\".
     */
    public void setPatternsToIgnore(char escapeCharacter, List<String> patterns) {
        ignoreEscapeCharacter = escapeCharacter;
        patternsToIgnore = new ArrayList<String>(patterns == null ? new ArrayList<String>() : patterns);
    }

    /**
     * The delimiters that a simple value on this level may hold without escaping: the separators of
     * this level and the deeper ones.
     */
    public char[] prepareBitMapOfDisabledChars(int level, char[] levels) {
        return Arrays.copyOfRange(levels, Math.min(level, levels.length), levels.length);
    }

    public String escape(String data) {
        return escape(data, null);
    }

    /**
     * Replaces each character that has an escape sequence by it, except the disabled literals and
     * the sequences to ignore. Returns the data unchanged while escaping is off.
     */
    public String escape(String data, char[] disabledLiterals) {
        if (data == null || !escaping) {
            return data;
        }
        StringBuilder result = new StringBuilder(data.length());
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (c == ignoreEscapeCharacter && !patternsToIgnore.isEmpty()) {
                int end = data.indexOf(c, i + 1);
                if (end > i && isIgnored(data.substring(i + 1, end))) {
                    result.append(data, i, end + 1);
                    i = end;
                    continue;
                }
            }
            String sequence = escapes.get(c);
            if (sequence == null || isDisabled(c, disabledLiterals)) {
                result.append(c);
            } else {
                result.append(sequence);
            }
        }
        return result.toString();
    }

    private boolean isIgnored(String content) {
        for (String pattern : patternsToIgnore) {
            if (pattern.endsWith("*") ? content.startsWith(pattern.substring(0, pattern.length() - 1))
                    : content.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDisabled(char c, char[] disabledLiterals) {
        if (disabledLiterals != null) {
            for (char literal : disabledLiterals) {
                if (literal == c) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces each escape sequence by its character; other text, unknown sequences included, is
     * kept. Null stays null.
     */
    public String unescape(String data) {
        if (data == null || sequences.isEmpty()) {
            return data;
        }
        StringBuilder result = new StringBuilder(data.length());
        int i = 0;
        while (i < data.length()) {
            String found = null;
            for (String sequence : sequences.keySet()) {
                if (data.startsWith(sequence, i) && (found == null || sequence.length() > found.length())) {
                    found = sequence;
                }
            }
            if (found == null) {
                result.append(data.charAt(i++));
            } else {
                result.append(sequences.get(found).charValue());
                i += found.length();
            }
        }
        return result.toString();
    }
}
