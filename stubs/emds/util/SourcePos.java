/*
 * Plain stand-in of the engine: a scanner over a text that tracks its line. The token reads
 * (readInt, readName, readCharToken, expectString, at, expect) skip blanks (space, tab, carriage
 * return) first; readUntil, read1 and skip1 take the characters as they come.
 */
package emds.util;

import emds.epi.decl.exceptions.SyntaxException;

public class SourcePos
{
  protected final String text;
  protected int pos;
  protected int line;
  protected int lineStart;

  public SourcePos(String text, int line)
  {
    this.text = text;
    this.line = line;
  }

  public int getLine()
  {
    return line;
  }

  public int getColumn()
  {
    return pos - lineStart + 1;
  }

  public boolean atEnd()
  {
    return pos >= text.length();
  }

  protected char peek()
  {
    return text.charAt(pos);
  }

  public void skip1()
  {
    if (!atEnd())
    {
      if (text.charAt(pos) == '\n')
      {
        line++;
        lineStart = pos + 1;
      }
      pos++;
    }
  }

  public char read1()
  {
    char c = peek();
    skip1();
    return c;
  }

  protected void skipBlanks()
  {
    while (!atEnd() && (peek() == ' ' || peek() == '\t' || peek() == '\r'))
      pos++;
  }

  public boolean at(char c)
  {
    skipBlanks();
    return !atEnd() && peek() == c;
  }

  public void expect(char c) throws SyntaxException
  {
    if (!at(c))
      throw error("'" + c + "' expected");
    skip1();
  }

  protected SyntaxException error(String message)
  {
    return new SyntaxException(message, line, getColumn());
  }

  /**
   * The characters up to the next c (or the end); c itself is not read.
   */
  public String readUntil(char c)
  {
    int start = pos;
    while (!atEnd() && peek() != c)
      skip1();
    return text.substring(start, pos);
  }

  public char readCharToken() throws SyntaxException
  {
    skipBlanks();
    if (atEnd())
      throw error("unexpected end of text");
    return read1();
  }

  public int readInt() throws SyntaxException
  {
    skipBlanks();
    int start = pos;
    if (!atEnd() && (peek() == '-' || peek() == '+'))
      pos++;
    while (!atEnd() && Character.isDigit(peek()))
      pos++;
    try
    {
      return Integer.parseInt(text.substring(start, pos));
    }
    catch (NumberFormatException e)
    {
      pos = start;
      throw error("number expected");
    }
  }

  /**
   * A name of letters, digits, '_' and '$' that does not start with a digit.
   */
  public String readName() throws SyntaxException
  {
    skipBlanks();
    int start = pos;
    while (!atEnd() && (Character.isJavaIdentifierPart(peek()) && (pos > start || !Character.isDigit(peek()))))
      pos++;
    if (pos == start)
      throw error("name expected");
    return text.substring(start, pos);
  }

  public String expectString(char quote, String what) throws SyntaxException
  {
    skipBlanks();
    return readString(quote, what + " expected");
  }

  /**
   * Reads a literal between two quote characters, with the escapes \n \r \t \b \f \0 \\ \" \'
   * \xHH and backslash-u with four hex digits; err is the message when no valid literal stands here.
   */
  public String readString(char quote, String err) throws SyntaxException
  {
    if (atEnd() || peek() != quote)
      throw error(err);
    skip1();
    StringBuilder result = new StringBuilder();
    while (true)
    {
      if (atEnd())
        throw error(err);
      char c = read1();
      if (c == quote)
        return result.toString();
      if (c != '\\')
      {
        result.append(c);
        continue;
      }
      if (atEnd())
        throw error(err);
      char e = read1();
      switch (e)
      {
        case 'n':
          result.append('\n');
          break;
        case 'r':
          result.append('\r');
          break;
        case 't':
          result.append('\t');
          break;
        case 'b':
          result.append('\b');
          break;
        case 'f':
          result.append('\f');
          break;
        case '0':
          result.append('\0');
          break;
        case '\\':
        case '"':
        case '\'':
          result.append(e);
          break;
        case 'x':
          result.append(readHex(2, err));
          break;
        case 'u':
          result.append(readHex(4, err));
          break;
        default:
          throw error(err);
      }
    }
  }

  private char readHex(int digits, String err) throws SyntaxException
  {
    if (pos + digits > text.length())
      throw error(err);
    try
    {
      char c = (char) Integer.parseInt(text.substring(pos, pos + digits), 16);
      pos += digits;
      return c;
    }
    catch (NumberFormatException e)
    {
      throw error(err);
    }
  }
}
