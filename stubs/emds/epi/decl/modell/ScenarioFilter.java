/*
 * Plain stand-in of the engine: selects the scenario elements that a picker offers.
 */
package emds.epi.decl.modell;

public interface ScenarioFilter<T>
{
  boolean accept(ProcessScenarioReader scenario, ScenarioElementInfo<T> info);
}
