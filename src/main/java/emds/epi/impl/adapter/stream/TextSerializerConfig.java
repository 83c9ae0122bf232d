/*
 * Holds the text serializer settings: the output encoding, which is ISO-8859-1 unless set, and
 * newLineOnElement, a comma-separated list of tag names (or "*") after which a line break is
 * written. newLineOnElement is null until set.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

public class TextSerializerConfig extends MessageSerializationConfig
{
  private static final long serialVersionUID = 1L;
  private String encoding = "ISO-8859-1";
  private String newLineOnElement;

  @Override
  public String getDefaultEncoding()
  {
    return encoding;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }
  
  public String getNewLineOnElement()
  {
    return newLineOnElement;
  }
  
  public void setNewLineOnElement(String newLineOnElement)
  {
    this.newLineOnElement = newLineOnElement;
  }

  public String getDefaultContentType()
  {
    return "text/plain"; 
  }
}
