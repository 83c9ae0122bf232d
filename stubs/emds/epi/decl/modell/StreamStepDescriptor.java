/*
 * Plain stand-in of the engine: a stream step as the model offers it; here, its direction.
 */
package emds.epi.decl.modell;

public class StreamStepDescriptor
{
  private final boolean ingoing;

  public StreamStepDescriptor(boolean ingoing)
  {
    this.ingoing = ingoing;
  }

  /**
   * True for an inbound step, false for an outbound one.
   */
  public boolean isIngoing()
  {
    return ingoing;
  }
}
