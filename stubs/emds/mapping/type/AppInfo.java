/*
 * Plain stand-in of the engine: one app-info entry of an annotation, a key and its text.
 */
package emds.mapping.type;

public class AppInfo
{
  private final String key;
  private final String content;

  public AppInfo(String key, String content)
  {
    this.key = key;
    this.content = content;
  }

  public String getKey()
  {
    return key;
  }

  public String getContent()
  {
    return content;
  }
}
