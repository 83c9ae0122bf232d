package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.OrchestraFactoryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Reads one sheet of a workbook into a message: a root element, one line element per row, one
 * child element per column.
 */
public class XLSMessageDeSerializer implements MessageDeSerializer
{
	private static final String EXCELNAMESPACE = "urn:emds:xls";
	/**
	 * SimpleDateFormat is not thread-safe, so each deserializer has its own.
	 */
	private final java.text.SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private final java.text.SimpleDateFormat TIMEFORMAT = new SimpleDateFormat("HH:mm:ss");
	private QName rootName;
	private QName lineName;
	private BasicNamespaceContext namespaces;
	
	private static final String COLUMNPREFIX = "column";
	private List<QName> columnNames;
	private String processScenarioID;
	private XLSDeSerializerConfig config = new XLSDeSerializerConfig();
	// reads a cell's text in isEmptyLine without changing the cell's type
	private final DataFormatter cellText = new DataFormatter();
	
	/**
	 * Generic root, line and column names in the xls namespace, used unless loadTypeRef replaces
	 * them.
	 */
	public XLSMessageDeSerializer()
	{
		this.config = new XLSDeSerializerConfig();
		this.rootName = new QName(EXCELNAMESPACE, "content");
		this.lineName = new QName(EXCELNAMESPACE, "line");
		this.namespaces = new BasicNamespaceContext(EXCELNAMESPACE);
	}
	
	public Message createMessageFromStream(InputStream extStream, Map<String, String> properties, boolean optimizeForMassdata)
		throws EpiBaseException
	{
		MessageConstructor builder = null;

		MessageStore msgStore =
				ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		try
		{
			// Must run before the builder is created, since it may replace the root name and
			// namespaces. Replacements stay on this instance for later calls.
			loadTypeRef();
			Workbook wb = WorkbookFactory.create(extStream);
			Sheet sheet = wb.getSheetAt(config.getSheet());
						
			builder = msgStore.getMessageBuilder(rootName, properties, MessageConstructor.class,
					optimizeForMassdata);
			builder.setNamespaceContext(namespaces);

			int skip = config.getSkip();
			boolean ignoreEmptyCells = config.isIgnoreEmptyCells();

			// getLastRowNum is the zero-based index of the last row, hence the inclusive bound in
			// the loop.
			int rows = sheet.getLastRowNum();
			int cols = getMaxColumns(sheet);

			Row row = null;

			// Skip counts physical row indices from zero. For example, 2 drops rows 0 and 1
			// whatever their content.
			for (int i = skip; i < rows + 1; i++)
			{
				// Rows that were never written come back null and count as empty.
				row = sheet.getRow(i);

				if (config.isIgnoreEmptyLines() && isEmptyLine(row))
				{
					continue;
				}

				// Opened for every kept row and closed after its columns.
				builder.createElement(lineName, null);

				Cell currentCell = null;
				Object cellValue = null;
				boolean isEmpty = false;
				boolean isTyped = config.isTyped();

				for (int col = 0; col < cols; col++)
				{
					cellValue = null;

					if (row != null)
					{
						currentCell = row.getCell(col);
					}

					if (currentCell != null)
					{
						if (isTyped)
						{
							int cellType = getValueType(currentCell);
							if (cellType == Cell.CELL_TYPE_NUMERIC)
							{
								if (isDateCell(currentCell))
								{
									cellValue = getDateTimeString(currentCell.getNumericCellValue());
								}
								else
								{
									// need to differentiate between integer and decimal
									Double d = currentCell.getNumericCellValue();
									// Whole values become plain integers, so 3.0 is written as
									// "3". Going through toString gives 0.1 as "0.1" rather than
									// the exact binary expansion new BigDecimal(double) would
									// produce.
									if(d % 1 == 0.0)
									{
										// double represents an integer in fact
										cellValue = d.longValue() + "";
									}
									else
									{
										// its a real decimal; thus be cautious about precision issues
										cellValue = new java.math.BigDecimal(d.toString());
									}
								}
							}
							else if (cellType == Cell.CELL_TYPE_BOOLEAN)
							{
					            cellValue = currentCell.getBooleanCellValue();
							}
							else if (cellType == Cell.CELL_TYPE_STRING)
							{
								String temp = currentCell.getStringCellValue();
								cellValue = temp;
								// Digit strings such as "42" or "3.5" may be date serials held as
								// text; they are converted only when the cell has a date style.
								if (temp != null && temp.matches("\\d+\\.?\\d*")) 
								{
									// does it really represent a date ?
									if (isDateCell(currentCell))
									{
										cellValue = getDateTimeString(Double.parseDouble(temp));
									}
								}
							}
						}
						else
						{
							// Untyped mode: the cell is switched to text in the loaded workbook
							// and every value is emitted as a string. A text cell keeps its type:
							// POI 3.17 empties an inline string switched to text.
							if (currentCell.getCellType() != Cell.CELL_TYPE_STRING)
							{
								currentCell.setCellType(Cell.CELL_TYPE_STRING);
							}
							cellValue = currentCell.getStringCellValue();
						}
					}

					// A missing cell, a null value, or whitespace-only text counts as empty.
					isEmpty = currentCell == null || cellValue == null || cellValue.toString().trim().length() == 0;

					if (isEmpty && ignoreEmptyCells)
					{
						continue;
					}

					// Generic naming: column0, column1 and so on, by zero-based column index.
					if (columnNames == null)
					{
						builder.addSimpleElement(new QName(EXCELNAMESPACE, COLUMNPREFIX + col), cellValue);
					}
					else
					{
						// With a message type, columns beyond the defined column elements are
						// dropped.
						if (col <= (columnNames.size() - 1))
						{
							builder.addSimpleElement(columnNames.get(col), cellValue);
						}
					}
				}

				builder.closeElement();
			}
			return builder.getMessage();
		}
		catch(IOException e)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_parse_xls-stream"),
					e, true);
		}
		catch(InvalidFormatException e)
		{
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_parse_xls-stream"),
					e, false);
		}
		finally
		{
			// Runs on success too, after getMessage has been taken.
			if(builder != null)
			{
				builder.close();
			}
		}		
	}
	
	/**
	 * A null row is empty. Otherwise the row is empty only if no cell has non-blank text.
	 */
	private boolean isEmptyLine(Row row)
	{
		if(row == null)
		{
			return true;
		}
		
		int lenght = row.getLastCellNum();
		
		Cell currentCell = null;
		String cellValue = null;
		
		for(int col = 0; col < lenght + 1; col++)
		{
			currentCell = row.getCell(col);
			if(currentCell != null)
			{
				// The cell's text as shown; the cell keeps its type for the typed pass.
				cellValue = cellText.formatCellValue(currentCell);
				
				if(cellValue != null && cellValue.trim().length() > 0)
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	public void configure(String processScenarioID,
			MessageSerializationConfig messageDeSerializerConfig)
	{
		this.config = (XLSDeSerializerConfig) messageDeSerializerConfig;
		this.processScenarioID = processScenarioID;
	}
	
	public void resetState() throws EpiBaseException
	{
	}
	
	public List<AdapterDetailInfo> getState() throws EpiBaseException
	{
		return null;
	}
	
	/**
	 * Without a reference the generic names stay. Otherwise the type's first root child defines
	 * the line, and its children define the column names in order. Every one of them must be an
	 * XMLElementDef.
	 */
	private void loadTypeRef() throws EpiBaseException
	{
		Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
		if(msgTypeRef == null)
		{
			// no message type specified => fall back to generic treatment
			return;
		}
		
		PersistenceService persistenceService =
		ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
		
		ProcessScenarioReader scenario =
			persistenceService.getProcessScenarioReader(processScenarioID);
		
		MessageType type = scenario.load(msgTypeRef);
		RootElementDef rootDef = type.getContentTree(scenario);
		
		rootName = rootDef.getName();
		namespaces = rootDef.getNamespaceContext();
		
		XMLElementDef lineDef = (XMLElementDef)rootDef.getChildDefs().get(0);
		lineName = lineDef.getName();
		
		columnNames = new ArrayList<QName>(lineDef.getChildDefCount());
		for(BaseContentDef child : lineDef.getChildDefs())
		{
			XMLElementDef columnDef = (XMLElementDef)child;
			columnNames.add(columnDef.getName());
		}
	}
	
	public String inferEncoding(InputStream extStream)
	{
		return null;
	}

	/**
	 * Largest getLastCellNum over all rows; 0 when no row has cells.
	 */
	private static int getMaxColumns(Sheet s)
	{
		int rows = s.getLastRowNum();
		int maxColumns = 0;
		int length = 0;
		Row row = null;

		for (int i = 0; i < rows + 1; i++)
		{
			row = s.getRow(i);
			if (row != null)
			{
				length = row.getLastCellNum();
			}
			if (length > maxColumns)
			{
				maxColumns = length;
			}
		}

		return maxColumns;
	}

	/**
	 * True if any time field is non-zero in the default time zone, so exactly midnight counts as
	 * date only.
	 */
	private static boolean hasTime(Date date)
	{
		if (date == null)
		{
	    	return false;
		}
		
		Calendar c = Calendar.getInstance();
	    c.setTime(date);

	    if (c.get(Calendar.HOUR_OF_DAY) > 0)
	    {
	    	return true;
	    }
	    
	    if (c.get(Calendar.MINUTE) > 0)
	    {
	    	return true;
	    }
	    
	    if (c.get(Calendar.SECOND) > 0)
	    {
	    	return true;
	    }
	    
	    if (c.get(Calendar.MILLISECOND) > 0)
	    {
	    	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * Excel serials carry the time of day as the fraction. Below 1 only a time is written, e.g.
	 * 0.5 gives "12:00:00". A whole serial gives yyyy-MM-dd. A date with a time gives an XML
	 * dateTime with the default zone's offset. The result stays null if the datatype factory
	 * fails.
	 */
	private String getDateTimeString(double excelDate)
	{
		String result = null;
		Date date = DateUtil.getJavaDate(excelDate);
		
		if (excelDate < 1)
		{
			// that's a time value without a date, so it is written without timezone
			result = TIMEFORMAT.format(date);
		}
		else
		{
			// that's a date value; now, is there any trailing time? If yes, include it
			if(hasTime(date))
			{
				// >= 1 day (and there exists a time part)
				GregorianCalendar c = new GregorianCalendar();
				c.setTime(date);
				try
				{
					result = OrchestraFactoryLoader.newXMLDatatypeFactory().newXMLGregorianCalendar(c).toXMLFormat();
				}
				catch (DatatypeConfigurationException e)
				{
					LogHelper.logError("failed to parse XML gregorian calendar", e);
				}
			}
			else
			{
				// >= 1 day (and there is no time part)
				result = DATEFORMAT.format(date);
			}
		}
		
		return result;
	}

	/**
	 * The type of the cell's value: a formula cell's is the type of its cached result.
	 */
	private static int getValueType(Cell cell)
	{
		return cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
	}

	/**
	 * Only numeric cells and numeric-text cells can be dates, a formula cell by its cached result.
	 * Text that does not parse as a double throws NumberFormatException. The value must also be a
	 * valid Excel date in a date format.
	 */
	public static boolean isDateCell(Cell cell)
	{
		if(cell == null)
		{
			return false;	
		}
		
		double doubleValue = 0;
		int cellType = getValueType(cell);
		if(cellType == Cell.CELL_TYPE_NUMERIC)
		{
			doubleValue = cell.getNumericCellValue();
		}
		else if(cellType == Cell.CELL_TYPE_STRING)
		{
			doubleValue = Double.parseDouble(cell.getStringCellValue());
		}
		else
		{
			return false; // no other cell types could be date
		}

		if (DateUtil.isValidExcelDate(doubleValue))
		{
			CellStyle style = cell.getCellStyle();

			if (style == null)
			{
				return false; // double is valid date - but cell has no date style => no date
			}
			else
			{
				return DateUtil.isADateFormat(style.getDataFormat(), style.getDataFormatString()); 
			}
		}
		
		return false; // no valid excel date => no date
	}
}
