/*
 * Plain stand-in of the engine: the simple types of property values (attributes, message
 * properties).
 */
package emds.util.type;

public final class PropertyTypes
{
  public static final SimpleType<String> STRING = SimpleTypes.STRING;

  private PropertyTypes()
  {
  }
}
