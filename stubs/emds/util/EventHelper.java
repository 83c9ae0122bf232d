/*
 * Plain stand-in of the engine: builders of the contexts that events and errors carry.
 */
package emds.util;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.event.ElementContext;
import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.message.Message;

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
}
