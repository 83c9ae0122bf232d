package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Content type of binary input: automatic (no primary type set) or fixed by primary type, sub type
 * and, optionally, charset.
 */
public class BinaryDeSerializerConfig extends MessageSerializationConfig
{
	private static final long serialVersionUID = 1L;
	private String primaryType;
	private String subType;
	/**
	 * Null or empty: no charset parameter.
	 */
	private String charset;

	public boolean isAutomaticContent()
	{
		return primaryType == null;
	}

	/**
	 * The fixed content type, or the base's default in automatic mode.
	 */
	@Override
	public String getDefaultContentType()
	{
		if(isAutomaticContent())
			return super.getDefaultContentType();
		return toContentType(primaryType, subType, charset);
	}

	public void setPrimaryType(String primaryType)
	{
		this.primaryType = primaryType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	/**
	 * "primary/sub", with "; charset=..." when a charset is given, e.g. "text/plain; charset=UTF-8".
	 */
	public static String toContentType(String primary, String sub, String charset)
	{
		String contentType = primary + "/" + sub;
		if(charset != null && charset.length() > 0)
			contentType += "; charset=" + charset;
		return contentType;
	}
}
