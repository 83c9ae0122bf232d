package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * Output settings of the XML serializer: encoding (UTF-8 unless set), a fixed document type
 * declaration or the one of the message properties, a processing instruction, newlines, entity
 * escapes and the default namespace; the serializer type name tells which serializer writes.
 */
public class XMLSerializerConfig extends MessageSerializationConfig
{
	private static final long serialVersionUID = 1L;
	private String serializerTypeName;
	private String encoding = "UTF-8";
	/**
	 * Null: no declaration.
	 */
	private String dtDeclaration;
	private boolean useDoctypeFromMsgProps;
	/**
	 * Null: no processing instruction.
	 */
	private String processingInstruction;
	private boolean insertNewlines;
	private boolean writeEntityEscapes;
	private boolean useDefaultNamespace;

	public String getSerializerTypeName()
	{
		return serializerTypeName;
	}

	public void setSerializerTypeName(String serializerTypeName)
	{
		this.serializerTypeName = serializerTypeName;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getDtDeclaration()
	{
		return dtDeclaration;
	}

	public void setDtDeclaration(String dtDeclaration)
	{
		this.dtDeclaration = dtDeclaration;
	}

	public boolean isUseDoctypeFromMsgProps()
	{
		return useDoctypeFromMsgProps;
	}

	public void setUseDoctypeFromMsgProps(boolean useDoctypeFromMsgProps)
	{
		this.useDoctypeFromMsgProps = useDoctypeFromMsgProps;
	}

	public String getProcessingInstruction()
	{
		return processingInstruction;
	}

	public void setProcessingInstruction(String processingInstruction)
	{
		this.processingInstruction = processingInstruction;
	}

	public boolean isInsertNewlines()
	{
		return insertNewlines;
	}

	public void setInsertNewlines(boolean insertNewlines)
	{
		this.insertNewlines = insertNewlines;
	}

	public boolean isWriteEntityEscapes()
	{
		return writeEntityEscapes;
	}

	public void setWriteEntityEscapes(boolean writeEntityEscapes)
	{
		this.writeEntityEscapes = writeEntityEscapes;
	}

	public boolean isUseDefaultNamespace()
	{
		return useDefaultNamespace;
	}

	public void setUseDefaultNamespace(boolean useDefaultNamespace)
	{
		this.useDefaultNamespace = useDefaultNamespace;
	}
}
