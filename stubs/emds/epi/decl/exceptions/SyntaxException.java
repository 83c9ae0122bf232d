/*
 * Plain stand-in of the engine: a syntax error at a line and column.
 */
package emds.epi.decl.exceptions;

public class SyntaxException extends EpiBaseException
{
  private static final long serialVersionUID = 1L;

  public SyntaxException(String msg, int line, int column)
  {
    super(msg + " (line " + line + ", column " + column + ")");
  }
}
