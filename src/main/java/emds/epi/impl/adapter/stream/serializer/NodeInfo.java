package emds.epi.impl.adapter.stream.serializer;

/**
 * Interface to define the basic NodeInfo behaviour for all fields config in a
 * fixed length message.
 */
interface NodeInfo {

  /**
   * Gets the name of the maps to this field
   *
   * @return the name of the maps to this field
   */
  String getName();

  /**
   * Returns a copy of this object.
   */
  NodeInfo copy();
}
