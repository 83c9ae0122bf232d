/*
 * Plain stand-in of the engine: an event-based (streaming) builder of a message tree. The root
 * element comes from the builder's creation; createElement and closeElement open and close the
 * elements below it.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.BasicNamespaceContext;

import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

public interface MessageConstructor extends AutoCloseable
{
  void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentifier,
      QName messageType, Map<String, String> properties, QualityOfService qualityOfService,
      Date dueDate) throws EpiBaseException;

  String getBuilderName();

  void setMessageType(QName messageType) throws EpiBaseException;

  void setNamespaceContext(BasicNamespaceContext namespaces) throws EpiBaseException;

  void createElement(QName name, String value) throws EpiBaseException;

  void closeElement() throws EpiBaseException;

  void addContent(Object value) throws EpiBaseException;

  void addSimpleElement(QName name, Object value) throws EpiBaseException;

  void setAttribute(String name, Object value) throws EpiBaseException;

  void setAttribute(QName name, Object value) throws EpiBaseException;

  Message getMessage() throws EpiBaseException;

  @Override
  void close() throws EpiBaseException;
}
