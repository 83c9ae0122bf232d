/*
 * Plain stand-in of the engine: a deserializer that gives a content representation straight from
 * a stream, without building the message first.
 */
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.ContentRepresentation;
import emds.epi.decl.server.message.StreamRepresentation;

import java.io.InputStream;

public interface ContentBasedMessageDeSerializer
{
  /**
   * The content of the stream in the representation, null when the deserializer cannot give it.
   */
  <T extends ContentRepresentation> T getContent(Class<T> representation, StreamRepresentation streamRepresentation,
      InputStream input) throws EpiBaseException;
}
