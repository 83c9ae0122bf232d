/*
 * Plain stand-in of the engine: the persisted settings of a (de)serializer, base of every
 * (de)serializer config.
 */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.List;

public class MessageSerializationConfig implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;

  public String getDefaultEncoding()
  {
    return "UTF-8";
  }

  public String getDefaultContentType()
  {
    return "application/octet-stream";
  }

  /**
   * True when the deserializer reads several messages from one stream.
   */
  public boolean returnsMessagelist()
  {
    return false;
  }

  /**
   * True when the adapter cannot run without a message type.
   */
  public boolean needsMessageType()
  {
    return false;
  }

  /**
   * Adds the scenario elements this config refers to; the base refers to none.
   */
  public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
  {
  }

  @Override
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
