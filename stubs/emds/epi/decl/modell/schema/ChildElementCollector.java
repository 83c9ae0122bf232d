/*
 * Plain stand-in of the engine: the strategy, handed to a SchemaNavigator as its class, by which
 * the engine collects the child elements of a type. The JSON callers walk the model groups
 * themselves and call no member of it.
 */
package emds.epi.decl.modell.schema;

public class ChildElementCollector
{
}
