/*
 * Plain stand-in of the engine: a reference to a named model group (xs:group ref="...").
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class ElementGroupRef extends AbstractElementGroup implements ElementGroupMember
{
  private final QName qName;
  private final int minOccurs;
  private final String maxOccurs;

  ElementGroupRef(QName qName, int minOccurs, String maxOccurs)
  {
    this.qName = qName;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public QName getQName()
  {
    return qName;
  }

  public int getMinOccurs()
  {
    return minOccurs;
  }

  public String getMaxOccurs()
  {
    return maxOccurs;
  }
}
