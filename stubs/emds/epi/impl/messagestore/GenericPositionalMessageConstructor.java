/*
 * Plain stand-in of the engine: builds a generic message tree, without a message type, from the
 * events of a positional parser. Level 1 below the root are the segments, named by the parser;
 * deeper elements are named by their position: a field of segment PID is PID.1, PID.2 ..., and a
 * part of a field PID.5 is PID.5.1 ..., unless a name is registered for its level (level 2 = the
 * fields, 3 = their components, 4 = the sub-components). All elements are in the namespace given.
 * An empty value gives an empty element, so that every position stays in the tree.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.PositionalMessageConstructor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class GenericPositionalMessageConstructor implements PositionalMessageConstructor
{
  /** an open structure: its name, the position of its last part and its repeat flag */
  private static class Frame
  {
    final String name;
    int position;
    boolean repeat;

    Frame(String name)
    {
      this.name = name;
    }
  }

  private final String namespace;
  private final MessageConstructor inner;
  private final Map<Integer, QName> levelNames = new HashMap<Integer, QName>();
  private final Deque<Frame> open = new ArrayDeque<Frame>();

  public GenericPositionalMessageConstructor(String namespace, MessageConstructor inner)
  {
    this.namespace = namespace == null ? "" : namespace;
    this.inner = inner;
  }

  public void registerLevelName(int level, QName name)
  {
    levelNames.put(level, name);
  }

  /** The name of the next part of the open structure; it takes its position. */
  private QName nextName() throws EpiBaseException
  {
    Frame parent = open.peek();
    if (parent == null)
      throw new IllegalStateException("a value outside of a segment");
    if (!parent.repeat || parent.position == 0)
      parent.position++;
    QName registered = levelNames.get(open.size() + 1);
    return registered != null ? registered : new QName(namespace, parent.name + "." + parent.position);
  }

  public void createStructure(String name) throws EpiBaseException
  {
    inner.createElement(new QName(namespace, name), null);
    open.push(new Frame(name));
  }

  public void createStructure() throws EpiBaseException
  {
    QName name = nextName();
    inner.createElement(name, null);
    open.push(new Frame(name.getLocalPart()));
  }

  public void closeStructure() throws EpiBaseException
  {
    open.pop();
    inner.closeElement();
  }

  public void addValue(String value) throws EpiBaseException
  {
    inner.addSimpleElement(nextName(), value);
  }

  public boolean forceSimpleValue()
  {
    return false;
  }

  public void setRepeat(boolean repeat)
  {
    if (!open.isEmpty())
      open.peek().repeat = repeat;
  }

  /** Closes the structures left open. */
  public void done() throws EpiBaseException
  {
    while (!open.isEmpty())
      closeStructure();
  }

  public MessageConstructor getMessageConstructor()
  {
    return inner;
  }

  public String getParserState()
  {
    StringBuilder path = new StringBuilder("generic message at /");
    for (Iterator<Frame> it = open.descendingIterator(); it.hasNext();)
      path.append(it.next().name).append(it.hasNext() ? "/" : "");
    return path.toString();
  }
}
