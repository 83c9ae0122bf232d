/*
 * Plain stand-in of the engine: the scenario that an editor works on.
 */
package emds.epi.decl.modell;

public interface ProcessScenario
{
  String getUnqiueID();
}
