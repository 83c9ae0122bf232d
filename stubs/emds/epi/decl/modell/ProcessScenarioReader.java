/*
 * Plain stand-in of the engine: read access to the elements of one scenario.
 */
package emds.epi.decl.modell;

import java.util.List;

public interface ProcessScenarioReader
{
  /**
   * Loads the element that the reference names; null when the scenario has no such element.
   */
  <T> T load(Reference<T> reference);

  /**
   * The infos of all elements of a kind, e.g. "MessageType" or "XMLSchema".
   */
  @SuppressWarnings("rawtypes")
  List<ScenarioElementInfo> getInfos(String kind);

  <T> ScenarioElementInfo<T> getElementInfo(Reference<T> reference);

  String getUnqiueID();
}
