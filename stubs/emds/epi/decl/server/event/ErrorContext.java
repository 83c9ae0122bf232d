/*
 * Plain stand-in of the engine: the details of an error, taken from an exception (see
 * EventHelper.createFromThrowable).
 */
package emds.epi.decl.server.event;

public class ErrorContext
{
  private final String exceptionType;
  private final String errorAction;
  private final String errorMessage;
  private final StackTraceElement origin;
  private final String stackTrace;

  /**
   * @param origin the frame where the exception was thrown, null if unknown
   */
  public ErrorContext(String exceptionType, String errorAction, String errorMessage, StackTraceElement origin,
      String stackTrace)
  {
    this.exceptionType = exceptionType;
    this.errorAction = errorAction;
    this.errorMessage = errorMessage;
    this.origin = origin;
    this.stackTrace = stackTrace;
  }

  public String getExceptionType()
  {
    return exceptionType;
  }

  public String getErrorAction()
  {
    return errorAction;
  }

  public String getErrorMessage()
  {
    return errorMessage;
  }

  public String getClassName()
  {
    return origin == null ? null : origin.getClassName();
  }

  public String getMethod()
  {
    return origin == null ? null : origin.getMethodName();
  }

  public String getFileName()
  {
    return origin == null ? null : origin.getFileName();
  }

  /**
   * The line where the exception was thrown; negative if unknown.
   */
  public int getLine()
  {
    return origin == null ? -1 : origin.getLineNumber();
  }

  public String getStackTrace()
  {
    return stackTrace;
  }
}
