/*
 * Plain stand-in of the engine: an xs:element inside a model group of an XML schema, a declaration
 * or a reference, with its occurrence and its own xs:annotation.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import javax.xml.namespace.QName;

public abstract class AbstractElement implements ElementGroupMember
{
  private final QName qName;
  private final int minOccurs;
  private final String maxOccurs;
  private final XMLSchemaAnnotation annotation;

  AbstractElement(QName qName, int minOccurs, String maxOccurs, XMLSchemaAnnotation annotation)
  {
    this.qName = qName;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
    this.annotation = annotation;
  }

  /**
   * The declared name, or the referenced one.
   */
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

  /**
   * Null when the xs:element has no xs:annotation.
   */
  public XMLSchemaAnnotation getAnnotation()
  {
    return annotation;
  }
}
