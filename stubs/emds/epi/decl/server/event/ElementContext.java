/*
 * Plain stand-in of the engine: the scenario element that an event concerns.
 */
package emds.epi.decl.server.event;

import emds.epi.decl.modell.Reference;

public class ElementContext
{
  private final Reference<?> element;

  public ElementContext(Reference<?> element)
  {
    this.element = element;
  }

  public Reference<?> getElement()
  {
    return element;
  }
}
