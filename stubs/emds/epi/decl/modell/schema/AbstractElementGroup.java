/*
 * Plain stand-in of the engine: a model group of an XML schema: an inline group (ElementGroup), a
 * named group (ElementGroupDef) or a reference to one (ElementGroupRef).
 */
package emds.epi.decl.modell.schema;

public abstract class AbstractElementGroup
{
}
