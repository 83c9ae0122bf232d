/*
 * Plain stand-in of the engine: a runtime message. Its content is one tree; each content
 * representation is a view of it.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

import java.security.Security;
import java.util.Map;
import java.util.TreeSet;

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

  /**
   * The message digest algorithms, by name: those of the platform (java.security).
   */
  final class DigestAlgorithm
  {
    private DigestAlgorithm()
    {
    }

    public static String[] getAlgorithms()
    {
      return new TreeSet<String>(Security.getAlgorithms("MessageDigest")).toArray(new String[0]);
    }
  }
}
