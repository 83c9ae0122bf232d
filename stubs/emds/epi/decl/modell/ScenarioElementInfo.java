/*
 * Plain stand-in of the engine: the name, reference and properties of a scenario element.
 */
package emds.epi.decl.modell;

import java.util.Map;

public class ScenarioElementInfo<T>
{
  private final Reference<T> reference;
  private Map<String, String> properties;

  public ScenarioElementInfo(Reference<T> reference, Map<String, String> properties)
  {
    this.reference = reference;
    this.properties = properties;
  }

  public Reference<T> getReference()
  {
    return reference;
  }

  public String getName()
  {
    return reference.getName();
  }

  /**
   * Null until the element has filled them in.
   */
  public Map<String, String> getProperties()
  {
    return properties;
  }

  public void setProperties(Map<String, String> properties)
  {
    this.properties = properties;
  }

  public String getProperty(String key)
  {
    return properties == null ? null : properties.get(key);
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
