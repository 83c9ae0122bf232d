package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

/**
 * Settings for CSVMessageSerializer. A missing message type reference means lines are flattened
 * rather than mapped to columns.
 */
public class CSVSerializerConfig extends MessageSerializationConfig
                                 implements MessageTypeSerializerConfig {

    private static final long serialVersionUID = 1L;
    
    //~ Instance fields ------------------------------------------------------------------------------------------------
    private String encoding;
    private String lineEnd;
    private String separator;
    private char quotechar;
    private char escapechar;
    private String firstLine;
    private Reference<MessageType> msgTypeRef;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    /**
     * Constructor
     */
    public CSVSerializerConfig() {
        // Defaults: ISO-8859-1, LF line end, comma separator, and double quote as both quote and
        // escape character. Head line and message type start as null.
        encoding = "ISO-8859-1";
        lineEnd = "\n";
        separator=",";
        quotechar='\"';
        escapechar='\"';
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public String getDefaultEncoding()
    {
        return encoding;
    }

    /**
     * The message type is listed as a referenced element only when one is set.
     */
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        if (msgTypeRef != null) {
            referenceList.add(msgTypeRef);
        }
    }

    /**
     * Get the separator character of the CSV file
     * 
     * @return Separator character
     */
    public String getSeparator() {
      // May contain the two characters backslash and t, which the serializer turns into a tab.
      return separator;
    }
  
    /**
     * Set the separator character of the CSV file
     * 
     * @param separator
     *        Separator character
     */
    public void setSeparator(String separator) {
      this.separator = separator;
    }
    
    /**
     * Get the line end of the CSV file
     * 
     * @return Line end
     */
    public String getLineEnd()
    {
        return lineEnd;
    }

    /**
     * Set the line end of the CSV file
     * 
     * @param lineEnd
     *        Line end
     */
    public void setLineEnd(String lineEnd)
    {
        this.lineEnd = lineEnd;
    }

    /**
     * Get the quote character of the CSV file
     * 
     * @return Quote character
     */
    public char getQuotechar() {
      // Char 0 is what the editor stores for an empty field.
      return quotechar;
    }
  
    /**
     * Set the quote character of the CSV file
     * 
     * @param quotechar
     *        Quote character
     */
    public void setQuotechar(char quotechar) {
      this.quotechar = quotechar;
    }


    /**
     * Get the escape character of the CSV file
     * 
     * @return Escape character
     */
    public char getEscapechar() {
        return escapechar;
    }
    
    /**
     * Set the escape character of the CSV file
     * 
     * @param escapechar
     *        Escape character
     */
    public void setEscapechar(char escapechar) {
        this.escapechar = escapechar;
    }
    
    /**
     * Get the encoding to use to save the CSV file
     * 
     * @return Encoding
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * Set the encoding to use to save the CSV file
     * 
     * @param encoding
     *        Encoding
     */
    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    @Override
    public String getDefaultContentType()
    {
        return "text/csv";
    }

    public String getFirstLine() {
        return firstLine;
    }

    /**
     * Set first line of csv file.
     * @param text first line; blank text removes it
     */
    public void setFirstLine(String text) {
        // A null argument throws NullPointerException here. Example: "  ID;Name " is stored as
        // "ID;Name", and "   " is stored as null.
        text = text.trim();
        if (text.length() == 0) {
            text = null;
        }
        this.firstLine = text;
    }

    public Reference<MessageType> getMsgTypeRef() {
        return msgTypeRef;
    }
    
    public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
        this.msgTypeRef = msgTypeRef;
    }

    @Override
    public boolean needsMessageType() {
        // A message type is optional for this serializer.
        return false;
    }

}
