/*
 * Plain stand-in of the engine: an element declaration of an XML schema (xs:element name="..."),
 * global or local, with its named type or its inline type.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import javax.xml.namespace.QName;

public class ElementDef extends AbstractElement
{
  private final QName typeName;
  private final ContentDef typeDef;
  final String defaultValue;

  ElementDef(QName qName, int minOccurs, String maxOccurs, XMLSchemaAnnotation annotation, QName typeName,
      ContentDef typeDef, String defaultValue)
  {
    super(qName, minOccurs, maxOccurs, annotation);
    this.typeName = typeName;
    this.typeDef = typeDef;
    this.defaultValue = defaultValue;
  }

  public String getName()
  {
    return getQName().getLocalPart();
  }

  /**
   * The inline xs:complexType or xs:simpleType, null when there is none.
   */
  public ContentDef getTypeDef()
  {
    return typeDef;
  }

  /**
   * The type="..." name, null when there is none.
   */
  public QName getTypeName()
  {
    return typeName;
  }
}
