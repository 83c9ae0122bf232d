/*
 * Plain stand-in of the engine: the MessageStore's message builder. It builds the message's DOM
 * tree: the root element is named at creation (or by setMessageType), createElement and
 * closeElement open and close the elements below it; a closeElement more closes the root.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DOMMessageConstructor implements MessageConstructor
{
  private final Document document;
  private final Map<String, String> properties;
  private final Deque<Element> open = new ArrayDeque<Element>();
  private QName rootName;
  private BasicNamespaceContext namespaces = new BasicNamespaceContext();

  public DOMMessageConstructor(QName rootName, Map<String, String> properties)
  {
    this.rootName = rootName;
    this.properties = properties;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      document = factory.newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e)
    {
      throw new IllegalStateException(e);
    }
  }

  public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier,
      QName messageType, Map<String, String> props, QualityOfService qualityOfService, Date dueDate)
  {
    if (messageType != null)
      rootName = messageType;
    if (props != null)
      properties.putAll(props);
  }

  public String getBuilderName()
  {
    return getClass().getName();
  }

  public void setMessageType(QName messageType)
  {
    rootName = messageType;
    Element root = document.getDocumentElement();
    if (root != null)
      document.renameNode(root, ns(messageType), qualified(messageType));
  }

  public void setNamespaceContext(BasicNamespaceContext namespaces)
  {
    this.namespaces = namespaces;
  }

  private static String ns(QName name)
  {
    return name.getNamespaceURI().isEmpty() ? null : name.getNamespaceURI();
  }

  /**
   * The prefixed name: the prefix of the namespace context, else the name's own prefix.
   */
  private String qualified(QName name)
  {
    String prefix = name.getNamespaceURI().isEmpty() ? null : namespaces.getRealPrefix(name.getNamespaceURI());
    if (prefix == null)
      prefix = name.getPrefix();
    return prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart();
  }

  private Element current()
  {
    if (open.isEmpty())
    {
      if (document.getDocumentElement() != null)
        throw new IllegalStateException("the root element is closed");
      Element root = document.createElementNS(ns(rootName), qualified(rootName));
      for (Map.Entry<String, String> entry : namespaces.getNamespaces().entrySet())
      {
        String attr = entry.getKey().isEmpty() ? XMLConstants.XMLNS_ATTRIBUTE
            : XMLConstants.XMLNS_ATTRIBUTE + ":" + entry.getKey();
        root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr, entry.getValue());
      }
      document.appendChild(root);
      open.push(root);
    }
    return open.peek();
  }

  static String text(Object value)
  {
    if (value instanceof BigDecimal)
      return ((BigDecimal) value).toPlainString();
    if (value instanceof XMLGregorianCalendar)
      return ((XMLGregorianCalendar) value).toXMLFormat();
    return String.valueOf(value);
  }

  public void createElement(QName name, String value)
  {
    Element element = document.createElementNS(ns(name), qualified(name));
    current().appendChild(element);
    open.push(element);
    if (value != null)
      element.appendChild(document.createTextNode(value));
  }

  /**
   * Closes the innermost open element; closing the root ends the content.
   */
  public void closeElement()
  {
    current();
    open.pop();
  }

  public void addContent(Object value)
  {
    if (value != null)
      current().appendChild(document.createTextNode(text(value)));
  }

  public void addSimpleElement(QName name, Object value)
  {
    createElement(name, null);
    addContent(value);
    open.pop();
  }

  public void setAttribute(String name, Object value)
  {
    current().setAttribute(name, text(value));
  }

  public void setAttribute(QName name, Object value)
  {
    current().setAttributeNS(ns(name), qualified(name), text(value));
  }

  public Message getMessage()
  {
    if (document.getDocumentElement() == null)
      current();
    return new DOMMessage(document, properties);
  }

  public void close()
  {
  }
}
