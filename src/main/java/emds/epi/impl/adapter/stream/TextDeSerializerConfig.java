/*
 * Holds the text deserializer settings: the character encoding, which is ISO-8859-1 unless set,
 * and whether input is split into one element per line. getDefaultEncoding returns the current
 * encoding, not a fixed value.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

public class TextDeSerializerConfig extends MessageSerializationConfig
{
  private static final long serialVersionUID = 1L;
  private String encoding = "ISO-8859-1";
  private boolean breakOnNewline = false;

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

  public boolean isBreakOnNewline()
  {
    return breakOnNewline;
  }

  public void setBreakOnNewline(boolean breakOnNewline)
  {
    this.breakOnNewline = breakOnNewline;
  }

  public String getDefaultContentType()
  {
    return "text/plain"; 
  }
}
