/*
 * Plain stand-in of the engine: the xs:annotation of an element, its documentation and its
 * app-info entries by key.
 */
package emds.mapping.type;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class XMLSchemaAnnotation
{
  private String documentation;
  private final Map<String, AppInfo> appInfos = new LinkedHashMap<String, AppInfo>();

  public String getDocumentation()
  {
    return documentation;
  }

  public void setDocumentation(String documentation)
  {
    this.documentation = documentation;
  }

  public void setOrchestraInfo(String key, String content)
  {
    appInfos.put(key, new AppInfo(key, content));
  }

  /**
   * The entry of the key, null when there is none.
   */
  public AppInfo lookupOrchestraInfo(String key)
  {
    return appInfos.get(key);
  }

  /**
   * The entries in the order they were set.
   */
  public Collection<AppInfo> getAppInfos()
  {
    return appInfos.values();
  }
}
