package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

/**
 * Konfigurationsklasse für den {@link emds.epi.impl.adapter.stream.ExcelSerializer ExcelSerializer}
 */
public class ExcelSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults: sheet "Sheet1", XLS format, no header line.
	 */
	private String sheetName = "Sheet1";
	private ExcelSerializer.ExcelFormat format = ExcelSerializer.ExcelFormat.XLS; 
	/**
	 * Optional. Null makes the serializer work in generic mode.
	 */
	private Reference<MessageType> msgTypeRef;
    private boolean writeHeadLine = false;
	
    /* (non-Javadoc)
     * @see emds.epi.decl.modell.MessageSerializationConfig#getReferenceElements(emds.epi.decl.modell.ProcessScenarioReader, java.util.List)
     */
    @Override
    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList)
    {
        // The message type is added next to the superclass's references so that it is available
        // when the serializer loads it.
        super.getReferenceElements(scenario, referenceList);
        if(msgTypeRef != null)
        	referenceList.add(msgTypeRef);
    }

	/**
	 * @return the sheetName
	 */
	public String getSheetName()
	{
		return sheetName;
	}

	/**
	 * @param sheetName the sheetName to set
	 */
	public void setSheetName(String sheetName)
	{
		this.sheetName = sheetName;
	}

	/**
	 * @return the format
	 */
	public ExcelSerializer.ExcelFormat getFormat()
	{
		return format;
	}

	/**
	 * @param format the format to set
	 */
	public void setFormat(ExcelSerializer.ExcelFormat format)
	{
		this.format = format;
	}

	/* (non-Javadoc)
	 * @see emds.epi.impl.adapter.stream.MessageTypeSerializerConfig#getMsgTypeRef()
	 */
	public Reference<MessageType> getMsgTypeRef()
	{
		return msgTypeRef;
	}

	/**
	 * @param msgTypeRef the msgTypeRef to set
	 */
	public void setMsgTypeRef(Reference<MessageType> msgTypeRef)
	{
		this.msgTypeRef = msgTypeRef;
	}

	/**
	 * @return the writeHeadLine
	 */
	public boolean isWriteHeadLine()
	{
		return writeHeadLine;
	}

	/**
	 * @param writeHeadLine the writeHeadLine to set
	 */
	public void setWriteHeadLine(boolean writeHeadLine)
	{
		this.writeHeadLine = writeHeadLine;
	}

	/**
	 * A message type is not required, because the serializer can also write without one.
	 */
	public boolean needsMessageType()
	{
		return false;
	}
}
