package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.modell.StreamSplitterConfig;
import emds.util.LocalizedStringRepository;
import emds.util.SourcePos;

/**
 * The configuration of the TextSplitter StreamSplitter component.
 *  
 */

public class TextSplitterConfig extends StreamSplitterConfig {

  /**
   * By default there are no start or end marks, and the separator is the two characters backslash
   * and n, in literal escape form.
   */
  private String msgStart = "";
  private String msgEnd = "";
  private String separator = "\\n";

  /**
   * The default is 1024 bytes; the editor raises anything below 256 to 256.
   */
  private int bufferLength = 1024;

  /**
   * Returns the message start mark.
   * 
   * @return the message start mark.
   */
  public String getMsgStart(){
    // A null start mark reads as empty, unlike end mark and separator, which are returned as
    // stored.
    return msgStart == null ? "" : msgStart;
  }

  /**
   * Sets the message start mark.
   * 
   * @param msgStart
   *          the message start mark
   */
  public void setMsgStart(String msgStart) {
    this.msgStart = msgStart;
  }

  /**
   * Returns the message end mark.
   * 
   * @return the message end mark.
   */
  public String getMsgEnd(){
    return msgEnd;
  }

  /**
   * Sets the msg end.
   * 
   * @param msgEnd
   *          the msg end
   */
  public void setMsgEnd(String msgEnd) {
    this.msgEnd = msgEnd;
  }

  /**
   * Returns the message separator
   * 
   * @return the message separator
   */
  public String getMsgSeparator(){
    return separator;
  }

  /**
   * Sets the message separator
   * 
   * @param separator
   *          the msg separator
   */
  public void setMsgSeparator(String separator) {
    this.separator = separator;
  }
  
  /**
   * Returns the buffer length for the splitter component
   * 
   * @return the buffer length for the splitter component
   */
  public int getBufferLength() {
      return bufferLength;
  }


  /**
   * Sets the buffer length for the splitter component
   * 
   */
  public void setBufferLength(int bufferLength) {
      this.bufferLength = bufferLength;
  }
  
  /**
   * Quotes str and parses it as a string literal; SourcePos throws SyntaxException if it is not
   * valid.
   */
  private void validateString(String str) throws SyntaxException {
    
    String text = '"' + str + '"';
    SourcePos pos = new SourcePos(text, 1);
    pos.readString('"', "invalid string literal");
  }

  /**
   * Returns null when valid, otherwise a message. End mark and separator must be non-null, at
   * least one of the three marks must be non-empty, and non-empty marks and separator must parse as
   * literals.
   */
  public String validate() {
    
    if (msgEnd == null || separator == null)
      return LocalizedStringRepository.get("exception.message_splitter_is_not_configured");
    // All three empty, e.g. start "", end "", separator "", fails here because nothing could mark
    // a record boundary.
    if (msgEnd.isEmpty() && separator.isEmpty() && getMsgStart().isEmpty())
      return "At least one of Message start/Message end/Message separator must be set";
    try {
      if (msgEnd.length() > 0) 
        validateString(msgEnd);
      if (separator.length() > 0) 
        validateString(separator);
      if (getMsgStart().length() > 0)
        validateString(getMsgStart());
      return null;
    }
    catch(SyntaxException e) {
      return e.getMessage();
    }
  }
}
