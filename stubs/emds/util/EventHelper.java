/*
 * Plain stand-in of the engine: builders of the contexts that events and errors carry.
 */
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ErrorContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class EventHelper
{
  private EventHelper()
  {
  }

  public static ScenarioContext createScenarioContext(String source, String scenarioID, ElementContext element,
      Message message)
  {
    return new ScenarioContext(source, scenarioID, element, message);
  }

  public static ElementContext createElementContext(Reference<?> element)
  {
    return new ElementContext(element);
  }

  /**
   * The error's details: its type, the action that failed, its message, the frame where it was
   * thrown and its stack trace.
   */
  public static ErrorContext createFromThrowable(String action, Throwable error)
  {
    StringWriter stackTrace = new StringWriter();
    error.printStackTrace(new PrintWriter(stackTrace, true));
    StackTraceElement[] frames = error.getStackTrace();
    return new ErrorContext(error.getClass().getName(), action, error.getLocalizedMessage(),
        frames.length == 0 ? null : frames[0], stackTrace.toString());
  }
}
