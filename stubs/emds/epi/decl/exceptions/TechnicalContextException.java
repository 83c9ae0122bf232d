/*
 * Plain stand-in of the engine: a technical failure that carries the message it happened with
 * (e.g. the header of a message that could not be parsed).
 */
package emds.epi.decl.exceptions;

import emds.epi.decl.server.message.Message;

public class TechnicalContextException extends TechnicalException
{
  private static final long serialVersionUID = 1L;
  private final transient Message context;

  public TechnicalContextException(String msg, Throwable cause, boolean repeatable, Message context)
  {
    super(msg, cause, repeatable);
    this.context = context;
  }
}
