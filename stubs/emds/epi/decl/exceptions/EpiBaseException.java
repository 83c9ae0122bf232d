/*
 * Plain stand-in of the engine: EpiBaseException, the base of the engine's checked exceptions.
 */
package emds.epi.decl.exceptions;

public class EpiBaseException extends Exception
{
  private static final long serialVersionUID = 1L;

  public EpiBaseException()
  {
    super();
  }

  public EpiBaseException(String msg)
  {
    super(msg);
  }

  public EpiBaseException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public EpiBaseException(Throwable cause)
  {
    super(cause);
  }
}
