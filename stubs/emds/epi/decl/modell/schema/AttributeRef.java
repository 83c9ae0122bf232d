/*
 * Plain stand-in of the engine: a reference to a global attribute (xs:attribute ref="...").
 */
package emds.epi.decl.modell.schema;

import javax.xml.namespace.QName;

public class AttributeRef extends AbstractAttribute
{
  AttributeRef(QName qName)
  {
    super(qName);
  }
}
