package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.SyntaxException;
import emds.util.CharacterClass;
import emds.util.SourcePos;

/**
 * Scanner over Monk (.ssc) text. White space includes line ends, and a ';' starts a comment up to
 * the end of the line; the token reads skip both. Strings are kept as written, escapes included.
 * Syntax errors name the file.
 */
public class SscPos extends SourcePos {

    private final String path;

    public SscPos(String content, String path, int line) {
        super(content, line);
        this.path = path;
    }

    /**
     * Skips white space and comments.
     */
    public void skipSpace() {
        while (!atEnd()) {
            char c = peek();
            if (c == ';') {
                readUntil('\n');
            } else if (Character.isWhitespace(c)) {
                skip1();
            } else {
                break;
            }
        }
    }

    @Override
    protected void skipBlanks() {
        skipSpace();
    }

    /**
     * Expects the character and skips the space after it, so that atEnd is seen after the last
     * list of a file.
     */
    @Override
    public void expect(char c) throws SyntaxException {
        super.expect(c);
        skipSpace();
    }

    @Override
    protected SyntaxException error(String message) {
        return super.error(path + ": " + message);
    }

    public void syntaxError(String message) throws SyntaxException {
        throw error(message);
    }

    /**
     * Reads a string between quote characters as written; a backslash keeps the next character in
     * the string, a quote too.
     */
    @Override
    public String expectString(char quote, String what) throws SyntaxException {
        skipSpace();
        if (atEnd() || peek() != quote) {
            throw error(what);
        }
        skip1();
        int start = pos;
        while (!atEnd() && peek() != quote) {
            if (peek() == '\\') {
                skip1();
            }
            skip1();
        }
        if (atEnd()) {
            throw error(what);
        }
        String result = text.substring(start, pos);
        skip1();
        return result;
    }

    /**
     * @return <tt>true</tt> at a letter or '$'
     */
    public boolean atName() {
        skipSpace();
        return !atEnd() && (Character.isLetter(peek()) || peek() == '$');
    }

    /**
     * @return <tt>true</tt> at a digit, or a sign before a digit
     */
    public boolean atNumber() {
        skipSpace();
        if (atEnd()) {
            return false;
        }
        char c = peek();
        if ((c == '-' || c == '+') && pos + 1 < text.length()) {
            c = text.charAt(pos + 1);
        }
        return Character.isDigit(c);
    }

    /**
     * Reads a name whose first character is in start and the others in rest.
     */
    public String readName(CharacterClass start, CharacterClass rest) throws SyntaxException {
        skipSpace();
        if (atEnd() || !start.contains(peek())) {
            throw error("name expected");
        }
        int first = pos;
        skip1();
        while (!atEnd() && rest.contains(peek())) {
            skip1();
        }
        return text.substring(first, pos);
    }
}
