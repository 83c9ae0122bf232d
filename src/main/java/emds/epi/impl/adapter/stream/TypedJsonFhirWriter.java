/*
 * Converts an XML DOM element that follows a parsed schema into FHIR JSON, streamed through a Gson
 * JsonWriter. The schema decides property names, their order, whether a member is an array, and
 * the JSON type of each value. writeFhirResource checks that the root's type derives from
 * Resource. writeObjectContent then emits id and url and walks the base types before the type's
 * own element group, consuming child elements in schema order with a cursor that each step
 * returns. Repeated members become arrays, primitives with an id or child elements get a
 * '_'-prefixed companion, xhtml becomes a string, and writeValue maps each value attribute to a
 * JSON number, boolean or string.
 */
package emds.epi.impl.adapter.stream;

import com.google.gson.stream.JsonWriter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.schema.AbstractAttribute;
import emds.epi.decl.modell.schema.AbstractElement;
import emds.epi.decl.modell.schema.AbstractElementGroup;
import emds.epi.decl.modell.schema.AttributeDef;
import emds.epi.decl.modell.schema.AttributeGroup;
import emds.epi.decl.modell.schema.AttributeGroupMember;
import emds.epi.decl.modell.schema.AttributeGroupRef;
import emds.epi.decl.modell.schema.AttributeRef;
import emds.epi.decl.modell.schema.ContentDef;
import emds.epi.decl.modell.schema.ElementDef;
import emds.epi.decl.modell.schema.ElementGroup;
import emds.epi.decl.modell.schema.ElementGroupDef;
import emds.epi.decl.modell.schema.ElementGroupMember;
import emds.epi.decl.modell.schema.ElementGroupRef;
import emds.epi.decl.modell.schema.ElementRef;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.TypeDefinition;
import emds.epi.impl.util.DomSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Every lookup goes to the schema by local name only, so the namespaces of type, element, group
 * and attribute references are never compared.
 */
public class TypedJsonFhirWriter {

    /**
     * Members declared in this namespace are written as one serialized markup string rather than
     * as an object.
     */
    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";

    /**
     * Shared by all write methods, which write at the writer's current position, so each property
     * name must be written just before its value.
     */
    private final JsonWriter jsonWriter;

    private final ParsedSchema schema;

    public TypedJsonFhirWriter(JsonWriter jsonWriter, ParsedSchema schema) {
        this.jsonWriter = jsonWriter;
        this.schema = schema;
    }

    /**
     * Returns childNode itself if it is an element, else the first element among its following
     * siblings, skipping text, comments and other nodes. It returns null when none remains,
     * including when childNode is null.
     */
    private static Element nextElementNode(Node childNode) {
        for ( ; childNode != null; childNode = childNode.getNextSibling()) {
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                break;
            }
        }
        return (Element) childNode;
    }

    private static Element nextSiblingElementNode(Element childElement) {
        return nextElementNode(childElement.getNextSibling());
    }

    /**
     * True when at least one child is an element; text content alone does not count.
     */
    private boolean hasChildElements(Element element) {
        return nextElementNode(element.getFirstChild()) != null;
    }

    /**
     * A primitive's id and child elements go into its '_'-prefixed sibling.
     */
    private boolean hasAdditional(Element element) {
        // An id attribute that is present but empty still counts, since hasAttribute tests
        // presence only.
        return hasChildElements(element) || element.hasAttribute("id");
    }

    /**
     * Follows the base-type chain by local name and stops at a type without a base. The type
     * itself is never compared with typeName, only its ancestors. For example, a type based on
     * DomainResource, whose base is Resource, matches "Resource" on the second step.
     */
    private boolean inheritsFrom(ContentDef contentDef, String typeName) {
        QName baseName = contentDef.getBaseName();
        if (baseName != null) {
            String baseTypeName = baseName.getLocalPart();
            if (typeName.equals(baseTypeName)) {
                return true;
            }
            TypeDefinition baseType = schema.lookupComplexTypeDef(baseTypeName);
            return inheritsFrom(baseType, typeName);
        }
        return false;
    }

    /**
     * An ElementRef is replaced by the global element definition with the same local name; any
     * other member is cast to ElementDef as it stands.
     */
    private ElementDef resolveElementDef(AbstractElement abstractElement) throws ConfigurationException { 
        if (abstractElement instanceof ElementRef) {
            ElementRef elementRef = (ElementRef) abstractElement;
            String elementName = elementRef.getQName().getLocalPart();
            return schema.lookupElementDef(elementName);
        }
        return (ElementDef) abstractElement;
    }

    /**
     * The element's inline type is preferred; without one, its named type is looked up by local
     * name.
     */
    private ContentDef getContentDef(AbstractElement abstractElement) throws ConfigurationException {
        ElementDef elementDef = resolveElementDef(abstractElement);
        ContentDef contentDef = elementDef.getTypeDef();
        if (contentDef == null) {
            QName typeName = elementDef.getTypeName();
            contentDef = schema.lookupTypeDef(typeName.getLocalPart());
        }
        return contentDef;
    }

    /**
     * Unwraps until a plain ElementGroup remains: a definition yields its inner group, and
     * anything else is treated as a reference, looked up by name and unwrapped in turn. Null stays
     * null, which callers use to skip types without element content.
     */
    private ElementGroup resolveElementGroup(AbstractElementGroup elementGroup) throws ConfigurationException {
        if (elementGroup == null) {
            return null;
        }
        if (elementGroup instanceof ElementGroup) {
            return (ElementGroup) elementGroup;
        }
        else if (elementGroup instanceof ElementGroupDef) {
            return resolveElementGroup(((ElementGroupDef) elementGroup).getGroup());
        }
        ElementGroupRef ref = (ElementGroupRef) elementGroup;
        QName refName = ref.getQName();
        ElementGroupDef groupDef = schema.lookupElementGroup(refName.getLocalPart());
        return resolveElementGroup(groupDef.getGroup());
    }

    /**
     * Searches the type's own attribute group first, then each base type in turn, so an attribute
     * declared on an ancestor is still found; returns null when no type in the chain declares it.
     */
    private AttributeDef resolveAttribute(ContentDef contentDef, String attrName) throws ConfigurationException {
        AttributeDef attributeDef = resolveAttribute(contentDef.getAttributeGroup(), attrName);
        if (attributeDef == null) {
            QName baseTypeName = contentDef.getBaseName();
            if (baseTypeName != null) {
                TypeDefinition baseTypeDef = schema.lookupComplexTypeDef(baseTypeName.getLocalPart());
                attributeDef = resolveAttribute(baseTypeDef, attrName);
            }
        }
        return attributeDef;
    }

    /**
     * Members are checked in declaration order and referenced attribute groups are searched
     * depth-first, so the first match wins. A matching AttributeRef resolves to the global
     * attribute of that name.
     */
    private AttributeDef resolveAttribute(AttributeGroup attrGroup, String attrName) throws ConfigurationException {
        for (AttributeGroupMember attrGroupMember : attrGroup.getMembers()) {
            if (attrGroupMember instanceof AbstractAttribute) {
                if (attrName.equals(((AbstractAttribute) attrGroupMember).getQName().getLocalPart())) {
                    if (attrGroupMember instanceof AttributeRef) {
                        return schema.lookupAttributeDef(attrName);
                    }
                    else {
                        return (AttributeDef) attrGroupMember;
                    }
                }
            }
            else {
                AttributeGroupRef groupRef = (AttributeGroupRef) attrGroupMember;
                QName groupName = groupRef.getQName();
                AttributeDef attributeDef = resolveAttribute(schema.lookupAttributeGroup(groupName.getLocalPart()), attrName);
                if (attributeDef != null) {
                    return attributeDef;
                }
            }
        }
        return null;
    }

    /**
     * Entry point: writes the root element as one complete JSON object. A root whose type does not
     * derive from Resource, such as a plain datatype element, raises ConfigurationException and
     * writes nothing.
     */
    public void writeFhirResource(Element element) throws IOException, EpiBaseException {
        String elementName = element.getLocalName();
        ElementDef elementDef = schema.lookupElementDef(elementName);
        ContentDef contentDef = getContentDef(elementDef);
        if (! inheritsFrom(contentDef, "Resource")) {
            throw new ConfigurationException("root element " + elementName + " is no FHIR resource");
        }
        jsonWriter.beginObject();
        writeFhirResourceContent(elementName, contentDef, element);
        jsonWriter.endObject();
    }

    private void writeFhirResourceContent(String resourceName, ContentDef contentDef, Element element) throws IOException, EpiBaseException {
        // resourceType is written before every other property of the resource object.
        jsonWriter.name("resourceType");
        jsonWriter.value(resourceName);
        writeObjectContent(contentDef, element);
    }

    /**
     * A wrapper is recognised only by its named type "ResourceContainer"; an element with an
     * inline type never counts.
     */
    public boolean isFhirResource(ElementDef elementDef) {
        QName typeQName = elementDef.getTypeName();
        if (typeQName == null) {
            return false;
        }
        String typeName = typeQName.getLocalPart();
        return typeName.equals("ResourceContainer");
    }

    /**
     * For a resource container the wrapper adds no level of its own: the object holds the
     * contained resource, whose type is looked up by the first child element's name. For example,
     * a container wrapping a Patient element yields {"resourceType":"Patient", ...} directly.
     */
    private void writeObject(AbstractElement abstractElement, Element element) throws IOException, EpiBaseException {
        ElementDef elementDef = resolveElementDef(abstractElement);
        jsonWriter.beginObject();
        if (isFhirResource(elementDef)) {
            Element resource = nextElementNode(element.getFirstChild());
            String resourceName = resource.getLocalName();
            ContentDef contentDef = schema.lookupTypeDef(resourceName);
            writeFhirResourceContent(resourceName, contentDef, resource);
        }
        else {
            ContentDef contentDef = getContentDef(elementDef);
            writeObjectContent(contentDef, element);
        }
        jsonWriter.endObject();
    }

    /**
     * Output order is the "id" attribute where the type declares one (a resource has an id
     * element instead), the "url" attribute for extensions, then inherited properties, then the
     * type's own members. The returned element is the first child no schema member consumed.
     */
    private Element writeObjectContent(ContentDef contentDef, Element element) throws IOException, EpiBaseException {
        // DOM getAttribute yields an empty string for a missing attribute, so absent and empty ids
        // are treated alike and neither is written.
        String id = element.getAttribute("id");
        // The schema check keeps an id attribute out of the JSON when the type does not declare
        // one.
        if (! id.isEmpty() && resolveAttribute(contentDef, "id") != null) {
            jsonWriter.name("id");
            jsonWriter.value(id);
        }
        // The identity test covers Extension itself, since inheritsFrom only matches ancestors.
        if (contentDef == schema.lookupComplexTypeDef("Extension") || inheritsFrom(contentDef, "Extension")) {
            String url = element.getAttribute("url");
            if (! url.isEmpty()) {
                jsonWriter.name("url");
                jsonWriter.value(url);
            }
        }
        // The cursor starts at the first child element; each write step consumes the elements it
        // matches and hands back the next unconsumed one.
        Element childNode = nextElementNode(element.getFirstChild());
        childNode = writeBaseProperties(contentDef, childNode);
        ElementGroup elementGroup = resolveElementGroup(contentDef.getElementGroup());
        if (elementGroup != null) {
            childNode = writePartOfObjectContent(elementGroup, childNode);
        }
        return childNode;
    }

    /**
     * Recursion reaches the farthest ancestor first, so its members are written before nearer
     * ones. For Patient, based on DomainResource, which is based on Resource, the Resource members
     * come first, then DomainResource's, then Patient's own in writeObjectContent.
     */
    private Element writeBaseProperties(ContentDef contentDef, Element childNode) throws IOException, EpiBaseException {
        QName baseTypeName = contentDef.getBaseName();
        if (baseTypeName != null) {
            TypeDefinition baseTypeDef = schema.lookupComplexTypeDef(baseTypeName.getLocalPart());
            childNode = writeBaseProperties(baseTypeDef, childNode);
            ElementGroup baseGroup = resolveElementGroup(baseTypeDef.getElementGroup());
            if (baseGroup != null) {
                childNode = writePartOfObjectContent(baseGroup, childNode);
            }
        }
        return childNode;
    }

    /**
     * Each schema member is matched against the cursor by local name only; a member with no
     * matching child is skipped unless required. Children that match no member stay unconsumed and
     * are returned to the caller.
     */
    private Element writePartOfObjectContent(ElementGroup elementGroup, Element childNode) throws IOException, EpiBaseException { 
        String orderType = elementGroup.getOrderType();
        List<ElementGroupMember> groupMembers = elementGroup.getMembers();
        for (ElementGroupMember groupMember : groupMembers) {
            if (groupMember instanceof AbstractElement) {
                AbstractElement elementDef = (AbstractElement) groupMember;
                QName elementQName = elementDef.getQName();
                String elementName = elementQName.getLocalPart();
                String elementNamespace = elementQName.getNamespaceURI();
                String maxOccurs = elementDef.getMaxOccurs();
                // Absence is an error only inside a sequence; in other group kinds, such as a
                // choice, a missing member is normal.
                boolean isRequired = elementDef.getMinOccurs() > 0 && "sequence".equals(orderType);
                // maxOccurs is compared as text, so anything but "1" or "0", such as "unbounded",
                // "2" or null, makes the member an array.
                boolean isMultiple = ! "1".equals(maxOccurs) && ! "0".equals(maxOccurs);
                if (childNode != null && childNode.getLocalName().equals(elementName)) {
                    // A primitive without a value, e.g. with a data-absent extension, has its
                    // object under the '_'-prefixed name alone.
                    boolean noValue = ! isMultiple && ! XHTML_NAMESPACE.equals(elementNamespace)
                            && childNode.getAttribute("value").isEmpty() && resolveAttribute(getContentDef(elementDef), "value") != null;
                    // For example, a single birthDate element without a value but holding an
                    // extension is written as "_birthDate": {...}, and the empty-value branch
                    // below supplies the object.
                    jsonWriter.name(noValue ? '_' + elementName : elementName);
                    if (isMultiple) {
                        // Every element of the run is kept so that the '_' array can be written
                        // afterwards with one entry per value.
                        List<Element> children = new ArrayList<>();
                        boolean need_additionalArray = false;
                        jsonWriter.beginArray();
                        // Consumes consecutive siblings with this name; the run ends at the first
                        // differently named element or at the end.
                        while (childNode != null && childNode.getLocalName().equals(elementName)) {
                            String value = childNode.getAttribute("value");
                            // An element with a value attribute is a primitive: its value goes
                            // into the main array. A primitive without one is null there, its
                            // object in the '_' array. An element of another type is written there
                            // as a nested object.
                            if (! value.isEmpty()) {
                                ContentDef contentDef = getContentDef(elementDef);
                                AttributeDef attrDef = resolveAttribute(contentDef, "value");
                                if (attrDef != null) {
                                    writeValue(attrDef, value);
                                }
                                // The '_' array is written only if at least one primitive in the
                                // run carries child elements or an id.
                                if (hasAdditional(childNode)) {
                                    need_additionalArray = true;
                                }
                            }
                            else if (resolveAttribute(getContentDef(elementDef), "value") != null) {
                                jsonWriter.nullValue();
                                if (hasAdditional(childNode)) {
                                    need_additionalArray = true;
                                }
                            }
                            else {
                                // A non-primitive member becomes a nested object in the main
                                // array.
                                writeObject(elementDef, childNode);
                            }
                            children.add(childNode);
                            childNode = nextSiblingElementNode(childNode);
                        }
                        jsonWriter.endArray();
                        // child elements of primitive values go into a parallel '_'-prefixed array
                        if (need_additionalArray) {
                            String extName = '_' + elementName;
                            jsonWriter.name(extName);
                            jsonWriter.beginArray();
                            // A child without child elements or id gets a null entry, so the
                            // entries stay aligned by index with the values.
                            for (Element child : children) {
                                // For values "a" and "b" where only "b" has an id, this writes
                                // "_name":[null,{...}].
                                if (hasAdditional(child)) {
                                    writeObject(elementDef, child);
                                }
                                else {
                                    jsonWriter.nullValue();
                                }
                            }
                            jsonWriter.endArray();
                        }
                    }
                    else {
                        if (XHTML_NAMESPACE.equals(elementNamespace)) {
                            // The xhtml element is serialized into a string buffer and written as
                            // one JSON string under the name already written above.
                            DomSerializer serializer = new DomSerializer();
                            serializer.setUseDefaultNamespace(true);
                            Writer stringWriter = new StringWriter(1014);
                            serializer.writeFragment(stringWriter, childNode, XHTML_NAMESPACE, 0);
                            jsonWriter.value(stringWriter.toString());
                        }
                        else {
                            // Single primitive: the typed value goes under the plain name, with an
                            // optional '_' object after it.
                            String value = childNode.getAttribute("value");
                            if (! value.isEmpty()) {
                                ContentDef contentDef = getContentDef(elementDef);
                                AttributeDef attrDef = resolveAttribute(contentDef, "value");
                                if (attrDef != null) {
                                    writeValue(attrDef, value);
                                }
                                // The primitive's id and child elements go into a sibling "_name"
                                // object written right after the value. This relies on the value
                                // having already been written under "name".
                                if (hasAdditional(childNode)) {
                                    String extName = '_' + elementName;
                                    jsonWriter.name(extName);
                                    writeObject(elementDef, childNode);
                                }
                            }
                            else {
                                // Reached for a non-primitive member, written as an object under
                                // its name, or for a valueless primitive, written under the '_'
                                // name chosen above.
                                writeObject(elementDef, childNode);
                            }
                        }
                        // Only one element is consumed for a single-valued member; a second
                        // element with the same name is left for later members or returned
                        // unconsumed.
                        childNode = nextSiblingElementNode(childNode);
                    }
                }
                else {
                    // A missing optional member writes nothing and leaves the cursor where it is.
                    if (isRequired) {
                        throw new ConfigurationException("missing required element '" + elementName + '\'');
                    }
                }
            }
            else {
                // Nested groups share the cursor, so their members are matched in the same
                // left-to-right pass.
                ElementGroup memberGroup = resolveElementGroup((AbstractElementGroup) groupMember);
                if (memberGroup != null) {
                    childNode = writePartOfObjectContent(memberGroup, childNode);
                }
            }
        }
        return childNode;
    }

    /**
     * Chooses the JSON type from the attribute's XML Schema base type; a value with no resolved
     * type, or of type string, is written unchanged as a string.
     */
    private void writeValue(AttributeDef attrDef, String value) throws IOException, ConfigurationException { 
        String simpleType = resolveSimpleType(attrDef);
        if (simpleType == null || simpleType.equals("string")) {
            jsonWriter.value(value);
            return;
        }
        try {
            // int and long both go through Long.parseLong, so "42" becomes the number 42 and "4x"
            // raises ConfigurationException.
            if ("int".equals(simpleType) || "long".equals(simpleType)) {
                long lvalue = Long.parseLong(value);
                jsonWriter.value(lvalue);
            }
            else if ("boolean".equals(simpleType)) {
                // "true", ignoring case, and "1" are true; anything else becomes false, and no
                // exception is raised.
                boolean bvalue = Boolean.parseBoolean(value) || "1".equals(value);
                jsonWriter.value(bvalue);
            }
            else if (simpleType.endsWith("Integer")) {
                Integer integerValue = Integer.parseInt(value);
                jsonWriter.value(integerValue);
            }
            else if (simpleType.equals("decimal")) {
                // BigDecimal keeps the digits as written, so "1.50" appears as 1.50 in the JSON,
                // not 1.5.
                BigDecimal decimal = new BigDecimal(value);
                jsonWriter.value(decimal);
            }
            else if (simpleType.equals("double")) {
                double doubleValue = Double.parseDouble(value);
                jsonWriter.value(doubleValue);
            }
            else {
                // Other built-in types, such as date, dateTime or anyURI, stay strings.
                jsonWriter.value(value);
            }
        }
        catch (NumberFormatException e) {
            throw new ConfigurationException("invalid numeric value " + value);
        }
    }

    /**
     * An attribute's inline simple type is followed to its base. A named built-in XML Schema type
     * is returned directly, and any other named type is looked up as a simple type and followed.
     */
    private String resolveSimpleType(AttributeDef attrDef) { 
        ContentDef simpleContent = attrDef.getSimpleTypeDef();
        if (simpleContent == null) {
            QName typeQName = attrDef.getTypeName();
            String typeNamespace = typeQName.getNamespaceURI();
            String typeName = typeQName.getLocalPart();
            if (typeNamespace.equals("http://www.w3.org/2001/XMLSchema")) {
                return typeName;
            }
            simpleContent = schema.lookupSimpleType(typeName);
        }
        return resolveSimpleType(simpleContent);
    }

    /**
     * Follows restriction bases until one lies in the XML Schema namespace and returns that local
     * name. For example, a type restricting another schema type that itself restricts xs:decimal
     * yields "decimal".
     */
    private String resolveSimpleType(ContentDef simpleContent) { 
        QName baseName = simpleContent.getBaseName();
        String typeNamespace = baseName.getNamespaceURI();
        String baseTypeName = baseName.getLocalPart();
        if (typeNamespace.equals("http://www.w3.org/2001/XMLSchema")) {
            return baseTypeName;
        }
        TypeDefinition baseContent = schema.lookupSimpleType(baseTypeName);
        return resolveSimpleType(baseContent);
    }

}
