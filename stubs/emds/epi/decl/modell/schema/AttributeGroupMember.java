/*
 * Plain stand-in of the engine: a member of the attributes of a type or of an attribute group: an
 * attribute declaration or reference, or a reference to an attribute group.
 */
package emds.epi.decl.modell.schema;

public interface AttributeGroupMember
{
}
