/*
 * Plain stand-in of the engine: where an event comes from: the reporting source, the scenario, the
 * element and the message (may be null).
 */
package emds.epi.decl.server.event;

import emds.epi.decl.server.message.Message;

public class ScenarioContext
{
  private final String source;
  private final String scenarioID;
  private final ElementContext element;
  private final Message message;

  public ScenarioContext(String source, String scenarioID, ElementContext element, Message message)
  {
    this.source = source;
    this.scenarioID = scenarioID;
    this.element = element;
    this.message = message;
  }

  /**
   * One line each: source, scenario, element and, if there is one, message.
   */
  public String getFullDescription()
  {
    return "source: " + source + "\nscenario: " + scenarioID + "\nelement: " + element.getElement()
        + (message == null ? "" : "\nmessage: " + message.getMessageID());
  }
}
