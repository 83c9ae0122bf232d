/*
 * Plain stand-in of the engine: the lookup of localized texts. It has no texts: it gives the key,
 * with {n} replaced by the n-th argument; arguments that no {n} takes follow in brackets.
 */
package emds.util;

import java.util.ArrayList;
import java.util.List;

public final class LocalizedStringRepository
{
  private LocalizedStringRepository()
  {
  }

  public static String get(String key)
  {
    return key;
  }

  public static String get(String key, Object... args)
  {
    String text = key;
    List<Object> rest = new ArrayList<Object>();
    for (int i = 0; i < args.length; i++)
    {
      String mark = "{" + i + "}";
      if (text.contains(mark))
        text = text.replace(mark, String.valueOf(args[i]));
      else
        rest.add(args[i]);
    }
    return rest.isEmpty() ? text : text + " " + rest;
  }
}
