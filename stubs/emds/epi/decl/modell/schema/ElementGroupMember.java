/*
 * Plain stand-in of the engine: a particle of a model group of an XML schema: an element
 * declaration or reference, a nested group or a group reference, with its occurrence.
 */
package emds.epi.decl.modell.schema;

public interface ElementGroupMember
{
  int getMinOccurs();

  /**
   * "1" when the schema gives no maxOccurs, else its text, e.g. "unbounded".
   */
  String getMaxOccurs();
}
