/*
 * Turns an HL7 input stream into a Message by decoding it with the configured character encoding
 * and handing the reader to an HL7Parser. configure must run first: it casts the config to
 * HL7InConfig, builds the parser with its message type resolver and copies the parser switches.
 * createMessageFromStream then reuses that single parser and encoding for every stream. When
 * parsing fails, the thrown exception carries the parser's context text and, if the header can
 * still be reparsed, the header message as well.
 */
package emds.epi.impl.adapter.hl7;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalContextException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.stream.segpars.HL7Parser;
import emds.epi.impl.adapter.stream.segpars.MessageTypeResolver;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.util.ResourceHelper;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * 
 * This class implements the message-creation for HL7-data.
 *
 */
public class HL7InboundDeSerializer implements MessageDeSerializer {

  /**
   * The parser which does the actual work.
   */
  private HL7Parser parser = null;
  
  private String encoding;
  
  public void resetState() throws EpiBaseException {
    // not used
    
  }
  
  public List<AdapterDetailInfo> getState() throws EpiBaseException {
    return null;
  }
  
  public void configure(final String processScenarioID, final MessageSerializationConfig config) throws EpiBaseException {
    // The cast throws ClassCastException if the caller passes any other kind of serialization
    // config.
    HL7InConfig parserCfg = (HL7InConfig) config;
    this.encoding = parserCfg.getEncoding();
    this.parser = new HL7Parser(processScenarioID); 
    MessageTypeResolver typeResolver = MessageTypeLookupFactory
        .createTypeLookupFromConfiguration(processScenarioID,
                                           parserCfg.getPimaryMessageLookupMode(),
                                           parserCfg.getMessageTypePattern(),
                                           parserCfg.getAlternateMessageLookupMode(),
                                           parserCfg.getAlternateMessageTypePattern());
    
    this.parser.setCreateEmptyElements(parserCfg.isCreateEmptyElements());
    this.parser.setMessageTypeResolver(typeResolver);
    this.parser.setModeDynamic(parserCfg.isDynamic());
    this.parser.setLax(parserCfg.isLax());
    this.parser.setSegmentNameCheck(parserCfg.isCheckNameLen(), parserCfg.getMaxSegmentNameLen(), parserCfg.isCheckNameChars());
    // Simple-field splitting and validation are only set in strict mode, that is when neither
    // dynamic nor lax is chosen; otherwise these two parser switches are left untouched.
    if (!parserCfg.isDynamic() && !parserCfg.isLax()) {
      this.parser.setDontSplitSimpleFields(parserCfg.isDontParseSimpleFields());
      this.parser.setValidateMessage(parserCfg.isValidateMessage());
    }
    
  }
  
  @SuppressWarnings("resource")
  public Message createMessageFromStream(final InputStream extStream, final Map<String, String> props, final boolean optimizeForMassData)
    throws EpiBaseException {
    Message resultMsg = null;
    
    InputStreamReader reader = null;
    try {
      reader = new InputStreamReader(extStream, encoding);
      resultMsg = parser.parseMessage(reader, props);
      
      // A null props map or a map without the HL7.NEED.MSH key skips this; otherwise the header
      // reparsed from props is put into the runtime context under HL7.GENERIC.MSH.
      if ((props != null) && (props.containsKey("HL7.NEED.MSH")))
        RuntimeContext.obtainContext().addContextObject("HL7.GENERIC.MSH", parser.reparseMessageHeader(props)); 
      
    } catch (Exception e) {
      // The catch also covers failures from the header step above, not only from parseMessage.
      String message = "Failed to parse HL7-Message.\n";
      if (parser.hasContext())
        message += parser.getParseContext();
      
      Message genericMSH = null;
      // If even the header cannot be reparsed, a plain TechnicalException without header is
      // thrown; otherwise the header travels with a TechnicalContextException.
      try { 
        genericMSH = parser.reparseMessageHeader(props);
      } catch (EpiBaseException eb) {
        throw new TechnicalException(message, e, false);  
      }
      throw new TechnicalContextException(message, e, false, genericMSH);
    } finally {
      // The reader is handed to ResourceHelper.close on success and failure alike.
      ResourceHelper.close(reader);
    }
    
    return resultMsg;
  }

  public String inferEncoding(final InputStream extStream) {
    // not used by HL7-Data
    return null;
  }
  
}
