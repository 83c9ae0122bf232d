/*
 * Plain stand-in of the engine: the definition of an element of a message type: its name,
 * cardinality, simple content (value type, facets, default value), app-info annotations and child
 * element definitions. Its namespace is the root's target namespace for the root, and for the
 * others when the root's element form is qualified.
 */
package emds.mapping.type;

import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class XMLElementDef extends BaseContentDef
{
  private final XMLElementDef parent;
  private String localName;
  private String id;
  private Cardinality cardinality = new Cardinality(1, "1");
  private XMLSchemaAnnotation annotation;
  private SimpleType<?> valueType;
  private final List<Restriction> restrictions = new ArrayList<Restriction>();
  private Object defaultValue;

  /**
   * Adds the new definition to the parent's children at the position (at the end when the parent
   * has fewer children). The flag is the engine's; this stand-in keeps no use for it.
   */
  public XMLElementDef(XMLElementDef parent, int pos, boolean flag)
  {
    this.parent = parent;
    if (parent != null)
      parent.getChildDefs().add(Math.min(pos, parent.getChildDefCount()), this);
  }

  public void init(String localName, String id, int minOccurs, String maxOccurs)
  {
    this.localName = localName;
    this.id = id;
    this.cardinality = new Cardinality(minOccurs, maxOccurs);
  }

  public String getId()
  {
    return id;
  }

  public void setId(String id)
  {
    this.id = id;
  }

  public XMLElementDef getParentElementDef()
  {
    return parent;
  }

  protected RootElementDef getRoot()
  {
    XMLElementDef def = this;
    while (def.parent != null)
      def = def.parent;
    return def instanceof RootElementDef ? (RootElementDef) def : null;
  }

  public QName getName()
  {
    RootElementDef root = getRoot();
    String namespace = null;
    if (root != null && (root == this || root.isElementFormQualified()))
      namespace = root.getTargetNamespace();
    return new QName(namespace == null ? "" : namespace, localName);
  }

  public String getSimpleName()
  {
    return localName;
  }

  @Override
  public String getDisplayName()
  {
    return localName;
  }

  public Cardinality getCardinality()
  {
    return cardinality;
  }

  public boolean isOptional()
  {
    return cardinality.isOptional();
  }

  public boolean isMultiple()
  {
    return cardinality.isMultiple();
  }

  /**
   * True for an element without child elements.
   */
  public boolean isSimple()
  {
    return getChildDefCount() == 0;
  }

  /**
   * The value type, string when none was given.
   */
  public SimpleType<?> getValueType()
  {
    return valueType == null ? SimpleTypes.STRING : valueType;
  }

  public void setValueType(SimpleType<?> valueType)
  {
    this.valueType = valueType;
  }

  public void addRestriction(Restriction restriction)
  {
    restrictions.add(restriction);
  }

  /**
   * The simple content of a simple element, null for an element with children.
   */
  public SimpleTypeDefInterface getContentType()
  {
    return isSimple() ? new SimpleTypeDef(getValueType(), restrictions) : null;
  }

  public Object getDefaultValue()
  {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  /**
   * Null while the element has neither documentation nor app-info.
   */
  public XMLSchemaAnnotation getAnnotation()
  {
    return annotation;
  }

  private XMLSchemaAnnotation annotation()
  {
    if (annotation == null)
      annotation = new XMLSchemaAnnotation();
    return annotation;
  }

  public void setDocumentation(String documentation)
  {
    annotation().setDocumentation(documentation);
  }

  public void setOrchestraAppInfo(String key, String value)
  {
    annotation().setOrchestraInfo(key, value);
  }

  /**
   * The app-info entry of the key, null when there is none.
   */
  public AppInfo getOrchestraAppInfo(String key)
  {
    return annotation == null ? null : annotation.lookupOrchestraInfo(key);
  }

  /**
   * The text of the app-info entry of the key, null when there is none.
   */
  public String lookupOrchestraAppInfo(String key)
  {
    AppInfo info = getOrchestraAppInfo(key);
    return info == null ? null : info.getContent();
  }

  @Override
  public String toString()
  {
    return localName;
  }
}
