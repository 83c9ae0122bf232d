/*
 * Plain stand-in of the engine: a reference to a global element (xs:element ref="...") inside a
 * model group.
 */
package emds.epi.decl.modell.schema;

import emds.mapping.type.XMLSchemaAnnotation;

import javax.xml.namespace.QName;

public class ElementRef extends AbstractElement
{
  ElementRef(QName qName, int minOccurs, String maxOccurs, XMLSchemaAnnotation annotation)
  {
    super(qName, minOccurs, maxOccurs, annotation);
  }
}
