/*
 * Plain stand-in of the engine: the model's registry of the stream steps it offers.
 */
package emds.epi.decl.modell;

public interface OrchestraModel
{
  /**
   * The descriptor registered under that name, null when there is none.
   */
  StreamStepDescriptor lookupStreamStepDescriptor(String name);
}
