/*
 * Plain stand-in of the engine: the prefix to namespace map of a message; the empty prefix is the
 * default namespace.
 */
package emds.mapping.type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class BasicNamespaceContext implements NamespaceContext
{
  private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

  public BasicNamespaceContext()
  {
  }

  public BasicNamespaceContext(String defaultNamespace)
  {
    setDefaultNamespace(defaultNamespace);
  }

  public void addNamespace(String prefix, String uri)
  {
    namespaces.put(prefix == null ? XMLConstants.DEFAULT_NS_PREFIX : prefix, uri);
  }

  public void put(String prefix, String uri)
  {
    addNamespace(prefix, uri);
  }

  public void setDefaultNamespace(String uri)
  {
    addNamespace(XMLConstants.DEFAULT_NS_PREFIX, uri);
  }

  public String getDefaultNamespace()
  {
    return namespaces.get(XMLConstants.DEFAULT_NS_PREFIX);
  }

  /**
   * The prefixes in the order they were added, the default one as "".
   */
  public Map<String, String> getNamespaces()
  {
    return namespaces;
  }

  public String getNamespaceURI(String prefix)
  {
    String uri = namespaces.get(prefix);
    return uri == null ? XMLConstants.NULL_NS_URI : uri;
  }

  /**
   * The prefix bound to the namespace, "" for the default namespace, null when it has none.
   */
  public String getRealPrefix(String uri)
  {
    for (Map.Entry<String, String> entry : namespaces.entrySet())
    {
      if (entry.getValue().equals(uri))
        return entry.getKey();
    }
    return null;
  }

  public String getPrefix(String uri)
  {
    return getRealPrefix(uri);
  }

  public Iterator<String> getPrefixes(String uri)
  {
    List<String> prefixes = new ArrayList<String>();
    for (Map.Entry<String, String> entry : namespaces.entrySet())
    {
      if (entry.getValue().equals(uri))
        prefixes.add(entry.getKey());
    }
    return prefixes.iterator();
  }
}
