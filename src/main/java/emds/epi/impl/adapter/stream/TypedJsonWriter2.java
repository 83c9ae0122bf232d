/*
 * Converts a DOM element tree into JSON on a Gson JsonWriter, guided by a prebuilt RootElementDef
 * tree of element definitions rather than by navigating schemas. writeJson checks the root
 * element's QName and then hands its children to writeObject, or to writeArray when the root's
 * only child definition repeats. Each definition carries its own name, multiplicity, optionality,
 * value type and child definitions. An element is a scalar exactly when its definition has no
 * child definitions. Out-of-order, missing required or leftover elements raise a
 * ConfigurationException.
 */
package emds.epi.impl.adapter.stream;

import com.google.gson.stream.JsonWriter;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.AppInfo;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.mapping.type.XMLSchemaAnnotation;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * transform untyped XML to JSON using schema type information
 * 
 *
 */
public class TypedJsonWriter2 {

	private final JsonWriter jsonWriter;
	/**
	 * Root of the definition tree; every child definition in it is cast to XMLElementDef when
	 * used.
	 */
	private final RootElementDef typeTree;
	
	public TypedJsonWriter2(final JsonWriter jsonWriter,final RootElementDef typeTree) {
		this.jsonWriter = jsonWriter;
		this.typeTree = typeTree;
	}
	
	/**
	 * Returns the first element node at or after childNode, skipping text and comments, or null.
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
	 * A mismatched root QName is rejected before anything is written to the JSON writer.
	 */
	public void writeJson(final Element rootElement) throws NumberFormatException, IOException, EpiBaseException {
		
		QName rootName = typeTree.getName();
		if (!XMLHelper.isEqualToQName(rootName, rootElement)) {
			throw new ConfigurationException("invalid message. expected root element " + rootName);
		}
		List<BaseContentDef> childDefs = typeTree.getChildDefs();
		
		/*
		 * if the root element contains an array, we read its first child
		 * and then skip the array element itself.  
		 */
		if (childDefs.size() == 1) {
			// With exactly one repeated child definition the root acts only as a wrapper, and the
			// output is a bare JSON array instead of an object.
			XMLElementDef childDef = (XMLElementDef) childDefs.get(0);

			if (childDef.isMultiple()) {
				Element childNode = nextElementNode(rootElement.getFirstChild());
				childNode = writeArray(childNode, childDef);
				// Elements left over after the array are rejected, as writeObject does.
				if (childNode != null)
					throw new ConfigurationException("found unexpected element " + childNode.getTagName());
				return;
			}
		}
		writeObject(rootElement, childDefs);
	}

	/**
	 * Consumes consecutive siblings named like elementDef and returns the first element that is
	 * not consumed, or null; if none match, [] is written.
	 */
	private Element writeArray(Element arrayElement,
			final XMLElementDef elementDef) throws EpiBaseException, 
				NumberFormatException, IOException {
		
		QName elementName = elementDef.getName();
		jsonWriter.beginArray();
		SimpleType simpleType = elementDef.getValueType();
		List<BaseContentDef> childDefs = elementDef.getChildDefs();
		// A definition without child definitions is written as a scalar using its value type,
		// otherwise each item becomes an object.
		boolean isSimple = childDefs.isEmpty();
		
		while (arrayElement != null) {
			if (!XMLHelper.isEqualToQName(elementName, arrayElement))
				break;
			if (isSimple) { 
				writeValue(arrayElement, simpleType);
			} else {				
				writeObject(arrayElement, childDefs);
			}
			arrayElement = nextSiblingElementNode(arrayElement);			
		} 

		jsonWriter.endArray();
		return arrayElement;
	}

	/**
	 * Matches the definitions in order against a single cursor over the child elements, so the XML
	 * must follow definition order; a definition not at the cursor is skipped only if it is
	 * optional.
	 */
	private void writeObject(final Element parentElement, 
			final List<BaseContentDef> elementDefs) 
					throws EpiBaseException, IOException {
		
		this.jsonWriter.beginObject();
		Element childNode = nextElementNode(parentElement.getFirstChild());
		
		for (BaseContentDef elementDef : elementDefs) {
			XMLElementDef childDef = (XMLElementDef) elementDef;
			QName elementQName = childDef.getName();
			boolean foundNode = (childNode != null) && 
					XMLHelper.isEqualToQName(elementQName, childNode);
				
			if (foundNode) {
				String jsonName = elementQName.getLocalPart();				
				XMLSchemaAnnotation annotation = childDef.getAnnotation();
				if (annotation != null) {
					AppInfo appInfo = annotation.lookupOrchestraInfo("jsonname");
					if (appInfo != null)
						jsonName = appInfo.getContent();
				}					
				this.jsonWriter.name(jsonName);
				if (childDef.isMultiple()) {
					childNode = writeArray(childNode, childDef);
				} else {					
					List<BaseContentDef> childDefs = childDef.getChildDefs();
					boolean isSimple = childDefs.isEmpty();
					if (isSimple) {
						SimpleType simpleType = childDef.getValueType();
						writeValue(childNode, simpleType);
					} else {
						writeObject(childNode, childDefs);
					}
					childNode = nextSiblingElementNode(childNode);
				}
			} else if (!childDef.isOptional()) {
				// Required-ness comes from isOptional alone, regardless of how the group is
				// ordered.
				String errorMsg = "expected node " + childDef.getDisplayName();
				if (childNode != null)
					errorMsg += " but found " + childNode.getTagName();
				throw new ConfigurationException(errorMsg);

			}
		}
		// Elements left after the last definition are rejected.
		if (childNode != null) {
			String errorMsg = "found unexpected element " + childNode.getTagName();
			throw new ConfigurationException(errorMsg);
		}
		this.jsonWriter.endObject();		
	}

	/**
	 * Same conversion as TypedJsonWriter1: nil becomes null, long and double subtypes come before
	 * exact INTEGER, DECIMAL and BOOLEAN, and everything else is written as a string.
	 */
	private void writeValue(final Element element, final SimpleType simpleType) throws 
				IOException {
		
		if ("true".equals(element.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
			this.jsonWriter.nullValue();
			return;
		}
		
		String svalue = XMLHelper.getTextContent(element);
		try {
			if (simpleType.isSubtype(SimpleTypes.LONG)) {
				this.jsonWriter.value(Long.parseLong(svalue));
			} else if (simpleType.isSubtype(SimpleTypes.DOUBLE)) {
				this.jsonWriter.value(Double.parseDouble(svalue));
			} else if (simpleType == SimpleTypes.INTEGER) {
				this.jsonWriter.value(new BigInteger(svalue));
			} else if (simpleType == SimpleTypes.DECIMAL) {
				this.jsonWriter.value(new BigDecimal(svalue));
			} else if (simpleType == SimpleTypes.BOOLEAN) {
				this.jsonWriter.value(Boolean.parseBoolean(svalue) || "1".equals(svalue));
			} else {
				this.jsonWriter.value(svalue);
			}
		} catch (NumberFormatException e) {
			throw new IOException(String.format("Field %s of type %s has invalid value [%s]",
					element.getTagName(),simpleType.getTypename(), svalue));
		}
	}

}
