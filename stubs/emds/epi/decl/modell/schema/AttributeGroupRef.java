/*
 * Plain stand-in of the engine: a reference to a named attribute group (xs:attributeGroup
 * ref="...").
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class AttributeGroupRef implements AttributeGroupMember
{
  private final QName qName;

  AttributeGroupRef(QName qName)
  {
    this.qName = qName;
  }

  public QName getQName()
  {
    return qName;
  }
}
