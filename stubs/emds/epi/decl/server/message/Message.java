/*
 * Plain stand-in of the engine: a runtime message. Its content is one tree; each content
 * representation is a view of it.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

public interface Message
{
  String getMessageID();

  /**
   * A view of the content: StructuredValue.class or DOMRepresentation.class.
   */
  <T> T getContent(Class<T> representation) throws EpiBaseException;

  /**
   * The message's properties; changes are kept.
   */
  Map<String, String> getProperties();
}
