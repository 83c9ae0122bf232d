/*
 * Plain stand-in of the engine: one $(...) placeholder of a text template.
 */
package emds.util;

import emds.epi.decl.exceptions.EpiBaseException;

public interface DynamicExpression
{
  /**
   * The placeholder's text for the context (the message, or null).
   */
  String evaluate(Object context) throws EpiBaseException;

  boolean requiresMessage();
}
