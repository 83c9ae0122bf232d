/*
 * Plain stand-in of the engine: builds a message that follows a message type from the events of a
 * positional parser. A segment is looked up by name from the current place in the type: further on
 * in the open group, in a group that it can start (which is opened), or after closing the open
 * groups; a repeatable segment or group may repeat. Below a segment, fields, components and
 * sub-components take the child definitions by position; a simple value for a definition with
 * parts goes into its first part. Empty values give no element unless empty elements are asked
 * for. In lax mode a segment that the type does not place is built by the lax (generic)
 * constructor where it stands, and a part that the type lacks gets the generic name PARENT.N;
 * in strict mode both are refused. With validation, a structure that lacks a required part is
 * refused when it is closed.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.PositionalMessageConstructor;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

public class TypedPositionalMessageConstructor implements PositionalMessageConstructor
{
  /**
   * An open element: its definition (null for a part that the type lacks), whether its children
   * are found by name (the root and the groups) or by position, the index of its last child
   * definition used, the repeat flag and the child indexes that got an element.
   */
  private static class Frame
  {
    final XMLElementDef def;
    final String name;
    final boolean byName;
    int position = -1;
    boolean repeat;
    final Set<Integer> used = new HashSet<Integer>();

    Frame(XMLElementDef def, String name, boolean byName)
    {
      this.def = def;
      this.name = name;
      this.byName = byName;
    }

    XMLElementDef child(int index)
    {
      return def == null || index < 0 || index >= def.getChildDefCount() ? null : (XMLElementDef) def.getChildDefs().get(index);
    }
  }

  private final MessageConstructor inner;
  private final String formatType;
  private final Deque<Frame> open = new ArrayDeque<Frame>();
  private RootElementDef baseType;
  private GenericPositionalMessageConstructor laxConstructor;
  /** the depth of the structures that the lax constructor builds */
  private int laxDepth;
  private boolean dontSplitSimpleFields;
  private boolean createEmptyElements;
  private boolean validate;

  public TypedPositionalMessageConstructor(MessageConstructor inner, String formatType)
  {
    this.inner = inner;
    this.formatType = formatType;
  }

  public void setLaxConstructor(GenericPositionalMessageConstructor laxConstructor)
  {
    this.laxConstructor = laxConstructor;
  }

  public void setDontSplitSimpleFields(boolean dontSplitSimpleFields)
  {
    this.dontSplitSimpleFields = dontSplitSimpleFields;
  }

  public void enableMessageValidation(RootElementDef type)
  {
    validate = true;
  }

  public void setCreateEmptyElements(boolean createEmptyElements)
  {
    this.createEmptyElements = createEmptyElements;
  }

  /** The message type; the message's root element is the inner constructor's. */
  public void setBaseType(RootElementDef baseType)
  {
    this.baseType = baseType;
    open.clear();
    open.push(new Frame(baseType, baseType.getSimpleName(), true));
  }

  private TechnicalException failure(String text)
  {
    return new TechnicalException(text + " (" + getParserState() + ")", false);
  }

  private Frame positional() throws EpiBaseException
  {
    Frame frame = open.peek();
    if (frame.byName)
      throw failure("a value outside of a segment");
    return frame;
  }

  private static int nextPosition(Frame frame)
  {
    return frame.repeat && frame.position >= 0 ? frame.position : frame.position + 1;
  }

  private QName genericName(Frame parent, int index)
  {
    return new QName(baseType.isElementFormQualified() ? baseType.getTargetNamespace() : "",
        parent.name + "." + (index + 1));
  }

  /**
   * Adds to the path the indexes of the definitions from the group down to the segment, when the
   * segment can start the group: it comes before the first required part.
   */
  private static boolean canStart(XMLElementDef group, String segment, List<Integer> path)
  {
    for (int i = 0; i < group.getChildDefCount(); i++)
    {
      XMLElementDef child = (XMLElementDef) group.getChildDefs().get(i);
      path.add(i);
      if (child.getSimpleName().equals(segment) || (child.getChildDefCount() > 0 && canStart(child, segment, path)))
        return true;
      path.remove(path.size() - 1);
      if (!child.isOptional())
        return false;
    }
    return false;
  }

  /**
   * The path to the segment from the open group, further on from its last child definition (or at
   * it, when that repeats); null when there is none.
   */
  private static List<Integer> find(Frame frame, String segment)
  {
    XMLElementDef last = frame.child(frame.position);
    int start = last != null && last.isMultiple() ? frame.position : frame.position + 1;
    for (int i = start; i < frame.def.getChildDefCount(); i++)
    {
      List<Integer> path = new ArrayList<Integer>();
      path.add(i);
      XMLElementDef child = frame.child(i);
      if (child.getSimpleName().equals(segment) || (child.getChildDefCount() > 0 && canStart(child, segment, path)))
        return path;
    }
    return null;
  }

  public void createStructure(String name) throws EpiBaseException
  {
    if (laxDepth > 0)
    {
      laxDepth++;
      laxConstructor.createStructure(name);
      return;
    }
    if (!open.peek().byName)
      throw failure("segment " + name + " inside a segment");
    int closing = 0;
    List<Integer> path = null;
    for (Iterator<Frame> it = open.iterator(); it.hasNext() && path == null; closing++)
      path = find(it.next(), name);
    if (path == null && laxConstructor != null)
    {
      laxDepth = 1;
      laxConstructor.createStructure(name);
      return;
    }
    if (path == null)
      throw failure("segment " + name + " is not allowed here");
    for (int i = 1; i < closing; i++)
      closeFrame();
    for (int k = 0; k < path.size(); k++)
    {
      Frame parent = open.peek();
      parent.position = path.get(k);
      parent.used.add(parent.position);
      XMLElementDef def = parent.child(parent.position);
      inner.createElement(def.getName(), null);
      open.push(new Frame(def, def.getSimpleName(), k < path.size() - 1));
    }
  }

  public void createStructure() throws EpiBaseException
  {
    if (laxDepth > 0)
    {
      laxDepth++;
      laxConstructor.createStructure();
      return;
    }
    Frame parent = positional();
    int index = nextPosition(parent);
    XMLElementDef def = parent.child(index);
    if ((def == null || def.getChildDefCount() == 0) && laxConstructor == null)
      throw failure(def == null ? parent.name + " has no part " + (index + 1) : def.getSimpleName() + " has no parts");
    parent.position = index;
    parent.used.add(index);
    boolean typed = def != null && def.getChildDefCount() > 0;
    QName name = def != null ? def.getName() : genericName(parent, index);
    inner.createElement(name, null);
    open.push(new Frame(typed ? def : null, name.getLocalPart(), false));
  }

  public void closeStructure() throws EpiBaseException
  {
    if (laxDepth > 0)
    {
      laxDepth--;
      laxConstructor.closeStructure();
      return;
    }
    positional();
    closeFrame();
  }

  private void closeFrame() throws EpiBaseException
  {
    Frame frame = open.peek();
    if (validate && frame.def != null)
    {
      for (int i = 0; i < frame.def.getChildDefCount(); i++)
      {
        if (!frame.child(i).isOptional() && !frame.used.contains(i))
          throw failure(frame.child(i).getSimpleName() + " is required");
      }
    }
    open.pop();
    if (!open.isEmpty())
      inner.closeElement();
  }

  public void addValue(String value) throws EpiBaseException
  {
    if (laxDepth > 0)
    {
      laxConstructor.addValue(value);
      return;
    }
    Frame parent = positional();
    int index = nextPosition(parent);
    parent.position = index;
    XMLElementDef def = parent.child(index);
    if (value == null && !createEmptyElements)
      return;
    if (def == null && parent.def != null && laxConstructor == null)
    {
      if (value == null)
        return;
      throw failure(parent.name + " has no part " + (index + 1));
    }
    parent.used.add(index);
    if (def == null)
    {
      inner.addSimpleElement(genericName(parent, index), value);
      return;
    }
    int opened = 0;
    for (; value != null && def.getChildDefCount() > 0; opened++)
    {
      inner.createElement(def.getName(), null);
      def = (XMLElementDef) def.getChildDefs().get(0);
    }
    inner.addSimpleElement(def.getName(), value);
    for (; opened > 0; opened--)
      inner.closeElement();
  }

  /** True with unsplit simple fields when the definition at the next position is simple. */
  public boolean forceSimpleValue()
  {
    Frame parent = open.peek();
    if (laxDepth > 0 || !dontSplitSimpleFields || parent.byName)
      return false;
    XMLElementDef def = parent.child(nextPosition(parent));
    return def != null && def.getChildDefCount() == 0;
  }

  public void setRepeat(boolean repeat)
  {
    if (laxDepth > 0)
      laxConstructor.setRepeat(repeat);
    else
      open.peek().repeat = repeat;
  }

  /** Closes what is left open, down to the root. */
  public void done() throws EpiBaseException
  {
    if (laxDepth > 0)
    {
      laxConstructor.done();
      laxDepth = 0;
    }
    while (!open.isEmpty())
      closeFrame();
  }

  public MessageConstructor getMessageConstructor()
  {
    return inner;
  }

  public String getParserState()
  {
    StringBuilder path = new StringBuilder(formatType + " message at /");
    for (Iterator<Frame> it = open.descendingIterator(); it.hasNext();)
      path.append(it.next().name).append(it.hasNext() ? "/" : "");
    return path.toString();
  }
}
