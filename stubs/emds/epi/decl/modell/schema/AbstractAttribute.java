/*
 * Plain stand-in of the engine: an xs:attribute, a declaration or a reference.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public abstract class AbstractAttribute implements AttributeGroupMember
{
  private final QName qName;

  AbstractAttribute(QName qName)
  {
    this.qName = qName;
  }

  /**
   * The declared name, or the referenced one.
   */
  public QName getQName()
  {
    return qName;
  }
}
