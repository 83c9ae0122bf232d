/*
 * Tests the Excel serializer and the XLS/XLSX deserializer end to end with Apache POI. message
 * parses XML into a namespace-aware DOMMessage, and serialize writes it out, then reads the bytes
 * back as a workbook. workbook fills a sheet with known cell kinds and saves it, and deserialize
 * parses those bytes and prints the message through xml. Results are compared as lists of cell
 * strings or as XML text.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.message.DOMRepresentation;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.messagestore.DOMMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * The Excel serializer and the XLS deserializer configured and run as the engine runs them, on the
 * message type src/test/resources/excel/sheet.xsd: sheet/row/(name, qty?, paid?, day?) in urn:sheet.
 */
class ExcelAdaptersTest
{
  static final String SCENARIO = "src/test/resources/excel";
  static final Reference<MessageType> SHEET = new Reference<MessageType>(SCENARIO, MessageType.class, "sheet");
  /**
   * The first row carries an element, extra, that the type lacks. The second gives paid before
   * name and has no qty.
   */
  private static final String FRUIT = "<s:sheet xmlns:s='urn:sheet'><s:row><s:name>apple</s:name><s:qty>3</s:qty><s:extra>x</s:extra></s:row>"
      + "<s:row><s:paid>true</s:paid><s:name>pear</s:name></s:row></s:sheet>";

  static DOMMessage message(String xml) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Without namespace awareness the s: prefix would not bind elements to urn:sheet in the DOM.
    factory.setNamespaceAware(true);
    return new DOMMessage(factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
        new HashMap<String, String>());
  }

  static String xml(Message message) throws Exception
  {
    javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter xml = new StringWriter();
    transformer.transform(new DOMSource(message.getContent(DOMRepresentation.class).getDocument()), new StreamResult(xml));
    return xml.toString();
  }

  private static Sheet serialize(ExcelSerializerConfig config, String xml) throws Exception
  {
    ExcelSerializer serializer = new ExcelSerializer();
    serializer.configure(SCENARIO, config);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(message(xml), out, new HashMap<String, Object>());
    // WorkbookFactory detects XLS or XLSX from the bytes, so one helper serves both formats.
    return WorkbookFactory.create(new ByteArrayInputStream(out.toByteArray())).getSheetAt(0);
  }

  private static List<List<String>> rows(Sheet sheet)
  {
    List<List<String>> rows = new ArrayList<List<String>>();
    for (Row row : sheet)
    {
      List<String> cells = new ArrayList<String>();
      for (Cell cell : row)
        cells.add(cell.getStringCellValue());
      rows.add(cells);
    }
    return rows;
  }

  @Test
  void serializerWritesXlsAndXlsxWithHeaderFromType() throws Exception
  {
    for (ExcelSerializer.ExcelFormat format : ExcelSerializer.ExcelFormat.values())
    {
      ExcelSerializerConfig config = new ExcelSerializerConfig();
      config.setFormat(format);
      config.setSheetName("Fruit");
      config.setMsgTypeRef(SHEET);
      config.setWriteHeadLine(true);
      Sheet sheet = serialize(config, FRUIT);
      assertEquals("Fruit", sheet.getSheetName());
      // With a type, the header lists the type's elements in order and extra is dropped. Pear's
      // paid lands in the third column, and missing values appear as empty cells.
      assertEquals(Arrays.asList(Arrays.asList("name", "qty", "paid", "day"), Arrays.asList("apple", "3", "", ""),
          Arrays.asList("pear", "", "true", "")), rows(sheet), format.name());
    }
  }

  @Test
  void serializerWithoutTypeWritesEachLinesChildrenAndNoHeader() throws Exception
  {
    ExcelSerializerConfig config = new ExcelSerializerConfig();
    config.setWriteHeadLine(true);
    // Without a type, each row lists its children in document order, extra included, and no header
    // is written although writeHeadLine is true.
    assertEquals(Arrays.asList(Arrays.asList("apple", "3", "x"), Arrays.asList("true", "pear")), rows(serialize(config, FRUIT)));
  }

  /**
   * Row 0 a heading, row 1 a string, a decimal, a boolean, a date, a time, a whole number and a
   * date with a time, row 2 missing, row 3 a string, an empty string and a number in column 5.
   */
  private static ByteArrayInputStream workbook(Workbook wb) throws Exception
  {
    Sheet sheet = wb.createSheet();
    sheet.createRow(0).createCell(0).setCellValue("heading");
    Row row = sheet.createRow(1);
    row.createCell(0).setCellValue("apple");
    row.createCell(1).setCellValue(3.5);
    row.createCell(2).setCellValue(true);
    // A null format leaves the default style, so 2.0 is read as the whole number 2.
    String[] formats = { "yyyy-mm-dd", "hh:mm:ss", null, "yyyy-mm-dd hh:mm" };
    // Month 0 is January in GregorianCalendar, and half a day, 0.5, formatted as time reads
    // 12:00:00.
    Object[] values = { new GregorianCalendar(2024, 0, 31).getTime(), 0.5, 2.0, new GregorianCalendar(2024, 0, 31, 12, 30).getTime() };
    for (int i = 0; i < formats.length; i++)
    {
      Cell cell = row.createCell(3 + i);
      if (values[i] instanceof Double)
        cell.setCellValue((Double) values[i]);
      else
        cell.setCellValue((java.util.Date) values[i]);
      if (formats[i] != null)
      {
        CellStyle style = wb.createCellStyle();
        style.setDataFormat(wb.getCreationHelper().createDataFormat().getFormat(formats[i]));
        cell.setCellStyle(style);
      }
    }
    row = sheet.createRow(3);
    row.createCell(0).setCellValue("pear");
    // An empty string in column 2 and no cell in column 1 show how empty cells are kept or
    // dropped.
    row.createCell(2).setCellValue("");
    // Column 5 lies past the four columns of the sheet type.
    row.createCell(5).setCellValue(7);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    wb.write(out);
    return new ByteArrayInputStream(out.toByteArray());
  }

  private static String deserialize(XLSDeSerializerConfig config, Workbook wb) throws Exception
  {
    XLSMessageDeSerializer deserializer = new XLSMessageDeSerializer();
    deserializer.configure(SCENARIO, config);
    return xml(deserializer.createMessageFromStream(workbook(wb), new HashMap<String, String>(), false));
  }

  @Test
  void deserializerReadsXlsAndXlsxTyped() throws Exception
  {
    for (Workbook wb : new Workbook[] { new HSSFWorkbook(), new XSSFWorkbook() })
    {
      XLSDeSerializerConfig config = new XLSDeSerializerConfig();
      config.setSkip(1);
      // Skip 1 drops the heading row. Because empty lines are kept, the missing row 2 comes out as
      // an empty line element.
      config.setIgnoreEmptyLines(false);
      config.setTyped(true);
      // Row 3's empty string in column 2 is absent from the output, so empty cells are dropped
      // unless configured otherwise.
      assertEquals("<content xmlns=\"urn:emds:xls\"><line><column0>apple</column0><column1>3.5</column1><column2>true</column2>"
          + "<column3>2024-01-31</column3><column4>12:00:00</column4><column5>2</column5><column6>2024-01-31T12:30:00</column6></line>"
          + "<line/><line><column0>pear</column0><column5>7</column5></line></content>",
          deserialize(config, wb).replaceAll("(T12:30:00)[^<]+", "$1"), wb.getClass().getSimpleName());
    }
  }

  /**
   * Default empty line handling: the serializer's XLSX (inline strings) with its three columns and
   * no more, and a typed row that starts with a boolean, then formulas that give a number, a text
   * and a date (workbook() adds its sheet behind).
   */
  @Test
  void deserializerReadsSerializedXlsxAndTypedRowsWithDefaultOptions() throws Exception
  {
    ExcelSerializerConfig xlsx = new ExcelSerializerConfig();
    xlsx.setFormat(ExcelSerializer.ExcelFormat.XLSX);
    XLSDeSerializerConfig config = new XLSDeSerializerConfig();
    // With empty cells kept, the second row, written as two cells, comes back with an empty
    // column2 and no fourth column.
    config.setIgnoreEmptyCells(false);
    assertEquals("<content xmlns=\"urn:emds:xls\"><line><column0>apple</column0><column1>3</column1><column2>x</column2></line>"
        + "<line><column0>true</column0><column1>pear</column1><column2/></line></content>",
        deserialize(config, serialize(xlsx, FRUIT).getWorkbook()));
    Workbook wb = new HSSFWorkbook();
    Row row = wb.createSheet().createRow(0);
    row.createCell(0).setCellValue(true);
    row.createCell(1).setCellFormula("1+2");
    row.createCell(2).setCellFormula("\"a\"&\"b\"");
    row.createCell(3).setCellFormula("DATE(2024,1,31)");
    row.getCell(3).setCellStyle(wb.createCellStyle());
    row.getCell(3).getCellStyle().setDataFormat(wb.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
    // evaluateAll caches each formula's result. The deserializer reports those results, 3, ab and
    // the date, not the formula text.
    wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
    // A fresh config where only typed is set, so row 0 is read with no skip.
    config = new XLSDeSerializerConfig();
    config.setTyped(true);
    assertEquals("<content xmlns=\"urn:emds:xls\"><line><column0>true</column0><column1>3</column1><column2>ab</column2>"
        + "<column3>2024-01-31</column3></line></content>", deserialize(config, wb));
  }

  @Test
  void deserializerWithTypeDropsEmptyLinesAndExtraColumnsAndKeepsEmptyCells() throws Exception
  {
    XLSDeSerializerConfig config = new XLSDeSerializerConfig();
    config.setSkip(1);
    config.setIgnoreEmptyCells(false);
    config.setMsgTypeRef(SHEET);
    // Without typed set, the boolean prints as TRUE and the date as its day number 45322. The
    // missing row 2 and the columns past day are gone. Row 3's missing qty, empty paid and missing
    // day stay as empty elements.
    assertEquals("<sheet xmlns=\"urn:sheet\"><row><name>apple</name><qty>3.5</qty><paid>TRUE</paid><day>45322</day></row>"
        + "<row><name>pear</name><qty/><paid/><day/></row></sheet>", deserialize(config, new HSSFWorkbook()));
  }
}
