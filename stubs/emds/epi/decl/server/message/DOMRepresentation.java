/*
 * Plain stand-in of the engine: the DOM view of a message's content.
 */
package emds.epi.decl.server.message;

import org.w3c.dom.Document;

public interface DOMRepresentation extends ContentRepresentation
{
  Document getDocument();

  @Override
  void close();
}
