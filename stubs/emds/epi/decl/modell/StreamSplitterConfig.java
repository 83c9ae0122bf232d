/*
 * Plain stand-in of the engine: base of the stream splitter configs.
 */
package emds.epi.decl.modell;

import java.io.Serializable;

public class StreamSplitterConfig implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  public StreamSplitterConfig()
  {
  }

  /**
   * Checked by the engine before a splitter starts: null when the config is valid, else the message
   * that says what is wrong.
   */
  public String validate()
  {
    return null;
  }
}
