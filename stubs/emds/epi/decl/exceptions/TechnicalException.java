/*
 * Plain stand-in of the engine: a technical failure; the flag tells whether the action can be
 * repeated.
 */
package emds.epi.decl.exceptions;

public class TechnicalException extends EpiBaseException
{
  private static final long serialVersionUID = 1L;
  private final boolean repeatable;

  public TechnicalException(String msg, boolean repeatable)
  {
    super(msg);
    this.repeatable = repeatable;
  }

  public TechnicalException(String msg, Throwable cause, boolean repeatable)
  {
    super(msg, cause);
    this.repeatable = repeatable;
  }

  public TechnicalException(Throwable cause, boolean repeatable)
  {
    super(cause);
    this.repeatable = repeatable;
  }

  public boolean canRepeatAction()
  {
    return repeatable;
  }
}
