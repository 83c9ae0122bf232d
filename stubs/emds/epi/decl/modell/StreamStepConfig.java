/*
 * Plain stand-in of the engine: the persisted settings of a stream step, base of every stream step
 * config.
 */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.List;

public class StreamStepConfig implements Serializable, Cloneable
{
  private static final long serialVersionUID = 1L;
  private String name;
  private String description;

  public StreamStepConfig()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description = description;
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
