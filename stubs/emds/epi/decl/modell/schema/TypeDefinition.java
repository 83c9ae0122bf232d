/*
 * Plain stand-in of the engine: a named (global) xs:complexType or xs:simpleType of an XML schema.
 */
package emds.epi.decl.modell.schema;

public class TypeDefinition extends ContentDef
{
  TypeDefinition()
  {
  }
}
