/*
 * Plain stand-in of the engine: the content of a type of an XML schema, an xs:complexType or an
 * xs:simpleType: the base it derives from, its model group, its attributes and, for simple
 * content, the facets of its restriction.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.Restriction;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ContentDef
{
  QName baseName;
  /** "extension" or "restriction" for a derived type, null for another */
  String derivation;
  ElementGroup elementGroup;
  final AttributeGroup attributeGroup = new AttributeGroup();
  boolean simpleContent;
  final List<Restriction> restrictions = new ArrayList<Restriction>();

  ContentDef()
  {
  }

  /**
   * The base of the xs:restriction or xs:extension, null when the type derives from none.
   */
  public QName getBaseName()
  {
    return baseName;
  }

  /**
   * The type's own model group; a group reference as the whole content is the only member of a
   * sequence. Null when the type has no element content.
   */
  public ElementGroup getElementGroup()
  {
    return elementGroup;
  }

  /**
   * The type's own attributes, empty when it has none.
   */
  public AttributeGroup getAttributeGroup()
  {
    return attributeGroup;
  }

  /**
   * True for an xs:simpleType and for an xs:complexType with xs:simpleContent.
   */
  public boolean isSimpleContent()
  {
    return simpleContent;
  }
}
