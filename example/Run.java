/*
 * The engine's part of starting an adapter, and no more: it creates the adapter and its config,
 * configures the adapter and feeds it standard input.
 *
 *   Run <adapter class> [<config class>] [name=value ...] [@config-file]
 *
 * The config is created with its no-argument constructor; each name=value is set through its
 * setter (a Reference or NamedReference property takes the element's name in the scenario, a
 * column table NAME:WIDTH[:right[:FILL]],...); @file
 * reads the config through its <ConfigClass>Serialization handler instead. The scenario folder is the system
 * property "scenario" (default: the current folder). System properties msg.NAME give the message
 * properties, control.NAME the control map of a stream step (digits give a Long), direction=out runs a step that is
 * both inbound and outbound as outbound, save=FILE writes an editor's config through its handler.
 *
 * By the adapter's interface: a deserializer reads standard input and prints the message as XML
 * (one whose config returns a message list prints each message it reads; with lazy=true, a
 * content-based one prints the nodes of its StructuredValue instead);
 * a serializer reads an XML message on standard input and writes the bytes (with
 * constructor=true, an extended one is given the message's elements through its message
 * constructor, each row below the root in a transaction of its own, rollback=N rolls back the
 * N-th; constructor=root opens and closes the root element through it too); an inbound or
 * outbound stream step filters standard input to standard output (the message properties and the
 * control map go to standard error); a splitter prints each record, once its config's validate(), as
 * the engine checks it, finds nothing wrong; an editor opens in a window
 * whose OK button stores the changes and prints the config's properties (an editor with a message
 * type box shows it). A class with none of
 * these interfaces but a main method is started with the remaining arguments.
 *
 *   Run emds.epi.impl.adapter.stream.segpars.LeveledTypedConverter <message type>
 *
 * re-emits a typed HL7 message (XML on standard input) in its type's order into a generic
 * positional constructor, as the engine converts a typed message, and prints the generic message.
 */

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElement;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.epi.decl.modell.StreamStepConfig;
import emds.epi.decl.server.communicationengine.ContentBasedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.ExtMessageSerializer;
import emds.epi.decl.server.communicationengine.ExtendedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.OutboundStreamStep;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.StreamSplitter;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageParseConfigHandler;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.message.TransactionalConstructor;
import emds.epi.impl.adapter.stream.MessageTypeSerializerEditor;
import emds.epi.impl.adapter.stream.SerializationEditor;
import emds.epi.impl.adapter.stream.StreamSplitterDisplay;
import emds.epi.impl.adapter.stream.segpars.HL7Parser;
import emds.epi.impl.adapter.stream.segpars.HL7Util;
import emds.epi.impl.adapter.stream.segpars.HL7Writer;
import emds.epi.impl.adapter.stream.segpars.LeveledTypedConverter;
import emds.epi.impl.adapter.stream.serializer.ColumnInfoTableModel;
import emds.epi.impl.adapter.stream.serializer.SimpleNodeInfo;
import emds.epi.impl.messagestore.DOMMessage;
import emds.epi.impl.messagestore.GenericPositionalMessageConstructor;
import emds.epi.impl.modell.ScenarioFolder;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.StreamHelper;
import emds.util.type.SimpleTypes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Run
{
  private final String scenarioId = System.getProperty("scenario", ".");
  private final ScenarioFolder scenario = new ScenarioFolder(scenarioId);
  private final InputStream in = new BufferedInputStream(System.in);
  private final PrintStream out = System.out;
  private Object config;

  /**
   * Standard output as the engine's transport under an outbound step: closing the step's stream
   * flushes it, and it stays open for what the step writes in onPostProcessing.
   */
  private final OutputStream transport = new FilterOutputStream(out)
  {
    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
      out.write(b, off, len);
    }

    @Override
    public void close() throws IOException
    {
      flush();
    }
  };

  public static void main(String[] args) throws Exception
  {
    if (args.length == 0)
    {
      System.err.println("usage: Run <adapter class> [<config class>] [name=value ...] [@config-file]");
      System.exit(2);
    }
    new Run().run(args);
  }

  private void run(String[] args) throws Exception
  {
    Class<?> adapterClass = Class.forName(args[0]);
    if (adapterClass == LeveledTypedConverter.class)
    {
      convert(args[1]);
      return;
    }
    int next = 1;
    if (args.length > 1 && !args[1].contains("=") && !args[1].startsWith("@"))
      config = Class.forName(args[next++]).getConstructor().newInstance();
    if (!isAdapter(adapterClass))
    {
      Method main = adapterClass.getMethod("main", String[].class);
      main.invoke(null, (Object) Arrays.copyOfRange(args, next, args.length));
      return;
    }
    for (; next < args.length; next++)
    {
      if (args[next].startsWith("@"))
        readConfig(args[next].substring(1));
      else
        setProperty(args[next]);
    }
    Object adapter = adapterClass.getConstructor().newInstance();
    boolean outbound = "out".equals(System.getProperty("direction"));
    if (adapter instanceof MessageDeSerializer)
      deserialize((MessageDeSerializer) adapter);
    else if (adapter instanceof MessageSerializer)
      serialize((MessageSerializer) adapter);
    else if (adapter instanceof InboundStreamStep && !(outbound && adapter instanceof OutboundStreamStep))
      inbound((InboundStreamStep) adapter);
    else if (adapter instanceof OutboundStreamStep)
      outbound((OutboundStreamStep) adapter);
    else if (adapter instanceof StreamSplitter)
      split((StreamSplitter) adapter);
    else
      edit(adapter);
  }

  private static boolean isAdapter(Class<?> type)
  {
    for (Class<?> kind : new Class<?>[] { MessageDeSerializer.class, MessageSerializer.class,
        InboundStreamStep.class, OutboundStreamStep.class, StreamSplitter.class,
        SerializationEditor.class, StreamSplitterDisplay.class })
    {
      if (kind.isAssignableFrom(type))
        return true;
    }
    return editorInterface(type, "StreamFilterDisplay") != null;
  }

  /**
   * The editor interface of the stream steps, looked up by name so that Run does not need it.
   */
  private static Class<?> editorInterface(Class<?> type, String name)
  {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
    {
      for (Class<?> i : c.getInterfaces())
      {
        if (i.getSimpleName().equals(name))
          return i;
      }
    }
    return null;
  }

  private static Map<String, String> systemProperties(String prefix)
  {
    Map<String, String> result = new TreeMap<String, String>();
    for (String name : System.getProperties().stringPropertyNames())
    {
      if (name.startsWith(prefix))
        result.put(name.substring(prefix.length()), System.getProperty(name));
    }
    return result;
  }

  private MessageParseConfigHandler handler() throws Exception
  {
    Class<?> handlerClass = Class.forName(config.getClass().getName() + "Serialization");
    return (MessageParseConfigHandler) handlerClass.getConstructor().newInstance();
  }

  private void readConfig(String file) throws Exception
  {
    try (InputStream configIn = new FileInputStream(file))
    {
      handler().readFromExternal((MessageSerializationConfig) config, configIn);
    }
  }

  private void setProperty(String assignment) throws Exception
  {
    String name = assignment.substring(0, assignment.indexOf('='));
    String value = assignment.substring(assignment.indexOf('=') + 1);
    BeanInfo info = Introspector.getBeanInfo(config.getClass());
    for (PropertyDescriptor property : info.getPropertyDescriptors())
    {
      Method setter = property.getWriteMethod();
      if (property.getName().equals(name) && setter != null)
      {
        setter.invoke(config, convert(value, setter.getParameterTypes()[0], setter.getGenericParameterTypes()[0]));
        return;
      }
    }
    throw new IllegalArgumentException(config.getClass().getName() + " has no property " + name);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private Object convert(String value, Class<?> type, Type genericType)
  {
    if (type == String.class)
      return value;
    if (type == int.class || type == Integer.class)
      return Integer.valueOf(value);
    if (type == long.class || type == Long.class)
      return Long.valueOf(value);
    if (type == boolean.class || type == Boolean.class)
      return Boolean.valueOf(value);
    if (type == char.class || type == Character.class)
      return value.charAt(0);
    if (type == double.class || type == Double.class)
      return Double.valueOf(value);
    if (type.isEnum())
      return Enum.valueOf((Class<Enum>) type, value);
    if (type == List.class && ((ParameterizedType) genericType).getActualTypeArguments()[0] == SimpleNodeInfo.class)
      return columns(value);
    if (type == Reference.class || type == NamedReference.class)
    {
      Type element = ((ParameterizedType) genericType).getActualTypeArguments()[0];
      Reference reference = new Reference(scenarioId, (Class<?>) element, value);
      return type == Reference.class ? reference : new NamedReference(value, reference);
    }
    throw new IllegalArgumentException("cannot set a property of type " + type.getName());
  }

  /**
   * A column table as NAME:WIDTH[:right[:FILL]],... , each column added as the editor's table adds
   * it (left aligned and space filled unless given).
   */
  private static List<SimpleNodeInfo> columns(String value)
  {
    List<SimpleNodeInfo> columns = new ArrayList<SimpleNodeInfo>();
    ColumnInfoTableModel table = new ColumnInfoTableModel(columns);
    for (String column : value.split(","))
    {
      String[] parts = column.split(":");
      table.addNewColumn(columns.size(), parts[0], Integer.parseInt(parts[1]), parts.length > 2 && parts[2].equals("right"),
          parts.length > 3 ? parts[3].charAt(0) : ' ');
    }
    return columns;
  }

  private void deserialize(MessageDeSerializer deserializer) throws Exception
  {
    deserializer.configure(scenarioId, (MessageSerializationConfig) config);
    if (deserializer instanceof ContentBasedMessageDeSerializer && Boolean.getBoolean("lazy"))
    {
      StructuredValue value = ((ContentBasedMessageDeSerializer) deserializer).getContent(StructuredValue.class, null, in);
      printNode(value.getRoot(), "");
      value.close();
      out.flush();
      return;
    }
    if (deserializer instanceof ExtendedMessageDeSerializer && ((MessageSerializationConfig) config).returnsMessagelist())
    {
      for (Message message : ((ExtendedMessageDeSerializer) deserializer).readMessagesFromStream(in,
          new ArrayList<InboundStreamStep>(), systemProperties("msg."), false))
        printMessage(message);
      return;
    }
    Message message = deserializer.createMessageFromStream(in, systemProperties("msg."), false);
    printMessage(message);
  }

  private void printNode(StructuredNode node, String indent) throws Exception
  {
    if (!node.hasChildren())
    {
      out.println(indent + node.getName() + " = " + node.getNodeValue(SimpleTypes.STRING, null));
      return;
    }
    out.println(indent + node.getName());
    NodeIterator children = node.getChildren();
    while (children.hasNext())
      printNode(children.next(), indent + "  ");
  }

  private void printMessage(Message message) throws Exception
  {
    DOMRepresentation dom = message.getContent(DOMRepresentation.class);
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    transformer.transform(new DOMSource(dom.getDocument()), new StreamResult(out));
    out.flush();
  }

  /**
   * Reads the XML message on standard input; white space between elements is not content.
   */
  private Message readMessage() throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    Document document = factory.newDocumentBuilder().parse(in);
    dropIgnorableWhitespace(document.getDocumentElement());
    return new DOMMessage(document, new HashMap<String, String>(systemProperties("msg.")));
  }

  private static void dropIgnorableWhitespace(Element element)
  {
    boolean hasElements = false;
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
      hasElements |= n instanceof Element;
    Node n = element.getFirstChild();
    while (n != null)
    {
      Node following = n.getNextSibling();
      if (n instanceof Element)
        dropIgnorableWhitespace((Element) n);
      else if (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
        element.removeChild(n);
      n = following;
    }
  }

  private void serialize(MessageSerializer serializer) throws Exception
  {
    serializer.configure(scenarioId, (MessageSerializationConfig) config);
    boolean withRoot = "root".equals(System.getProperty("constructor"));
    if (serializer instanceof ExtMessageSerializer && (withRoot || Boolean.getBoolean("constructor")))
    {
      MessageConstructor constructor = ((ExtMessageSerializer) serializer).getMessageConstructor(out, new HashMap<String, Object>());
      Element root = readMessage().getContent(DOMRepresentation.class).getDocument().getDocumentElement();
      if (withRoot)
        constructor.createElement(new QName(root.getNamespaceURI() == null ? "" : root.getNamespaceURI(), root.getLocalName()), null);
      int row = 0;
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
      {
        boolean transaction = constructor instanceof TransactionalConstructor && n instanceof Element;
        if (transaction)
          ((TransactionalConstructor) constructor).startTransaction();
        build(constructor, n);
        if (transaction && ++row == Integer.getInteger("rollback", 0))
          ((TransactionalConstructor) constructor).rollbackTransaction(null);
        else if (transaction)
          ((TransactionalConstructor) constructor).commitTransaction();
      }
      if (withRoot)
        constructor.closeElement();
      constructor.close();
    }
    else
      serializer.serializeMessage(readMessage(), out, new HashMap<String, Object>());
    out.flush();
  }

  /**
   * Builds an element through the constructor: an element with child elements is opened and
   * closed around them, another is a simple element with its text.
   */
  private static void build(MessageConstructor constructor, Node node) throws Exception
  {
    if (!(node instanceof Element))
      return;
    QName name = new QName(node.getNamespaceURI() == null ? "" : node.getNamespaceURI(), node.getLocalName());
    boolean hasElements = false;
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
      hasElements |= n instanceof Element;
    if (!hasElements)
    {
      constructor.addSimpleElement(name, node.getTextContent());
      return;
    }
    constructor.createElement(name, null);
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
      build(constructor, n);
    constructor.closeElement();
  }

  private void convert(String messageType) throws Exception
  {
    MessageConstructor inner = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class)
        .getMessageBuilder(HL7Util.DEFAULT_MESSAGE, null, MessageConstructor.class, false);
    GenericPositionalMessageConstructor generic = new GenericPositionalMessageConstructor(
        HL7Util.DEFAULT_MESSAGE.getNamespaceURI(), inner);
    HL7Parser.initGenericConstructor(generic);
    new LeveledTypedConverter(scenarioId, new HL7Writer(), messageType).convertMessage(readMessage(), generic);
    generic.done();
    printMessage(inner.getMessage());
  }

  private StreamStepConfig stepConfig()
  {
    return config == null ? new StreamStepConfig() : (StreamStepConfig) config;
  }

  /**
   * The control map; a value of digits is a number (Long), as a step leaves its row ids there.
   */
  private Map<String, Object> control()
  {
    Map<String, Object> control = new HashMap<String, Object>();
    systemProperties("control.").forEach((name, value) -> control.put(name, value.matches("\\d+") ? (Object) Long.valueOf(value) : value));
    return control;
  }

  private void inbound(InboundStreamStep step) throws Exception
  {
    step.configure(stepConfig(), new ScenarioElement(scenarioId, "Run"));
    Map<String, Object> control = control();
    Message message = new DOMMessage(null, new HashMap<String, String>(systemProperties("msg.")));
    try
    {
      step.onPreProcessing(control);
      InputStream filtered = step.getInputStream(in);
      StreamHelper.copyToStream(filtered, out);
      filtered.close();
      step.onPostProcessing(message);
    }
    catch (Exception e)
    {
      step.onError(e);
      throw e;
    }
    if (!message.getProperties().isEmpty())
      System.err.println("message properties: " + new TreeMap<String, String>(message.getProperties()));
    if (!control.isEmpty())
      System.err.println("control: " + new TreeMap<String, Object>(control));
  }

  private void outbound(OutboundStreamStep step) throws Exception
  {
    step.configure(stepConfig(), new ScenarioElement(scenarioId, "Run"));
    Map<String, Object> control = control();
    Message message = new DOMMessage(null, new HashMap<String, String>(systemProperties("msg.")));
    try
    {
      OutputStream filtered = step.getOutputStream(transport);
      step.onPreProcessing(message, control);
      StreamHelper.copyToStream(in, filtered);
      filtered.close();
      step.onPostProcessing();
      out.flush();
    }
    catch (Exception e)
    {
      step.onError(e);
      throw e;
    }
    if (!control.isEmpty())
      System.err.println("control: " + new TreeMap<String, Object>(control));
  }

  private void split(StreamSplitter splitter) throws Exception
  {
    String invalid = ((StreamSplitterConfig) config).validate();
    if (invalid != null)
    {
      System.err.println(invalid);
      System.exit(1);
    }
    splitter.configure(scenarioId, (StreamSplitterConfig) config);
    splitter.start(in);
    InputStream record;
    int count = 0;
    while ((record = splitter.next()) != null)
    {
      out.println("--- record " + ++count + " ---");
      StreamHelper.copyToStream(record, out);
      out.println();
    }
    out.flush();
  }

  /**
   * Opens the editor in a window; OK stores the changes, prints the config's properties and, with
   * -Dsave=FILE, writes the config through its handler.
   */
  private void edit(Object editor) throws Exception
  {
    Class<?> filterDisplay = editorInterface(editor.getClass(), "StreamFilterDisplay");
    if (editor instanceof MessageTypeSerializerEditor)
      ((MessageTypeSerializerEditor) editor).showMessageType(true);
    if (editor instanceof SerializationEditor)
      ((SerializationEditor) editor).initialize(scenario, (MessageSerializationConfig) config);
    else if (editor instanceof StreamSplitterDisplay)
      ((StreamSplitterDisplay) editor).initialize(scenario, (StreamSplitterConfig) config);
    else
      invoke(filterDisplay, editor, "initialize", scenario, config);
    Component component = (Component) invoke(editor.getClass(), editor, "getComponent");
    CountDownLatch closed = new CountDownLatch(1);
    List<Exception> failure = new ArrayList<Exception>();
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame(editor.getClass().getSimpleName());
      JButton ok = new JButton("OK");
      JButton cancel = new JButton("Cancel");
      ok.addActionListener(e -> {
        try
        {
          if (filterDisplay != null)
            invoke(filterDisplay, editor, "storeChanges", config);
          else
            invoke(editor.getClass(), editor, "storeChanges");
        }
        catch (Exception ex)
        {
          failure.add(ex);
        }
        frame.dispose();
        closed.countDown();
      });
      cancel.addActionListener(e -> {
        frame.dispose();
        System.exit(1);
      });
      JPanel buttons = new JPanel();
      buttons.add(ok);
      buttons.add(cancel);
      frame.getContentPane().add(component, BorderLayout.CENTER);
      frame.getContentPane().add(buttons, BorderLayout.SOUTH);
      frame.getRootPane().setDefaultButton(ok);
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      frame.pack();
      frame.setVisible(true);
    });
    closed.await();
    if (!failure.isEmpty())
      throw failure.get(0);
    printConfig();
    String save = System.getProperty("save");
    if (save != null)
    {
      MessageParseConfigHandler handler = handler();
      try (OutputStream configOut = new FileOutputStream(save))
      {
        handler.writeToExternal((MessageSerializationConfig) config, configOut);
      }
    }
    System.exit(0);
  }

  private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception
  {
    for (Method method : type.getMethods())
    {
      if (method.getName().equals(name) && method.getParameterCount() == args.length)
      {
        try
        {
          return method.invoke(target, args);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
          throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name);
  }

  private void printConfig() throws Exception
  {
    for (Map.Entry<String, Object> property : properties(config).entrySet())
    {
      Object value = property.getValue();
      out.println(property.getKey() + "=" + (value instanceof List ? elements((List<?>) value) : value));
    }
    out.flush();
  }

  /**
   * The readable bean properties of an object by name.
   */
  private static Map<String, Object> properties(Object bean) throws Exception
  {
    Map<String, Object> values = new TreeMap<String, Object>();
    for (PropertyDescriptor property : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors())
    {
      if (property.getReadMethod() != null)
        values.put(property.getName(), property.getReadMethod().invoke(bean));
    }
    return values;
  }

  /**
   * A list property element by element: a column table as NAME:WIDTH[:right[:FILL]],... as Run
   * reads it, an element without a toString of its own by its properties and public fields.
   */
  @SuppressWarnings("unchecked")
  private static String elements(List<?> list) throws Exception
  {
    if (!list.isEmpty() && list.get(0) instanceof SimpleNodeInfo)
    {
      ColumnInfoTableModel table = new ColumnInfoTableModel((List<SimpleNodeInfo>) list);
      List<String> columns = new ArrayList<String>();
      for (int row = 0; row < list.size(); row++)
      {
        boolean right = (Boolean) table.getValueAt(row, 3);
        String fill = (String) table.getValueAt(row, 4);
        boolean spaceFilled = fill.equals(" ");
        columns.add(table.getValueAt(row, 1) + ":" + table.getValueAt(row, 2) + (right ? ":right" : spaceFilled ? "" : ":left")
            + (spaceFilled ? "" : ":" + fill));
      }
      return String.join(",", columns);
    }
    List<Object> elements = new ArrayList<Object>();
    for (Object element : list)
    {
      if (element == null || element.getClass().getMethod("toString").getDeclaringClass() != Object.class)
      {
        elements.add(element);
        continue;
      }
      Map<String, Object> values = properties(element);
      for (java.lang.reflect.Field field : element.getClass().getFields())
        values.put(field.getName(), field.get(element));
      elements.add(values);
    }
    return elements.toString();
  }
}
