/*
 * Plain stand-in of the engine: yields only the nodes of another iterator that have a name.
 */
package emds.mapping.data;

import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

public class FilterNodeIterator implements NodeIterator
{
  private final NodeIterator inner;
  private final QName name;
  private StructuredNode nextNode;

  public FilterNodeIterator(NodeIterator inner, QName name)
  {
    this.inner = inner;
    this.name = name;
  }

  public boolean hasNext() throws Exception
  {
    while (nextNode == null && inner.hasNext())
    {
      StructuredNode node = inner.next();
      if (name.equals(node.getName()))
        nextNode = node;
    }
    return nextNode != null;
  }

  public StructuredNode next() throws Exception
  {
    if (!hasNext())
      throw new NoSuchElementException();
    StructuredNode node = nextNode;
    nextNode = null;
    return node;
  }

  public void close() throws Exception
  {
    inner.close();
  }
}
