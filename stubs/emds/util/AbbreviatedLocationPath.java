/*
 * Plain stand-in of the engine: a placeholder that is a location path (XPath, abbreviated syntax)
 * into the message's content; its text is the string value of what the path selects.
 */
package emds.util;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class AbbreviatedLocationPath implements DynamicExpression
{
  private final String path;

  public AbbreviatedLocationPath(String path)
  {
    this.path = path;
  }

  /**
   * The value in the message; without a message there is none, and the text is empty.
   */
  public String evaluate(Object context) throws EpiBaseException
  {
    if (context == null)
      return "";
    try
    {
      DOMRepresentation content = ((Message) context).getContent(DOMRepresentation.class);
      return XPathFactory.newInstance().newXPath().evaluate(path, content.getDocument());
    }
    catch (XPathExpressionException e)
    {
      throw new ConfigurationException("cannot evaluate the location path " + path, e);
    }
  }

  public boolean requiresMessage()
  {
    return true;
  }
}
