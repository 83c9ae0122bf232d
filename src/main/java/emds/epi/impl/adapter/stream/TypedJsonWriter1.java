/*
 * Converts a DOM element tree, parsed without type information, into JSON on a Gson JsonWriter,
 * using XML Schema definitions found through a SchemaNavigator to decide each element's shape.
 * writeJson finds the root element's definition and its content model. writeObject, writeArray and
 * writeValue then recurse over the XML children, each keeping a cursor into the sibling elements.
 * Element and group references are resolved through the schema of their own namespace, and that
 * schema is passed down as context for nested lookups. Elements that are out of schema order,
 * missing when required, or left over cause a ConfigurationException.
 */
package emds.epi.impl.adapter.stream;

import com.google.gson.stream.JsonWriter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.schema.AbstractElement;
import emds.epi.decl.modell.schema.AbstractElementGroup;
import emds.epi.decl.modell.schema.ContentDef;
import emds.epi.decl.modell.schema.ElementDef;
import emds.epi.decl.modell.schema.ElementGroup;
import emds.epi.decl.modell.schema.ElementGroupDef;
import emds.epi.decl.modell.schema.ElementGroupMember;
import emds.epi.decl.modell.schema.ElementGroupRef;
import emds.epi.decl.modell.schema.ElementRef;
import emds.epi.decl.modell.schema.ParsedSchema;
import emds.epi.decl.modell.schema.SchemaNavigator;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.AppInfo;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * transform untyped XML to JSON using schema type information
 * 
 *
 */
public class TypedJsonWriter1 {

	/**
	 * Receives the JSON events in document order; every beginObject/beginArray here is matched by
	 * an end call in the same method, so nesting stays balanced even across recursion.
	 */
	private final JsonWriter jsonWriter;
	/**
	 * Maps a namespace URI to its ParsedSchema; callers pass the schema they are currently in as
	 * the second argument so lookups have a context.
	 */
	private final SchemaNavigator navigator;

	public TypedJsonWriter1(final JsonWriter jsonWriter,final SchemaNavigator navigator) {
		this.jsonWriter = jsonWriter;
		this.navigator = navigator;
	}
	
	/**
	 * Skips text, comment and other non-element nodes starting at childNode itself, returning the
	 * first element or null when none is left; this is how every cursor in the class advances.
	 */
	private static Element nextElementNode(Node childNode) {
		while (childNode != null) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE)
				break;
			childNode = childNode.getNextSibling();
		}
		return (Element) childNode;
	}

	private static Element nextSiblingElementNode(final Element childElement) {
		Node node = childElement.getNextSibling();
		return nextElementNode(node);
	}

	
	private boolean hasChildElements(final Element element) {
		Element child = nextElementNode(element.getFirstChild());
		return (child != null);		
	}

	/**
	 * An ElementRef is looked up by local name in the schema of its QName's namespace; any other
	 * AbstractElement is taken to be the ElementDef itself.
	 */
	private ElementDef resolveElementDef(AbstractElement abstractElement, ParsedSchema currentSchema) throws EpiBaseException {
		if (abstractElement instanceof ElementRef) { // resolve reference if needed
			final ElementRef elementRef = (ElementRef) abstractElement;
			final QName elementQName = elementRef.getQName();
			final String elementName = elementQName.getLocalPart();
			final String namespaceURI = elementQName.getNamespaceURI();
			final ParsedSchema schema = navigator.getSchema(namespaceURI, currentSchema);
			return schema.lookupElementDef(elementName);
		}
		return (ElementDef) abstractElement;
	}

	/**
	 * Returns the inline (anonymous) type when present, otherwise looks up the named type by local
	 * name in the schema for the type's namespace.
	 */
	private ContentDef resolveContentDef(final ElementDef elementDef,final ParsedSchema currentSchema) throws EpiBaseException {
		ContentDef contentDef = elementDef.getTypeDef();
		
		if (contentDef == null) {
			QName typeQName = elementDef.getTypeName();
			String namespaceURI = typeQName.getNamespaceURI();
			ParsedSchema schema = navigator.getSchema(namespaceURI, currentSchema);
			contentDef = schema.lookupTypeDef(typeQName.getLocalPart());
		}
		return contentDef;
	}

	/**
	 * Returns the base SimpleType when the element has simple content, or null when it has complex
	 * content; callers use null to choose an object over a scalar value.
	 */
	private SimpleType resolveSimpleType(final ElementDef elementDef,
			ParsedSchema currentSchema) throws EpiBaseException {
		ContentDef contentDef = elementDef.getTypeDef();

		if (contentDef == null) {
			QName typeQName = elementDef.getTypeName();
			String typeNamespace = typeQName.getNamespaceURI();
			String localTypeName = typeQName.getLocalPart();
			// Built-in XML Schema types such as xs:int are translated directly and need no schema
			// lookup.
			if ("http://www.w3.org/2001/XMLSchema".equals(typeNamespace)) {
				SimpleTypeDefInterface simpleContent = SchemaNavigator
						.translateSimpleType(localTypeName);
				return simpleContent.getBaseType();
			}
			
			// currentSchema is reassigned so inferSimpleContent below runs against the schema that
			// owns the named type.
			currentSchema = navigator.getSchema(typeNamespace, currentSchema);
			contentDef = currentSchema.lookupTypeDef(localTypeName);
		}

		if ((contentDef != null) && contentDef.isSimpleContent()) {
			SimpleTypeDefInterface simpleContent = navigator
					.inferSimpleContent(currentSchema, contentDef);
			return simpleContent.getBaseType();
		}
		return null;
	}

	/**
	 * Unwraps an element group down to a concrete ElementGroup: an ElementGroupDef is unwrapped to
	 * its group, and an ElementGroupRef is looked up by name first, with recursion until a plain
	 * ElementGroup remains.
	 */
	private ElementGroup resolveElementGroup(final AbstractElementGroup elementGroup, final ParsedSchema currentSchema) throws EpiBaseException {
		if (elementGroup == null) {
			// in case of simple types, we won't get an ElementGroup object
			return null;
		} else if (elementGroup instanceof ElementGroup) { // resolve reference if needed
			return (ElementGroup) elementGroup;
		} else if (elementGroup instanceof ElementGroupDef) {
			ElementGroupDef groupDef = (ElementGroupDef) elementGroup;
			return resolveElementGroup(groupDef.getGroup(), currentSchema);
		}
		// Only the reference case remains here; its QName selects the schema and the group name
		// within it.
		ElementGroupRef ref = (ElementGroupRef) elementGroup;
		QName refName = ref.getQName();
		String namespaceURI = refName.getNamespaceURI();
		String localName = refName.getLocalPart();
		
		ParsedSchema schema = navigator.getSchema(namespaceURI, currentSchema);
		ElementGroupDef groupDef = schema.lookupElementGroup(localName);
		
		// Recursion continues with the schema that defined the group, so references nested inside
		// it resolve relative to that schema.
		return resolveElementGroup(groupDef.getGroup(), schema); 
	}
	
	/**
	 * Entry point: the root element's own namespace selects the schema, and its local name selects
	 * the top-level element definition.
	 */
	public void writeJson(final Element rootElement) throws NumberFormatException, IOException, EpiBaseException {
		String elementName = rootElement.getLocalName();
		String namespaceURI = rootElement.getNamespaceURI();

		// A null context is passed because the root has no enclosing schema.
		ParsedSchema schema = navigator.getSchema(namespaceURI, null);
		
		if (schema == null)
			throw new ConfigurationException("no schema found for namespace "	+ namespaceURI);
		
		ElementDef abstractElementDef;

		abstractElementDef = schema.lookupElementDef(elementName);

		ElementDef elementDef = resolveElementDef(abstractElementDef, schema);
		
		ContentDef contentDef = resolveContentDef(elementDef, schema);
		
		// For simple content getElementGroup yields null, which resolveElementGroup passes
		// through, and nothing is written at all.
		ElementGroup elementGroup = contentDef.getElementGroup();
		elementGroup = resolveElementGroup(elementGroup, schema);
		
		/*
		 * without an element group (simple content) nothing is written
		 */
		if (elementGroup != null) {
			
			List<ElementGroupMember> groupMembers = elementGroup.getMembers();
			if (groupMembers.size() == 1 && groupMembers.get(0) instanceof AbstractElement) { // a single repeated member is written as a plain array
				ElementGroupMember groupMember = groupMembers.get(0);
				AbstractElement childDef = (AbstractElement) groupMember;
				String maxOccurs = childDef.getMaxOccurs();
				// Example: maxOccurs "unbounded" or "3" makes isMultiple true; "1" or "0" makes it
				// false, and the root is then written as an object.
				boolean isMultiple = !"1".equals(maxOccurs) && !"0".equals(maxOccurs);
				
				if (isMultiple) {
					// since the array element itself is used as wrapper, 
					// we read its first element and skip the array element itself
					Element childNode = nextElementNode(rootElement.getFirstChild());
					// writeArray consumes all leading children with the member's QName and returns
					// the first element it did not consume.
					childNode = writeArray(childNode, childDef, schema);
					// Elements left over after the array are rejected, as writeObject does.
					if (childNode != null)
						throw new ConfigurationException("found unexpected element " + childNode.getTagName());
					return;
				}
			} 
			writeObject(rootElement, elementGroup, schema);
		}
	}

	/**
	 * Walks the schema members in order with a single cursor over the child elements, so the XML
	 * children must appear in schema order. Members that are not AbstractElements are passed over
	 * and consume no element. A type without an element group (attributes only, or empty) has no
	 * members.
	 */
	private void writeObject(final Element parentElement, 
			final ElementGroup elementGroup, final ParsedSchema currentSchema) 
					throws NumberFormatException, IOException, EpiBaseException {
		
		// The order type decides below whether a missing member with minOccurs > 0 is an error.
		String orderType = elementGroup != null ? elementGroup.getOrderType() : null;
		this.jsonWriter.beginObject();
		Element childNode = nextElementNode(parentElement.getFirstChild());
		// With no group, the empty list writes {} and any child element of the parent fails the
		// leftover check after the loop.
		List<ElementGroupMember> groupMembers = elementGroup != null ? elementGroup.getMembers() : Collections.<ElementGroupMember>emptyList();
		for (ElementGroupMember groupMember : groupMembers) {
			if (groupMember instanceof AbstractElement) {
				AbstractElement abstractElement = (AbstractElement) groupMember;
				QName elementQName = abstractElement.getQName();
				String elementName = elementQName.getLocalPart();
				String elementNamespace = elementQName.getNamespaceURI();
				String maxOccurs = abstractElement.getMaxOccurs();
				
				// Absence is an error only inside a sequence; in other orderings a member with
				// minOccurs > 0 that is not at the cursor is passed over silently.
				boolean isRequired = (abstractElement.getMinOccurs() > 0) && "sequence".equals(orderType);
				boolean isMultiple = !"1".equals(maxOccurs) && !"0".equals(maxOccurs);
				
				// Only the element at the cursor is compared, so a member whose element appears
				// later in the XML is treated as absent and no JSON field is written for it.
				if ((childNode != null) && XMLHelper.isEqualToQName(elementQName, childNode)) { 
					ParsedSchema elementSchema = navigator.getSchema(elementNamespace, currentSchema);
					
					String jsonName = elementName;
					XMLSchemaAnnotation annotation = abstractElement.getAnnotation();
					if (annotation != null) {
						// An appinfo entry named "jsonname" replaces the element's local name as
						// the JSON key.
						AppInfo appInfo = annotation.lookupOrchestraInfo("jsonname");
						if (appInfo != null)
							jsonName = appInfo.getContent();
					}					

					this.jsonWriter.name(jsonName);
					if (isMultiple) {
						// writeArray already leaves the cursor on the next unconsumed element, so
						// the cursor is not advanced again here.
						childNode = writeArray(childNode, abstractElement, elementSchema);
					} else {	
						ElementDef elementDef = resolveElementDef(abstractElement, elementSchema);
						// A null result means complex content, handled by recursing into a nested
						// object.
						SimpleType simpleType = resolveSimpleType(elementDef, elementSchema);
						
						if (simpleType != null) { 
							writeValue(childNode, simpleType);
						} else {
							ContentDef contentDef = elementDef.getTypeDef();
							ParsedSchema schema = elementSchema;
							// A named type is looked up in its own namespace's schema, which then
							// becomes the context for the nested object.
							if (contentDef == null) {
								QName typeQName = elementDef.getTypeName();
								String localTypeName = typeQName.getLocalPart();
								String typeNamespace = typeQName.getNamespaceURI();
								schema = navigator.getSchema(typeNamespace, elementSchema);
								contentDef = schema.lookupTypeDef(localTypeName);
							}
							ElementGroup childGroup = contentDef.getElementGroup();
							childGroup = resolveElementGroup(childGroup, schema);
							writeObject(childNode, childGroup, schema);
						}
						// The cursor moves on only after a match, so the next member is compared
						// against the next sibling element.
						childNode = nextSiblingElementNode(childNode);
					}
				} else if (isRequired) {
					// Example: a sequence expecting "id" while the cursor sits on "name" gives
					// "expected node id but found name".
					String errorMsg = "expected node " + elementName;
					if (childNode != null)
						errorMsg += " but found " + childNode.getTagName();
					throw new ConfigurationException(errorMsg);
				}
			}
		}
		// Any element still under the cursor matched no member in schema order and is rejected.
		if (childNode != null) {
			String errorMsg = "found unexpected element " + childNode.getTagName();
			throw new ConfigurationException(errorMsg);
		}
		this.jsonWriter.endObject();		
	}

	/**
	 * Writes one scalar: xsi:nil="true" becomes JSON null; otherwise the element text is converted
	 * by its type.
	 */
	private void writeValue(final Element element, final SimpleType simpleType) throws 
				NumberFormatException, IOException {
		
		if ("true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
			this.jsonWriter.nullValue();
			return;
		}
		
		String svalue = XMLHelper.getTextContent(element);
		try {
			// Check order matters: any subtype of LONG is written as a long and any subtype of
			// DOUBLE as a double before the exact INTEGER, DECIMAL and BOOLEAN checks; every other
			// type is written as a string.
			if (simpleType.isSubtype(SimpleTypes.LONG)) {
				this.jsonWriter.value(Long.parseLong(svalue));
			} else if (simpleType.isSubtype(SimpleTypes.DOUBLE)) {
				this.jsonWriter.value(Double.parseDouble(svalue));
			} else if (simpleType == SimpleTypes.INTEGER) {
				this.jsonWriter.value(new BigInteger(svalue));
			} else if (simpleType == SimpleTypes.DECIMAL) {
				this.jsonWriter.value(new BigDecimal(svalue));
			} else if (simpleType == SimpleTypes.BOOLEAN) {
				// "true" and "1" are true, as XML Schema has it.
				this.jsonWriter.value(Boolean.parseBoolean(svalue) || "1".equals(svalue));
			} else {
				this.jsonWriter.value(svalue);
			}
		} catch (NumberFormatException e) {
			// Parse failures become IOExceptions naming the tag, the type name and the raw text,
			// e.g. text "abc" in a long field.
			throw new IOException(String.format("Field %s of type %s has invalid value [%s]",
					element.getTagName(),simpleType.getTypename(), svalue));
		}
	}

	/**
	 * Writes a JSON array from consecutive sibling elements whose QName matches the definition,
	 * starting at arrayElement; if none match, [] is written.
	 */
	private Element writeArray(Element arrayElement,
			final AbstractElement abstractElementDef,
			final ParsedSchema currentSchema) throws IOException,
			EpiBaseException {
		
		QName elementName = abstractElementDef.getQName();
		jsonWriter.beginArray();
		ElementDef elementDef = resolveElementDef(abstractElementDef, currentSchema);
		SimpleType simpleType = resolveSimpleType(elementDef, currentSchema);
		ElementGroup elementGroup = null;
		
		// The item type is resolved once for the whole array, not once per element, in the
		// schema that owns a named type, as writeObject does.
		ParsedSchema typeSchema = currentSchema;
		if (simpleType == null) {
			ContentDef contentDef = resolveContentDef(elementDef, currentSchema);
			if (elementDef.getTypeDef() == null)
				typeSchema = navigator.getSchema(elementDef.getTypeName().getNamespaceURI(), currentSchema);
			elementGroup = contentDef.getElementGroup();
			elementGroup = resolveElementGroup(elementGroup, typeSchema);
		}
		// The loop ends at the first element with a different QName or at the end of the siblings.
		while (arrayElement != null) {
			if (!XMLHelper.isEqualToQName(elementName, arrayElement))
				break;
			if (simpleType != null) { 
				writeValue(arrayElement, simpleType);
			} else {
				writeObject(arrayElement, elementGroup, typeSchema);
			}
			arrayElement = nextSiblingElementNode(arrayElement);			
		} 

		jsonWriter.endArray();
		// Returns that first unconsumed element, or null, so the caller's cursor continues from
		// there.
		return arrayElement;
	}
}
