/*
 * Plain stand-in of the engine: a text template with $(...) placeholders, which its factory turns
 * into expressions; the text is built by evaluating them for a context (a message, or null).
 */
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;

public class DynamicParameterParser
{
  /** literal texts (String) and placeholders (DynamicExpression), in order */
  private final List<Object> parts = new ArrayList<Object>();

  public DynamicParameterParser(String pattern, DynamicExpressionFactory factory) throws EpiBaseException
  {
    int pos = 0;
    int start;
    while ((start = pattern.indexOf("$(", pos)) >= 0)
    {
      int end = start + 2;
      for (int depth = 1; depth > 0; end++)
      {
        if (end == pattern.length())
          throw new ConfigurationException("no closing ) in " + pattern);
        char c = pattern.charAt(end);
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      }
      String parameter = pattern.substring(start + 2, end - 1);
      if (!factory.canHandle(parameter))
        throw new ConfigurationException("unknown placeholder $(" + parameter + ") in " + pattern);
      parts.add(pattern.substring(pos, start));
      parts.add(factory.createExpression(parameter, null));
      pos = end;
    }
    parts.add(pattern.substring(pos));
  }

  public boolean requiresMessage()
  {
    for (Object part : parts)
    {
      if (part instanceof DynamicExpression && ((DynamicExpression) part).requiresMessage())
        return true;
    }
    return false;
  }

  /**
   * Replaces a text, e.g. an escape such as \n, in the literal parts of the template.
   */
  public void replace(String text, String replacement)
  {
    for (int i = 0; i < parts.size(); i++)
    {
      if (parts.get(i) instanceof String)
        parts.set(i, ((String) parts.get(i)).replace(text, replacement));
    }
  }

  /**
   * The text, each placeholder evaluated for the context; a placeholder without value gives "".
   */
  public String buildText(Object context) throws EpiBaseException
  {
    StringBuilder text = new StringBuilder();
    for (Object part : parts)
    {
      String value = part instanceof String ? (String) part : ((DynamicExpression) part).evaluate(context);
      text.append(value == null ? "" : value);
    }
    return text.toString();
  }
}
