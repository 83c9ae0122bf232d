package emds.epi.impl.adapter.stream.csv;

import javax.xml.namespace.QName;

/**
 * Column information, name of the column and whether it is optional
 */
public class ColumnDef 
{
	final QName name;
	/**
	 * Only consulted when column names are not generic and empty fields are skipped.
	 */
	final boolean optional;


	public ColumnDef(QName name, boolean optional)
	{
		this.name = name;
		this.optional = optional;
	}
	
	public ColumnDef(QName name)
	{
		this(name, false);
	}

	public QName getName() 
	{
		return name;
	}

	public boolean isOptional() {
		return optional;
	}
}
