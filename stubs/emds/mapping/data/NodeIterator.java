/*
 * Plain stand-in of the engine: an iterator over structured nodes.
 */
package emds.mapping.data;

public interface NodeIterator
{
  boolean hasNext() throws Exception;

  StructuredNode next() throws Exception;

  void close() throws Exception;
}
