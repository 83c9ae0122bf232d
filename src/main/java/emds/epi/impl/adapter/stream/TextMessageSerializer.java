/*
 * Writes a message as plain text. It walks the message DOM depth-first from the root's children
 * and prints every character-data node in document order, without markup. configure turns the
 * comma-separated newLineOnElement setting into a set of tag names, or into the skipAlways flag
 * for "*". traverseElement prints a line break after each element matched by either. Output goes
 * through a PrintStream in the configured encoding, and its error state is checked once after
 * flushing.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.util.LocalizedStringRepository;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is an implementation of the MessageSerializer interface for text serialization.
 *  
 */
public class TextMessageSerializer implements MessageSerializer
{
  /**
   * The default file ending
   */
  static final String DEFAULT_FILE_ENDING = "txt";

  /**
   * The configuration instance of this serializer.
   */
  private TextSerializerConfig config;
  
  /**
   * The set of tag names for adding new line after them.
   */
  private Set<String> tagNames = new HashSet<String>();
  
  /**
   * Flag indicates to add new line after all tags.
   */
  private boolean skipAlways = false;

  public void configure(String scenarioId,
      MessageSerializationConfig MessageSerializerConfig)
  {
    this.config = (TextSerializerConfig) MessageSerializerConfig; 
    if (config.getNewLineOnElement() != null)
    {
      // Entries are used exactly as written: "a, b" registers "a" and " b" (with its leading
      // space), and an empty setting registers one empty entry.
      for (String element : config.getNewLineOnElement().split(","))
      {
        if (element.equals("*"))
        {
          skipAlways = true;
        }
        else
        {
          tagNames.add(element);
        }
      }
    }
  }

  public String getContentType()
  {
    return "text/plain";
  }

  public List<AdapterDetailInfo> getState() throws EpiBaseException
  {
    return null;
  }

  public String getCharsetName()
  {
    return config.getEncoding();
  }

  public void resetState() throws EpiBaseException
  {
  }

  public void serializeMessage(Message msgOut, OutputStream out,
      Map<String, Object> requestProperties) throws EpiBaseException

  {
    serializeMessage(msgOut, out, requestProperties, null);
  }

  /**
   * Serializes a message into an output stream as plain text.
   */
  public void serializeMessage(Message msgOut, OutputStream out,
      Map<String, Object> requestProperties, 
      HeaderCallback callback) throws EpiBaseException

  {
    PrintStream print = null;
    DOMRepresentation domRep = null;
    try
    {
      // Autoflush is on. PrintStream does not throw IOException but records it, which is why
      // checkError is tested after the flush.
      print = new PrintStream(out, true, config.getEncoding());
      domRep = msgOut.getContent(DOMRepresentation.class);
      traverseElement(domRep.getDocument().getDocumentElement(), print);
      print.flush();
      if (print.checkError())
      {
        throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_message"), true);
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw new TechnicalException(LocalizedStringRepository.get("exception.encoding_not_supported"),e, false);
    }
    finally
    {
      // Closing in finally releases the DOM representation even when the traversal or the error
      // check throws.
      if (domRep != null)
        domRep.close();
    }
  }
  
  private void traverseElement(Element element, PrintStream print)  
  {
    Node current = element.getFirstChild();
    while (current != null)
    {
      // Text and CDATA nodes match here, and so do Comment nodes, which also implement
      // CharacterData; other node types are skipped.
      if (current instanceof CharacterData)
      {
        print.print(((CharacterData)current).getTextContent());
      }
      else if (current instanceof Element)
      {
        traverseElement((Element)current, print);
        // The break comes after the element's own content. Example: with "p" configured,
        // <r><p>a</p><p>b</p></r> prints "a", a line break, "b", a line break. The root itself
        // never gets a break, because traversal starts at its children.
        if (skipAlways || tagNames.contains(((Element)current).getTagName()))
        {
          print.println();
        }
      }
      current = current.getNextSibling();
    }
    
  }

  public String getDefaultFileEnding()
  {
    return DEFAULT_FILE_ENDING;
  }

  public boolean isBinary()
  {
    return false;
  }

  public void setTargetIsCreatedNew(boolean writeIt)
  {
  }

}
