package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Parse flags of the XML deserializer: text after the root element and a document type declaration
 * may be ignored. Both are off by default.
 */
public class XMLDeSerializerConfig extends MessageSerializationConfig
{
	private static final long serialVersionUID = 1L;
	private boolean ignoreTrailingText;
	private boolean ignoreDoctype;

	public boolean isIgnoreTrailingText()
	{
		return ignoreTrailingText;
	}

	public void setIgnoreTrailingText(boolean ignoreTrailingText)
	{
		this.ignoreTrailingText = ignoreTrailingText;
	}

	public boolean isIgnoreDoctype()
	{
		return ignoreDoctype;
	}

	public void setIgnoreDoctype(boolean ignoreDoctype)
	{
		this.ignoreDoctype = ignoreDoctype;
	}
}
