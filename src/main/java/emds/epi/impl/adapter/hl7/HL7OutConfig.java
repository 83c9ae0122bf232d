/*
 * Holds the settings for writing HL7 messages: mode (dynamic, lax or strict), encoding, field
 * separator, segment-name checks, escape sequences to leave unescaped and the primary and
 * alternate message type lookups. Some getters supply a value when the field is unset. The type
 * pattern falls back to one built from the MSH type, event and version, and the ignore list falls
 * back to HL7Util's defaults. The alternate lookup mode reads as -1 whenever no alternate pattern
 * is given. HL7OutEditor fills and reads these values.
 */
package emds.epi.impl.adapter.hl7;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.impl.adapter.stream.segpars.HL7Util;

import java.util.List;

public class HL7OutConfig extends MessageSerializationConfig {

  private static final long serialVersionUID = 1L;
  
  /**
   * New configurations start in dynamic mode; HL7OutEditor.getMode checks this before lax, so lax
   * only shows when this is false.
   */
  private boolean dynamic = true;
  
  private String messageTypePattern;
  
  private char fieldSeparator = '|';
  
  /**
   * Default encoding, returned by both getEncoding and getDefaultEncoding.
   */
  private String encoding = "ISO-8859-1";
 
  private boolean lax = false;
  
  /**
   * Segment name limit, 3 by default; the editor only enables its input while checkNameLen is on.
   */
  private int maxSegmentNameLen = 3;
  
  private boolean checkNameLen = false;
  
  private boolean checkNameChars = false;
  
  private boolean checkSegmentOrder = true;
  
  private boolean writeDelimitersWithoutEscaping = false;
  
  /**
   * Null means HL7Util's default list; an empty list, as the editor stores when no box is ticked,
   * stays empty and is not replaced.
   */
  private List<String> sequencesToIgnore;
  
  /**
   * Index into the editor's primary lookup-mode list, which has three entries (0 to 2).
   */
  private int pimaryMessageLookupMode;
  
  private String alternateMessageTypePattern;
    
  /**
   * Kept one lower than the editor's alternate combo index, so -1 stands for the first entry
   * there.
   */
  private int alternateMessageLookupMode;

  public boolean isDynamic() {
    return dynamic;
  }

  /* 
   * Yields the encoding set in the configuration.
   */
  public String getDefaultEncoding() {
    return this.encoding;
  }
  
  public void setDynamic(final boolean dynamic) {
    this.dynamic = dynamic;
  }

  public String getMessageTypePattern() {
    // Only null falls back to the built-in pattern; an empty string is returned as is, and the
    // editor always stores the field text, never null.
    return (messageTypePattern == null) ? "$(MSH.TYPE)_$(MSH.EVENT)_$(MSH.VERSION)" : messageTypePattern;
  }

  public void setMessageTypePattern(final String messageTypePattern) {
    this.messageTypePattern = messageTypePattern;
  }

  public char getFieldSeparator() {
    return fieldSeparator;
  }

  public void setFieldSeparator(final char fieldSeparator) {
    this.fieldSeparator = fieldSeparator;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(final String encoding) {
    this.encoding = encoding;
  }

  public boolean isLax() {
    return lax;
  }

  public void setLax(final boolean lax) {
    this.lax = lax;
  }

  public int getMaxSegmentNameLen() {
    return maxSegmentNameLen;
  }
  
  public boolean isCheckSegmentOrder() {
    return checkSegmentOrder;
  }
  
  public void setCheckSegmentOrder(boolean checkSegmentOrder) {
    this.checkSegmentOrder = checkSegmentOrder;
  }
  
  public void setMaxSegmentNameLen(final int maxSegmentNameLen) {
    this.maxSegmentNameLen = maxSegmentNameLen;
  }

  public boolean isCheckNameLen() {
    return checkNameLen;
  }

  public void setCheckNameLen(final boolean checkNameLen) {
    this.checkNameLen = checkNameLen;
  }

  public boolean isCheckNameChars() {
    return checkNameChars;
  }

  public void setCheckNameChars(final boolean checkNameChars) {
    this.checkNameChars = checkNameChars;
  }

  public List<String> getSequencesToIgnore() {
    // No copy is made: the stored list itself is returned.
    return (sequencesToIgnore == null) ? HL7Util.getDefaultPatternsToIgnore() : sequencesToIgnore;
  }

  public void setSequencesToIgnore(final List<String> sequencesToIgnore) {
    this.sequencesToIgnore = sequencesToIgnore;
  }

  public int getPimaryMessageLookupMode() {
    return pimaryMessageLookupMode;
  }
  
  public void setPimaryMessageLookupMode(final int pimaryMessageLookupMode) {
    this.pimaryMessageLookupMode = pimaryMessageLookupMode;
  }

  public String getAlternateMessageTypePattern() {
    return alternateMessageTypePattern;
  }

  public void setAlternateMessageTypePattern(final String alternateMessageTypePattern) {
    this.alternateMessageTypePattern = alternateMessageTypePattern;
  }

  public int getAlternateMessageLookupMode() {
    // Example: with a null or empty pattern this yields -1 whatever mode is stored; with a
    // non-empty pattern and stored mode 2 it yields 2. The editor adds 1 to pick its combo entry,
    // so -1 selects the first one.
    return (this.alternateMessageTypePattern == null || this.alternateMessageTypePattern.length() == 0) ? -1 
                                                                                                       : alternateMessageLookupMode;
  }
  
  public void setAlternateMessageLookupMode(final int alternateMessageLookupMode) {
    this.alternateMessageLookupMode = alternateMessageLookupMode;
  }

  public void setWriteDelimitersWithoutEscaping(final boolean set) {
    this.writeDelimitersWithoutEscaping = set;
  }
  
  public boolean isWriteDelimitersWithoutEscaping() {
    return this.writeDelimitersWithoutEscaping;
  }
  
}
