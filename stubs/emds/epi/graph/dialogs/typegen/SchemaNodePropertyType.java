/*
 * Plain stand-in of the engine: the property keys of a message type's nodes, kept as app-info
 * entries under their names.
 */
package emds.epi.graph.dialogs.typegen;

public enum SchemaNodePropertyType
{
  PROP_FORMAT_PATTERN("formatPattern");

  private final String name;

  private SchemaNodePropertyType(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
