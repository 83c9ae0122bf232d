/*
 * Turns a text byte stream into a message whose root element is "text" in the urn:emds:text
 * namespace. The charset comes from the config unless the Content-Type property names a supported
 * one. With break-on-newline set, each line becomes a child element of the same name; otherwise
 * the whole text becomes one such child. Any failure is logged and rethrown as TechnicalException,
 * and the builder is passed to ResourceHelper.close in every case. configure must be called first,
 * because config is read without a null check.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.MimeHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class TextMessageDeSerializer implements MessageDeSerializer
{
  private TextDeSerializerConfig config;

  public void configure(String processScenarioID,
      MessageSerializationConfig configuration)
  {
    this.config = (TextDeSerializerConfig) configuration;
  }

  public Message createMessageFromStream(InputStream extStream,
      Map<String, String> properties, boolean optimizeForMassData) throws EpiBaseException
  {
    MessageStore msgStore;
    msgStore = ServiceRegistry.getServiceInstance("MessageStore",
        MessageStore.class);
    MessageConstructor builder = null;
    
    try
    {     
      String theencoding = config.getEncoding();
      // A charset that MimeHelper extracts from Content-Type replaces the configured encoding only
      // if Charset.isSupported accepts it. An illegal charset name makes isSupported throw, which
      // lands in the catch below.
      if (properties.containsKey("Content-Type"))
      {
        String charset = MimeHelper.getCharset(properties.get("Content-Type"));
        if ((charset != null) && Charset.isSupported(charset))
        {
          theencoding = charset;
        }
      }
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(extStream, theencoding));

      String namespaceUri = "urn:emds:text";
      QName qname = new QName(namespaceUri, "text"); 
      // Der Name des Root-Elements ist erst einmal egal. Das 
      // kann z.B. auch ein von der Regel erzeugter Name sein. 
      // Aber es muss ein gültiger Name nach XML-Vorgaben sein.
      
      
      builder = msgStore.getMessageBuilder(qname, properties,
          MessageConstructor.class, optimizeForMassData);
      
      builder.setNamespaceContext(new BasicNamespaceContext(namespaceUri));
      if (config.isBreakOnNewline())
      {
        String line = null;

        // readLine strips \n, \r or \r\n, so each element holds its line without the terminator;
        // an empty line yields an empty element.
        while ((line = reader.readLine()) != null)
        {
          builder.addSimpleElement(qname, line);
        }
      }
      else
      {
        StringBuilder databuilder = new StringBuilder();
        
        int character = -1;
        
        // read returns one UTF-16 unit, or -1 at end of stream, so characters outside the BMP are
        // appended as their surrogate pairs. Empty input yields a single element with empty text.
        while ((character = reader.read()) != -1)
        {
          databuilder.append((char) character);
        }
        
        builder.addSimpleElement(qname, databuilder.toString());
      }
      
      return builder.getMessage();
    }
    catch (Exception e)
    {
      LogHelper.logError("Failed to read text message from stream", e);
      throw new TechnicalException(
                LocalizedStringRepository.get("exception.failed_to_read_text_message"),
                e, true);
    }
    finally 
    {
      ResourceHelper.close(builder);
    }
  }

  public List<AdapterDetailInfo> getState() throws EpiBaseException
  {
    // Reports no state and returns null, not an empty list.
    return null;
  }

  public void resetState() throws EpiBaseException
  {
  }

  public String inferEncoding(InputStream extStream)
  {
    // Returns null, so no encoding is inferred from the stream.
    return null;
  }
}
