/*
 * Plain stand-in of the engine: creates the placeholders of a text template.
 */
package emds.util;

public interface DynamicExpressionFactory
{
  boolean canHandle(String parameter);

  /**
   * The placeholder for the text between "$(" and ")"; the context is null in this stand-in.
   */
  DynamicExpression createExpression(String parameter, Object context);
}
