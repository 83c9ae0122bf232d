/*
 * Plain stand-in of the engine: the stream view of a message's content (the bytes it was read
 * from).
 */
package emds.epi.decl.server.message;

import java.io.InputStream;

public interface StreamRepresentation extends ContentRepresentation
{
  InputStream getInputStream();
}
