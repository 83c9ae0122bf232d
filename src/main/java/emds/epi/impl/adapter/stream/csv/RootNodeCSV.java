/*
 * Top-level node of a CSV message, whose children are the line nodes produced by the given
 * iterator. It has no parent, value or attributes. Only child navigation works; the other lookups
 * throw TechnicalException.
 */
package emds.epi.impl.adapter.stream.csv;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.FilterNodeIterator;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;

import java.util.Collection;

import javax.xml.namespace.QName;

/** 
 * 
 * Node wrapper for CSV
 */
public class RootNodeCSV implements StructuredNode
{
	private QName name;
	/**
	 * getChildren and selectChildren share this single iterator, so lines consumed through one are
	 * no longer seen by the other. The children can therefore be walked only once.
	 */
	private NodeIterator childIterator;
	   
	public RootNodeCSV(QName name, NodeIterator childIterator)
	{
		this.name = name;
		this.childIterator = childIterator;
	}
	
	public StructuredNode getParent() throws Exception 
	{
		return null;
	}

	public QName getName() 
	{
		return name;
	}

	public boolean hasChildren() 
	{
		// Reports children unconditionally, even when the iterator yields no line at all.
		return true;
	}

	public Object getNodeValue(SimpleType valueType, Object defaultValue)  throws Exception
	{
		// The root holds no text, so the result is the default value cast to the requested type.
		return valueType.cast(defaultValue);
	}

	public NodeIterator getChildren() throws EpiBaseException 
	{
		return this.childIterator;
	}

	/**
	 * Wraps the shared iterator, so filtering advances the same position as getChildren.
	 */
	public NodeIterator selectChildren(QName elementName) throws EpiBaseException
	{
		return new FilterNodeIterator(this.childIterator, elementName);
	}

	public NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException
	{
		// Sibling and value queries have no meaning for the root and are rejected.
		throw new TechnicalException("Not supported", false);
	}



	public Object getChildValue(QName elementName, SimpleType valueType,
			Object defaultValue) throws Exception 
	{
		throw new TechnicalException("Not supported", false);
	}

	public Collection<QName> getAttributeNames() throws EpiBaseException 
	{
		throw new TechnicalException("Not supported", false);
	}


	public Object getAttrValue(QName attrName, SimpleType valueType,
			Object defaultValue) throws Exception
	{
		throw new TechnicalException("Not supported", false);
	}

}
