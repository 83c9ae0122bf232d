/*
 * Writes a message whose content is available as a StructuredValue into a single Excel sheet: each
 * child of the root becomes a row, and each cell is written as a string. The columns come either
 * from a configured message type, loaded into columnNames by loadTypeRef at the start of every
 * serialization, or, when no type is set, from each line's own children in order. configure must
 * come first, since it supplies the config and the scenario ID used to load the type. The
 * configured format chooses between an in-memory HSSF workbook for xls and a streaming SXSSF
 * workbook for xlsx, which is disposed in the finally block.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.type.SimpleTypes;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelSerializer implements MessageSerializer
{
	/**
	 * Selects the workbook class in serializeMessage and the ending returned by
	 * getDefaultFileEnding.
	 */
	public enum ExcelFormat{XLS, XLSX}
	/**
	 * The default instance lets getDefaultFileEnding answer "xls" even before configure.
	 */
	private ExcelSerializerConfig config = new ExcelSerializerConfig();
	/**
	 * Null means generic mode, where columns are taken from each line's children.
	 */
	private List<QName> columnNames;
	private String processScenarioID;
	
	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#configure(java.lang.String, emds.epi.decl.modell.MessageSerializationConfig)
	 */
	public void configure(String scenarioId, MessageSerializationConfig messageSerializerConfig)	throws EpiBaseException
	{
		this.config = (ExcelSerializerConfig)messageSerializerConfig;
		this.processScenarioID=scenarioId;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#serializeMessage(emds.epi.decl.server.message.Message, java.io.OutputStream, java.util.Map)
	 */
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties)
			throws EpiBaseException
	{
		serializeMessage(msgOut, out, requestProperties, null);
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#serializeMessage(emds.epi.decl.server.message.Message, java.io.OutputStream, java.util.Map, emds.epi.decl.server.communicationengine.HeaderCallback)
	 */
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties, HeaderCallback header) throws EpiBaseException
	{
		// Must run before the generic check below, so that a configured message type switches to
		// column-based output.
		loadTypeRef();
		StructuredValue structValue = msgOut.getContent(StructuredValue.class);
		// Checked before any workbook exists, so no cleanup beyond the finally block is needed.
		if(structValue == null)
			throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_the_excel_serialization"), false);
		Workbook wb = null;
		if(config.getFormat()== ExcelFormat.XLS)
			wb = new HSSFWorkbook();
		else 
			wb = new SXSSFWorkbook(10);
	    
	    try
	    {
		    Sheet sheet = wb.createSheet(config.getSheetName());
		    StructuredNode root = structValue.getRoot();
		    NodeIterator lineIterator = root.getChildren();
		    Row row = null;
		    Cell cell = null;
		    int rowCount = 0;
		    int cellCount = 0;
		    boolean generic = columnNames == null;
		    // A head line needs known column names, so in generic mode it is skipped even when
		    // enabled. When it is written it takes row 0, and data starts at row 1.
		    if(!generic && config.isWriteHeadLine())
		    {
			    row = sheet.createRow(rowCount);
			    for(QName column : this.columnNames)
			    {
			    	cell = row.createCell(cellCount);
			    	cell.setCellType(Cell.CELL_TYPE_STRING);
			    	cell.setCellValue(column.getLocalPart());
			    	cellCount++;
			    }
			    rowCount++;
		    }
		    while(lineIterator.hasNext())
		    {
		    	// Each row starts at column 0 again.
		    	cellCount = 0;
			    row = sheet.createRow(rowCount);
			    StructuredNode line = lineIterator.next();
			    if(generic)
			    {
			    	// Generic rows take every child in document order, so rows may differ in
			    	// width, e.g. a line with 2 children fills cells 0 and 1 only.
			    	NodeIterator columnIterator = line.getChildren();
			    	while(columnIterator.hasNext())
			    	{
			    		StructuredNode column = columnIterator.next();
			    		String value = column.getNodeValue(SimpleTypes.STRING, "");
			    		cell = row.createCell(cellCount);
			        	cell.setCellType(Cell.CELL_TYPE_STRING);
			        	cell.setCellValue(value);
			        	cellCount++;
			    	}
			    }
			    else
			    {
				    for(QName column : this.columnNames)
				    {
				    	// A line missing a typed column gets "" in that cell, so columns stay
				    	// aligned. Children not named in the type are not written.
				    	String value = line.getChildValue(column, SimpleTypes.STRING, "");
				    	cell = row.createCell(cellCount);
			        	cell.setCellType(Cell.CELL_TYPE_STRING);
			        	cell.setCellValue(value);
				    	cellCount++;
				    }
			    }
			    rowCount++;
		    }
	    	// The whole sheet is built before anything reaches the stream.
	    	wb.write(out);
	    }
	    catch(EpiBaseException e)
	    {
	    	LogHelper.logError("Failed to write Excel-Message to stream", e);
	    	// Framework exceptions pass through unchanged; every other exception is logged and
	    	// wrapped below.
	    	throw e;
	    }
	    catch(Exception e)
	    {
	    	LogHelper.logError("Failed to write Excel-Message to stream", e);
	    	throw new TechnicalException(e, true);
	    }
	    finally
	    {
	    	// The content is closed on every path once it has been obtained.
	    	ResourceHelper.close(structValue);
	    	// Only the streaming workbook has temporary files to remove. The cast holds because
	    	// the same format test chose the workbook class above.
	    	if(wb != null && config.getFormat() != ExcelFormat.XLS)
	    		((SXSSFWorkbook)wb).dispose();
	    }
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#getContentType()
	 */
	public String getContentType()
	{
		// The same content type is reported for both xls and xlsx.
		return "application/vnd.ms-excel";
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#getDefaultFileEnding()
	 */
	public String getDefaultFileEnding()
	{
		return (this.config.getFormat() == ExcelFormat.XLS)?"xls":"xlsx";
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#getCharsetName()
	 */
	public String getCharsetName()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#resetState()
	 */
	public void resetState() throws EpiBaseException
	{
	}

	/* (non-Javadoc)
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#getState()
	 */
	public List<AdapterDetailInfo> getState() throws EpiBaseException
	{
		return null;
	}
	
	/**
	 * Resolves the configured type through the persistence service. The first child definition of
	 * the root is taken as the line element, and that element's child names, in definition order,
	 * become the columns. Each of these definitions is cast to XMLElementDef.
	 */
	private void loadTypeRef() throws EpiBaseException
	{
		Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
		if(msgTypeRef == null)
			return;
		PersistenceService persistenceService = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		ProcessScenarioReader scenario = persistenceService.getProcessScenarioReader(processScenarioID);
		MessageType type = scenario.load(msgTypeRef);
		RootElementDef rootDef = type.getContentTree(scenario);
		XMLElementDef lineDef = (XMLElementDef)rootDef.getChildDefs().get(0);
		columnNames = new ArrayList<QName>(lineDef.getChildDefCount());
		for(BaseContentDef child : lineDef.getChildDefs())
		{
			XMLElementDef columnDef = (XMLElementDef)child;
			columnNames.add(columnDef.getName());
		}
	}

	/**
	 * Output is raw workbook bytes, which is why getCharsetName returns null.
	 */
	public boolean isBinary()
	{
		return true;
	}

	public void setTargetIsCreatedNew(boolean writeIt)
	{
	}

}
