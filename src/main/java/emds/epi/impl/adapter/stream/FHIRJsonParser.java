/*
 * Turns a FHIR JSON tree into element, attribute and text events on a MessageConstructor, guided
 * by a parsed XML schema of the FHIR types. For each type, readFHIRObjectContent first reads the
 * base type, then the url and id attributes, then the members of the type's element group. Each
 * member is resolved through refs and defs to an element definition or a nested group, and is
 * matched to the JSON property of the same name. Objects recurse through readFHIRObject, and
 * primitives become elements with a value attribute or replayed XHTML markup; any missing
 * definition or shape mismatch ends in a ConfigurationException.
 */
package emds.epi.impl.adapter.stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.XMLSchema;
import emds.epi.decl.modell.schema.AbstractAttribute;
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
import emds.epi.decl.modell.schema.SchemaNavigator;
import emds.epi.decl.modell.schema.TypeDefinition;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.impl.util.XMLHelper;
import emds.util.LocalizedStringRepository;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Every method that opens an element on cons also closes it before returning normally, so the
 * output nesting follows the call nesting.
 */
public class FHIRJsonParser {
	
	/**
	 * Elements whose schema namespace equals this URI take their JSON string as XHTML markup
	 * instead of a value attribute.
	 */
	public static final String XHML_NAMESPACE = "http://www.w3.org/1999/xhtml";
	
	/**
	 * Schema the parser starts from; the navigator resolves every other namespace relative to it.
	 */
	private final ParsedSchema fhirSchema;
	private final SchemaNavigator navigator;
	/**
	 * Receives all output events, in the order the JSON is read.
	 */
	private final MessageConstructor cons;
	
	public FHIRJsonParser(SchemaNavigator navigator, ParsedSchema fhirSchema, MessageConstructor cons) {
		this.navigator = navigator;
		this.fhirSchema = fhirSchema;
		this.cons  = cons;
	}
	
	/**
	 * Resolves the schema for a qualified name's namespace and throws rather than returning null,
	 * so callers use the result directly.
	 */
	private ParsedSchema getSchema(QName name) throws EpiBaseException {
		String namespaceURI = name.getNamespaceURI();
		ParsedSchema schema = navigator.getSchema(namespaceURI, fhirSchema);
		if(schema == null) {
			throw new ConfigurationException("no schema found for element " + name.getLocalPart() + " in namespace " + namespaceURI);
		}
		return schema;
	}
	
	private ElementDef searchFHIRResourceDef(ContentDef contentDef, String resourceName, JsonObject jsonObject) throws EpiBaseException {
		ElementGroup elementGroup = resolveElementGroup(contentDef.getElementGroup());
		if(elementGroup == null) {
			throw new ConfigurationException("resource " + resourceName + " not found");
		}
		ElementDef resourceDef = searchResourceDef(elementGroup, resourceName);
		if(resourceDef == null) {
			throw new ConfigurationException("resource " + resourceName + " not found");
		}
		return resourceDef;
	}
	
	/**
	 * Depth-first search in schema order: nested groups, whether referenced or inline, are
	 * searched where they stand, and the first element whose local name equals resourceName wins.
	 * Example: for members [ref Patient, group {Observation}], "Observation" is found inside the
	 * group after Patient fails to match. Returns null when nothing matches.
	 */
	private ElementDef searchResourceDef(ElementGroup elementGroup, String resourceName) throws EpiBaseException {
		for(ElementGroupMember member: elementGroup.getMembers()) {
			if(member instanceof ElementRef) {
				ElementRef ref = (ElementRef) member;
				QName refName = ref.getQName();
				String elementName = refName.getLocalPart();
				if(resourceName.equals(elementName)) {
					ParsedSchema parsedSchema = getSchema(refName);
					// A reference is resolved in the schema of its own namespace, so the
					// definition can come from a different schema than the group.
					return parsedSchema.lookupElementDef(elementName);
				}
			}
			else if(member instanceof ElementDef) {
				ElementDef elementDef = (ElementDef) member;
				String elementName = elementDef.getName();
				if(resourceName.equals(elementName)) {
					return elementDef;
				}
			}
			else if(member instanceof ElementGroupRef) {
				ElementGroupRef ref = (ElementGroupRef) member;
				QName refName = ref.getQName();
				ParsedSchema parsedSchema = getSchema(refName);
				String groupName = refName.getLocalPart();
				ElementGroupDef groupDef = parsedSchema.lookupElementGroup(groupName);
				ElementGroup memberGroup = resolveElementGroup(groupDef);
				ElementDef elementDef = searchResourceDef(memberGroup, resourceName);
				if(elementDef != null) {
					return elementDef;
				}
			}
			else {
				// Any other member is taken to be an inline group.
				ElementGroup memberGroup = (ElementGroup) member;
				ElementDef elementDef = searchResourceDef(memberGroup, resourceName);
				if(elementDef != null) {
					return elementDef;
				}
			}
		}
		return null;
	}
	
	/**
	 * schema types have begin with the base name (content, if exists) -> element group -> fields of group
	 * @param contentDef
	 * @param jsonObject
	 * @throws EpiBaseException
	 */
	public void readFHIRObjectContent(ContentDef contentDef, JsonObject jsonObject) throws EpiBaseException {
		// process base type content first
		QName baseName = contentDef.getBaseName();
		// The recursion climbs the whole base chain, so inherited attributes and elements are
		// emitted before this type's own; a base name with no complex type definition is a
		// configuration error.
		if(baseName != null) {
			String baseTypeName = baseName.getLocalPart();
			ParsedSchema parsedSchema= getSchema(baseName);
			TypeDefinition typeDef = parsedSchema.lookupComplexTypeDef(baseTypeName);
			if(typeDef == null) {
				XMLSchema schema = parsedSchema.getXMLSchema();
				String schemaName = schema.getName();
				String msg = LocalizedStringRepository.get("exception.schema_{0}_doesn't_contain_type_{1}", new Object[] {schemaName, baseTypeName});
				throw new ConfigurationException(msg);
			}
			readFHIRObjectContent(typeDef, jsonObject);
		}
		// The url attribute is set only when this type or one of its bases declares it.
		JsonElement urlElement = jsonObject.get("url");
		if(urlElement != null) {
			AttributeDef urlDef = resolveAttribute(contentDef, "url");
			if(urlDef != null) {
				String url = urlElement.getAsString();
				cons.setAttribute("url", url);
			}	
		}
		JsonElement idElement = jsonObject.get("id");
		// So is "id", which a resource has as an element instead.
		if(idElement != null && resolveAttribute(contentDef, "id") != null) {
			cons.setAttribute("id", idElement.getAsString());
		}
		// A null group leaves nothing more to read for this type.
		ElementGroup elementGroup = resolveElementGroup(contentDef.getElementGroup());
		if(elementGroup == null)  {
			return;
		}
		String orderType = elementGroup.getOrderType();
		// process element group 
		for(ElementGroupMember member : elementGroup.getMembers()) {
			// Top-level members are enforced as required only in a sequence; in any other order
			// type, a member with minOccurs above zero may be missing.
			boolean isRequired = isRequired(member) && "sequence".equals(orderType);
			boolean isMultiple = isMultiple(member);
			readFHIRObjectMember(jsonObject, member, isMultiple, isRequired);
		}
	}

	/**
	 * Dispatches on the member kind and returns whether anything was read; a group returns true
	 * when at least one nested element was found, which lets an enclosing choice stop at the first
	 * alternative that is present.
	 */
	private boolean readFHIRObjectMember (JsonObject jsonObject, ElementGroupMember member, boolean isMultiple, boolean isRequired) throws EpiBaseException {
		if(member instanceof ElementRef) {
			ElementRef ref = (ElementRef) member;
			QName refName = ref.getQName();
			String elementName = refName.getLocalPart();
			ParsedSchema parsedSchema = getSchema(refName);
			return readFHIRObjectElementMember(jsonObject, parsedSchema.lookupElementDef(elementName), isMultiple, isRequired);
		}  
		else if(member instanceof ElementDef) {
			return readFHIRObjectElementMember(jsonObject, (ElementDef) member, isMultiple, isRequired);
		}
		else if(member instanceof ElementGroupRef) {
			ElementGroupRef ref = (ElementGroupRef) member;
			QName refName = ref.getQName();
			ParsedSchema parsedSchema = getSchema(refName);
			String groupName = refName.getLocalPart();
			ElementGroupDef groupDef = parsedSchema.lookupElementGroup(groupName);
			ElementGroup elementGroup = resolveElementGroup(groupDef);
			if(elementGroup != null) {
				return readFHIRObjectGroupMember(jsonObject, elementGroup, isMultiple, isRequired);
			} else {
				return false;
			}
		}
		else if(member instanceof ElementGroup) {
			return readFHIRObjectGroupMember(jsonObject, (ElementGroup) member, isMultiple, isRequired);
		} 
		return false;
	}
	
	/**
	 * FHIR JSON keeps a primitive's id and extensions in a sibling property named with a leading
	 * underscore, e.g. "given" and "_given". A missing or JSON null value is treated as absent,
	 * unless the underscore object is there alone, as for a value left out with a data-absent
	 * extension.
	 */
	private boolean readFHIRObjectElementMember(JsonObject jsonObject, ElementDef elementDef, boolean isMultiple, boolean isRequired) throws EpiBaseException {
		QName elementName = elementDef.getQName();
		String name = elementDef.getName();
		// A missing property and an explicit JSON null both become JsonNull, so the check below
		// treats them alike. Example: {"_birthDate": {...}} with no birthDate goes on as a null
		// value with an underscore object.
		JsonElement element = jsonObject.has(name) ? jsonObject.get(name) : JsonNull.INSTANCE;
		if(element.isJsonNull() && !(jsonObject.get('_' + name) instanceof JsonObject)) {
			if(isRequired) {
				throw new ConfigurationException("required element " + name + " not found");
			}
			// element not found or value is null (optional element)
			return false;
		}
		String additionalName = '_' + name;
		JsonElement additionalElement = jsonObject.get(additionalName);
		// The element's type, used to read the underscore object's extensions and other content.
		ContentDef additionalContentDef = resolveContentDef(elementDef);
		if(element.isJsonArray()) {
			if(!isMultiple) {
				throw new ConfigurationException("element " + name + " is an array but can occur only once");
			}
			JsonArray array = element.getAsJsonArray();
			// The underscore array pairs with the value array by index: item i of _given belongs
			// to item i of given.
			JsonArray additionalArray = null;
			if(additionalElement != null) {
				if(!additionalElement.isJsonArray()) {
					throw new ConfigurationException("element " + additionalName + " must be an array!");
				} 
				additionalArray = additionalElement.getAsJsonArray();
			}
			for(int i = 0 ; i < array.size(); i++) {
				JsonElement arrayElement = array.get(i);
				JsonObject additional = null;
				// When an underscore array is present, every item is read as a primitive value,
				// even where its partner is null.
				if(additionalArray != null) {
					JsonElement additionalArrayElement = additionalArray.get(i);
					if(additionalArrayElement != null && !additionalArrayElement.isJsonNull()) {
						// additional exists  and is also not null -> element might be empty (e.g. xhtml)
						if(!additionalArrayElement.isJsonObject()) {
							throw new ConfigurationException("element of " + additionalName + " must be an object!");
						}
						additional = additionalArrayElement.getAsJsonObject();
					}
					readFHIRElementValue(elementName, arrayElement, additionalContentDef, additional);
				}
				else if(arrayElement.isJsonObject()) {
					readFHIRObject(arrayElement.getAsJsonObject(), elementDef);
				} else {
					readFHIRElementValue(elementName, arrayElement, additionalContentDef, additional);
				}
			}
		}
		else if(element.isJsonObject()) {
			readFHIRObject(element.getAsJsonObject(), elementDef);
		} else  {
			// A single primitive value; its underscore partner, if present, must be one object.
			JsonObject additional = null;
			if(additionalElement != null) {
				if(!additionalElement.isJsonObject()) {
					throw new ConfigurationException(additionalName + " must be an object!");
				} 
				additional = additionalElement.getAsJsonObject();
			}
			readFHIRElementValue(elementName, element, additionalContentDef, additional);
		}
		return true;
	}
	
	/**
	 * In a choice the first member found wins and its members are never enforced as required. In a
	 * sequence every member is read, and the sequence is found when one of its members is. Each
	 * member may repeat when the enclosing member or the member itself may; a member of a sequence
	 * is required only when both the enclosing member and the member itself are.
	 */
	private boolean readFHIRObjectGroupMember(JsonObject jsonObject, ElementGroup elementGroup, boolean isMultiple, boolean isRequired) throws EpiBaseException {
		String orderType = elementGroup.getOrderType();
		if("choice".equals(orderType)) {
			boolean found = false;
			for(ElementGroupMember member: elementGroup.getMembers()) {
				// Example: for choice members valueString and valueQuantity, with JSON that holds
				// valueQuantity, valueString returns false, valueQuantity returns true, and the
				// loop stops there.
				found = readFHIRObjectMember(jsonObject, member, isMultiple || isMultiple(member), false);
				if(found) {
					break;
				}
			}
			if(!found && isRequired) {
				throw new ConfigurationException("required element not found");
			}
			return found;
		}
		// no choice
		boolean found = false;
		for(ElementGroupMember member : elementGroup.getMembers()) {
			// Every member is read even after one has been found, so found only records whether
			// any member was present.
			if(readFHIRObjectMember(jsonObject, member, isMultiple || isMultiple(member), isRequired && isRequired(member))) {
				found = true;
			}
		}
		return found;
	}
	

	private void readFHIRObject(
			JsonObject jsonObject, ElementDef elementDef) throws EpiBaseException {
		// The type is resolved before any output, so a missing type fails before an element is
		// opened.
		ContentDef contentDef = resolveContentDef(elementDef);
		cons.createElement(elementDef.getQName(), null);
		// A resourceType property picks one of the resources that the element's type lists.
		// Example: {"resourceType":"Patient"} inside the element resource yields resource >
		// Patient, with Patient's own type driving the content.
		JsonElement resourceType = jsonObject.get("resourceType");
		if(resourceType != null) {
			if(!resourceType.isJsonPrimitive()) {
				throw new ConfigurationException("expected resourceType has type string");
			}
			String resourceName = resourceType.getAsString();
			ElementDef resourceDef = searchFHIRResourceDef(contentDef, resourceName, jsonObject);
			cons.createElement(new QName(JsonDeSerializerConfig.FHIR_NAMESPACE, resourceName), null);
			ContentDef resourceContentDef = resolveContentDef(resourceDef);
			readFHIRObjectContent(resourceContentDef, jsonObject);
			// Closes the resource element; the closeElement below closes the element for
			// elementDef.
			cons.closeElement();
		} else {
			readFHIRObjectContent(contentDef, jsonObject);
		}
		cons.closeElement();
	}
	
	/**
	 * Emits one element for a primitive value: normally a "value" attribute, but for XHTML the
	 * parsed markup's children. The underscore object then adds an "id" attribute and any further
	 * content of the element's type. A null value is taken only with an underscore object, and
	 * gives no "value" attribute.
	 */
	private void readFHIRElementValue(QName name, JsonElement element, ContentDef additionalContentDef, JsonObject additional) throws EpiBaseException {
		// Accepts a primitive, or a JSON null only when an underscore object comes with it;
		// arrays, objects and bare nulls are rejected.
		if(!element.isJsonPrimitive() && !(element.isJsonNull() && additional != null)) {
			throw new ConfigurationException("expected primitive value for element " + name.getLocalPart());
		}
		String value = element.isJsonNull() ? null : element.getAsString();
		String namespaceURI = name.getNamespaceURI();
		cons.createElement(name, null);
		if(XHML_NAMESPACE.equals(namespaceURI)) {
			String localName = name.getLocalPart();
			// A null value makes the StringReader constructor throw, and this is reported as the
			// same parse failure.
			Element xhtml = parseXHMTL(name.getLocalPart(), value);
			String htmlRootName = xhtml.getLocalName();
			// The element itself is already open and only the markup's children are replayed, so
			// the markup's root must have the same local name as the schema element.
			if(!htmlRootName.equals(localName)) {
				throw new ConfigurationException("expected XHTML element " + localName + " but found " + htmlRootName);
			}
			constructXHTMLContent(xhtml);
		} else if(value != null) {
			cons.setAttribute("value", value);
		}
		if(additional != null) {
			// The id from the underscore object becomes an attribute of this element before the
			// rest of that object is read as the element's content.
			JsonElement idElement = additional.get("id");
			if(idElement != null) {
				String id = idElement.getAsString();
				cons.setAttribute("id", id);
			}
			readFHIRObjectContent(additionalContentDef, additional);	
		}
		cons.closeElement();
	}
	
	/**
	 * A minOccurs of 1 or more makes a member required.
	 */
	private static boolean isRequired(ElementGroupMember member) {
		return member.getMinOccurs() > 0;
	}
	
	/**
	 * maxOccurs is a string, and anything other than "1" or "0" counts as repeating: "unbounded",
	 * "5" and a null all give true.
	 */
	private static boolean isMultiple(ElementGroupMember member) {
		String maxOccurs = member.getMaxOccurs();
		return !"1".equals(maxOccurs) && !"0".equals(maxOccurs);
	}
	
	/**
	 * Follows references and group definitions until an ElementGroup remains; a null input falls
	 * through the last branch as null, which is why callers test the result.
	 */
	private ElementGroup resolveElementGroup(AbstractElementGroup elementGroup) throws EpiBaseException {
		if(elementGroup instanceof ElementGroupRef) {
			ElementGroupRef ref = (ElementGroupRef) elementGroup;
			QName refName = ref.getQName();
			ParsedSchema parsedSchema = getSchema(refName);
			String groupName = refName.getLocalPart();
			return resolveElementGroup(parsedSchema.lookupElementGroup(groupName));
		}
		else if(elementGroup instanceof ElementGroupDef) {
			ElementGroupDef def = (ElementGroupDef) elementGroup;
			return resolveElementGroup(def.getGroup());
		}
		else {
			return (ElementGroup) elementGroup;
		}
	}
	
	/**
	 * Prefers an inline type and otherwise looks up the named type in the schema of its namespace;
	 * either way, the result is never null.
	 */
	private ContentDef resolveContentDef(ElementDef elementDef) throws EpiBaseException {
		ContentDef contentDef = elementDef.getTypeDef();
		if(contentDef == null) {
			QName typeName = elementDef.getTypeName();
			String fhirTypeName = typeName.getLocalPart();
			ParsedSchema parsedSchema = getSchema(typeName);
			contentDef = parsedSchema.lookupComplexTypeDef(fhirTypeName);
			if(contentDef == null) {
				throw new ConfigurationException("expected type definition for type " + fhirTypeName);
			}
		}
		return contentDef;
	}
	
	/**
	 * Searches the type's own attribute group first, then recurses into the base type, so an
	 * attribute declared anywhere in the inheritance chain is found.
	 */
	private AttributeDef resolveAttribute(ContentDef contentDef, String attrName) throws EpiBaseException {
		AttributeDef attributeDef = resolveAttribute(contentDef.getAttributeGroup(), attrName);
		if(attributeDef == null) {
			QName baseTypeName = contentDef.getBaseName();
			if(baseTypeName != null) {
				ParsedSchema schema = getSchema(baseTypeName);
				TypeDefinition baseTypeDef = schema.lookupComplexTypeDef(baseTypeName.getLocalPart());
				attributeDef = resolveAttribute(baseTypeDef, attrName);
			}
		}
		return attributeDef;
	}
	
	/**
	 * Walks the members in order: attributes match by local name and references are resolved in
	 * their own schema, while attribute group references are searched recursively. Returns null
	 * when no member matches.
	 */
	private AttributeDef resolveAttribute(AttributeGroup attrGroup, String attrName) throws EpiBaseException {
		for(AttributeGroupMember attrGroupMember: attrGroup.getMembers()) {
			if(attrGroupMember instanceof AbstractAttribute) {
				QName attrQName = ((AbstractAttribute) attrGroupMember).getQName();
				if(attrName.equals(attrQName.getLocalPart())) {
					if(attrGroupMember instanceof AttributeRef) {
						ParsedSchema schema = getSchema(attrQName);
						return schema.lookupAttributeDef(attrName);
					}
					return (AttributeDef) attrGroupMember;
				}
			} else {
				// Any member that is not an attribute is taken to be an attribute group reference.
				AttributeGroupRef groupRef = (AttributeGroupRef) attrGroupMember;
				QName groupName = groupRef.getQName();
				ParsedSchema schema = getSchema(groupName);
				AttributeDef attributeDef = resolveAttribute(schema.lookupAttributeGroup(groupName.getLocalPart()), attrName);
				if(attributeDef != null) {
					return attributeDef;
				}
			}
		}
		return null;
	}
	
	/**
	 * Any failure, including a parse error or a null value, becomes a ConfigurationException that
	 * names the element.
	 */
	private static Element parseXHMTL(String name, String value) throws ConfigurationException {
		try {
			DocumentBuilder builder = XMLHelper.getDocumentBuilder(false);
			StringReader reader = new StringReader(value);
			InputSource is = new InputSource(reader);
			Document doc = builder.parse(is);
			return doc.getDocumentElement();
		} catch(Exception e) {
			throw new ConfigurationException("failed to parse xhtml element " + name, e);
		}
	}
	
	/**
	 * Replays the children of element, not element itself, in document order.
	 */
	private void constructXHTMLContent(Element element) throws EpiBaseException {
		for(Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			constructXHTMLNode(child);
		}
	}
	
	/**
	 * Only element and text nodes are accepted; comments, CDATA sections, processing instructions
	 * and any other node type raise a ConfigurationException.
	 */
	private void constructXHTMLNode(Node node) throws DOMException, EpiBaseException {
		switch(node.getNodeType()) {
		case Node.ELEMENT_NODE:
			constructXHTMLElement((Element) node);
			break;
		case Node.TEXT_NODE: 
			constructTextNode(node.getNodeValue());
			break;
		default:
			throw new ConfigurationException("Unrecognized or unexpected node type " + node.getClass().getName());
		}
	}
	
	/**
	 * Opens the element, replays its children recursively, then closes it, so the output nesting
	 * mirrors the DOM.
	 */
	private void constructXHTMLElement(Element node) throws EpiBaseException {
		QName nodeName = getXHMTLQName(node);
		cons.createElement(nodeName, null);
		constructXHTMLContent(node);
		cons.closeElement();
	}

	private void constructTextNode(String text) throws EpiBaseException {
		cons.addContent(text);
	}

	
	/**
	 * Uses the node's own namespace, local name and prefix when it has a namespace; a node without
	 * one is placed in the XHTML namespace under its node name.
	 */
	public static QName getXHMTLQName(Node element) {
		String namespaceURI = element.getNamespaceURI();
		if(namespaceURI != null) { 
			String localPart = element.getLocalName();
			String prefix = element.getPrefix();
			if(prefix == null) {
				return new QName(namespaceURI, localPart);
			} else {
				return new QName(namespaceURI, localPart, prefix);
			}
		}
		return new QName(XHML_NAMESPACE, element.getNodeName());
	}

}
