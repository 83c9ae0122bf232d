/*
 * Plain stand-in of the engine: a named model group of an XML schema (global xs:group name="...").
 */
package emds.epi.decl.modell.schema;

public class ElementGroupDef extends AbstractElementGroup
{
  private final AbstractElementGroup group;

  ElementGroupDef(AbstractElementGroup group)
  {
    this.group = group;
  }

  /**
   * The xs:sequence, xs:choice or xs:all of the definition, null when it has none.
   */
  public AbstractElementGroup getGroup()
  {
    return group;
  }
}
