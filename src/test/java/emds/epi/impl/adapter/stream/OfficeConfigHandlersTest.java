/*
 * Round-trips the XLS, PDF and XML deserializer configs through their serialization handlers and
 * reads a version-0 XML stream built by hand. Each round trip reads the written bytes into a new
 * config, so only those bytes connect the original and the copy.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.MessageParseConfigHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The config handlers of the XLS, PDF and XML deserializers: write, read back into a new config.
 */
class OfficeConfigHandlersTest
{
  /**
   * Writes config with the handler, reads the bytes into copy and returns copy typed as the
   * caller's config class. The caller passes the handler that matches that class.
   */
  private static <C extends MessageSerializationConfig> C roundTrip(MessageParseConfigHandler handler, C config, C copy) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler.writeToExternal(config, out);
    handler.readFromExternal(copy, new ByteArrayInputStream(out.toByteArray()));
    return copy;
  }

  @Test
  void xlsConfigReadsBackWhatWasWritten() throws Exception
  {
    XLSDeSerializerConfig config = new XLSDeSerializerConfig();
    config.setEncoding("UTF-8");
    config.setSheet(2);
    config.setSkip(3);
    config.setIgnoreEmptyLines(false);
    config.setIgnoreEmptyCells(false);
    config.setMsgTypeRef(ExcelAdaptersTest.SHEET);
    config.setTyped(true);
    XLSDeSerializerConfig copy = roundTrip(new XLSDeSerializerConfigSerialization(), config, new XLSDeSerializerConfig());
    assertEquals(Arrays.asList("UTF-8", 2, 3, false, false, ExcelAdaptersTest.SHEET, true), Arrays.asList(copy.getEncoding(),
        copy.getSheet(), copy.getSkip(), copy.isIgnoreEmptyLines(), copy.isIgnoreEmptyCells(), copy.getMsgTypeRef(), copy.isTyped()));
  }

  @Test
  void pdfConfigReadsBackWhatWasWritten() throws Exception
  {
    PDFDeSerializerConfig config = new PDFDeSerializerConfig();
    config.setCreateOneElementPerPage(false);
    config.setAdjustToXML10Characters(true);
    PDFDeSerializerConfig copy = roundTrip(new PDFDeSerializerConfigSerialization(), config, new PDFDeSerializerConfig());
    // The two PDF flags are set to opposite values, so a swap of the two fields when writing or
    // reading would fail the assertion.
    assertEquals(Arrays.asList(false, true), Arrays.asList(copy.isCreateOneElementPerPage(), copy.isAdjustToXML10Characters()));
  }

  @Test
  void xmlConfigReadsBackWhatWasWrittenAndVersion0WithoutDoctypeFlag() throws Exception
  {
    XMLDeSerializerConfig config = new XMLDeSerializerConfig();
    config.setIgnoreTrailingText(true);
    config.setIgnoreDoctype(true);
    XMLDeSerializerConfig copy = roundTrip(new XMLDeSerializerConfigSerialization(), config, new XMLDeSerializerConfig());
    assertEquals(Arrays.asList(true, true), Arrays.asList(copy.isIgnoreTrailingText(), copy.isIgnoreDoctype()));
    copy = new XMLDeSerializerConfig();
    // A stream of two bytes: version 0 followed by one flag. It comes back as ignore-trailing-text
    // true, and the doctype flag, which that version does not carry, comes out false.
    new XMLDeSerializerConfigSerialization().readFromExternal(copy, new ByteArrayInputStream(new byte[] { 0, 1 }));
    assertEquals(Arrays.asList(true, false), Arrays.asList(copy.isIgnoreTrailingText(), copy.isIgnoreDoctype()));
  }
}
