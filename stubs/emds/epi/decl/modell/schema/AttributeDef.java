/*
 * Plain stand-in of the engine: an attribute declaration (xs:attribute name="...") with its named
 * type or its inline xs:simpleType.
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class AttributeDef extends AbstractAttribute
{
  private final QName typeName;
  private final ContentDef simpleTypeDef;

  AttributeDef(QName qName, QName typeName, ContentDef simpleTypeDef)
  {
    super(qName);
    this.typeName = typeName;
    this.simpleTypeDef = simpleTypeDef;
  }

  /**
   * The inline xs:simpleType, null when there is none.
   */
  public ContentDef getSimpleTypeDef()
  {
    return simpleTypeDef;
  }

  /**
   * The type="..." name, null when there is none.
   */
  public QName getTypeName()
  {
    return typeName;
  }
}
