/*
 * Models one CSV line and, through its second constructor, each of its column values as a leaf.
 * Column children are built lazily by assertChildren, the first time getChildren or getChildValue
 * is called. That step fills two things: a list of leaf nodes for iteration and a name-to-value
 * map for direct lookups. Columns are named either by position or by walking the column
 * definitions, and the skipEmptyFields flag controls which empty fields are dropped.
 */
package emds.epi.impl.adapter.stream.csv;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.data.FilterNodeIterator;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/** 
 * 
 * Node wrapper for a csv line. Can only handle data if all column have a name
 */
public class StructuredNodeCSV implements StructuredNode
{
	private final QName name;
	private final String value;
	private final List<ColumnDef> columnDefs;
	private final boolean genericColumnNames;
	private final boolean skipEmptyFields;
	private final String[] data;
	/**
	 * When a column name occurs twice, the map keeps the last value while the children list keeps
	 * both entries.
	 */
	private final Map<QName, String> dataMap;
	
	private final List<StructuredNode> children;
	
	public StructuredNodeCSV(QName name, String[] data, List<ColumnDef> columnDefs,  boolean genericColumnNames, boolean skipEmptyFields)
	{
		this.name = name;
		this.columnDefs = columnDefs;
		this.genericColumnNames = genericColumnNames;
		this.skipEmptyFields = skipEmptyFields;
		this.data = data;
		this.dataMap = new HashMap<QName, String>();
		this.children = new ArrayList<StructuredNode>();
		this.value = null;
	}
	
	/**
	 * Leaf constructor: data stays null, so hasChildren is false and the children list is the
	 * immutable empty list.
	 */
	public StructuredNodeCSV(QName name, String value)
	{
		this.name = name;
		this.value = value;
		this.columnDefs = null;
		this.data = null;
		this.dataMap = null;
		this.children = Collections.emptyList();
		this.genericColumnNames = false;
		this.skipEmptyFields = false;
	}
	
	public StructuredNode getParent() throws Exception {
		throw new ConfigurationException("getParent is not supported from StructuredNodeCSV");
	}

	public QName getName() {
		return name;
	}

	public boolean hasChildren() 
	{
		// Leaf nodes and lines without fields report no children, which keeps assertChildren from
		// ever touching a null data array.
		return this.data != null && this.data.length > 0;
	}

	public Object getNodeValue(SimpleType valueType, Object defaultValue)	throws Exception 
	{
		if (this.value != null)
			return valueType.cast(this.value);
		else
			return valueType.cast(defaultValue);
	}
	
	private void assertChildren()
	{
		// Children are built once and then cached; if every field was skipped, the list stays
		// empty and is rebuilt on the next call.
		if (this.children.isEmpty())
		{
			int index;
			int maxIndex = this.data.length-1;
					
			// Positional mode walks the fields and takes each field's definition by index, so
			// columnDefs needs at least as many entries as the line has fields.
			if (this.genericColumnNames)
			{
				for (index = 0; index <= maxIndex; index++)
				{
					ColumnDef columnDef = columnDefs.get(index);
					
					String columnValue = this.data[index];
					
					// Here any empty field is dropped when skipping is on, whether or not its
					// column is optional.
					if (!this.skipEmptyFields || !columnValue.isEmpty())
					{
						QName columnName = columnDef.getName();
						
						StructuredNodeCSV node = new StructuredNodeCSV(columnName, columnValue);
						
						this.children.add(node);
						dataMap.put(columnName, columnValue);
					}
				}
			}
			else
			{
				// Defined-columns mode walks the definitions instead: extra fields are ignored and
				// missing trailing fields get null. For example, with three definitions and data
				// ["a","b"], the third child has a null value.
				index = 0;
				
				for (ColumnDef columnDef : columnDefs)
				{
					String columnValue = null;
					
					if (index <= maxIndex)
						columnValue = this.data[index];
					
					index++;
					
					// Only optional columns may be skipped; an empty mandatory column still gets a
					// leaf whose value is empty or null.
					if (this.skipEmptyFields && (columnValue == null || columnValue.isEmpty()) && columnDef.isOptional())
						continue;
					
					QName columnName = columnDef.getName();
					StructuredNodeCSV node = new StructuredNodeCSV(columnName, columnValue);
					
					this.children.add(node);
					dataMap.put(columnName, columnValue);
				}
			}
		}
	}

	public NodeIterator getChildren() throws EpiBaseException 
	{
		// A leaf yields an iterator over its empty list.
		if (hasChildren())
			assertChildren();
		
		return new ArrayListNodeIterator(this.children);
	}

	public NodeIterator selectChildren(QName elementName) throws EpiBaseException 
	{
		return new FilterNodeIterator(getChildren(), elementName);
	}

	public NodeIterator selectNextSiblings(QName elementName) throws EpiBaseException 
	{
		throw new ConfigurationException("selectNextSiblings is not supported from StructuredNodeCSV");
	}
	
	public Object getChildValue(QName elementName, SimpleType valueType, Object defaultValue) throws Exception
	{
		if (hasChildren())
		{
			assertChildren();
			
			String value = this.dataMap.get(elementName);
			
			// A missing or skipped column gives null rather than defaultValue; the default is used
			// only when the line has no fields.
			if (value == null)
				return null;
			else
				return valueType.cast(value);
		}
		else
		{
			return valueType.cast(defaultValue);
		}
	}

	public Collection<QName> getAttributeNames() throws EpiBaseException
	{
		// A new empty list is returned on every call, because CSV columns carry no attributes.
		return new ArrayList<QName>();
	}

	public Object getAttrValue(QName attrName, SimpleType valueType, Object defaultValue) throws Exception
	{
		return defaultValue;
	}

}
