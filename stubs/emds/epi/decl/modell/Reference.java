/*
 * Plain stand-in of the engine: a typed reference to an element of a scenario, by the scenario's id
 * (its folder) and the element's name.
 */
package emds.epi.decl.modell;

import java.io.Serializable;
import java.util.Objects;

public class Reference<T> implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final String processScenarioID;
  private final Class<T> type;
  private final String name;

  public Reference(String processScenarioID, Class<T> type, String name)
  {
    this.processScenarioID = processScenarioID;
    this.type = type;
    this.name = name;
  }

  public String getProcessScenarioID()
  {
    return processScenarioID;
  }

  public Class<T> getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  /**
   * The element's type and name, e.g. MessageType/orders.
   */
  public String getQualifiedName()
  {
    return type.getSimpleName() + "/" + name;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof Reference))
      return false;
    Reference<?> other = (Reference<?>) obj;
    return Objects.equals(processScenarioID, other.processScenarioID) && type.equals(other.type)
        && name.equals(other.name);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(processScenarioID, type, name);
  }

  @Override
  public String toString()
  {
    return getQualifiedName();
  }
}
