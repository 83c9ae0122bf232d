/*
 * Builds a two-page PDF in memory with iText, one paragraph per page, and deserializes it once
 * with one element per page off and once with it on.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The PDF deserializer on a PDF of two pages made with the PDF library.
 */
class PDFDeSerializerTest
{
  @Test
  void givesOneContentPerPageOrOneForTheWholeText() throws Exception
  {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    Document document = new Document();
    PdfWriter.getInstance(document, pdf);
    document.open();
    document.add(new Paragraph("first page"));
    document.newPage();
    document.add(new Paragraph("second page"));
    document.close();
    // With the flag off, the text of both pages runs together with no separator; with it on, each
    // content element carries its 1-based page number.
    String[] expected = { "<content><text>first pagesecond page</text></content>",
        "<content><page>1</page><text>first page</text></content><content><page>2</page><text>second page</text></content>" };
    for (boolean perPage : new boolean[] { false, true })
    {
      PDFDeSerializerConfig config = new PDFDeSerializerConfig();
      config.setCreateOneElementPerPage(perPage);
      PDFDeSerializer deserializer = new PDFDeSerializer();
      deserializer.configure(ExcelAdaptersTest.SCENARIO, config);
      // The flag picks the expected string (index 1 when per page), and both strings are wrapped
      // in the pdf root of the urn:emds:pdf namespace.
      assertEquals("<pdf xmlns=\"urn:emds:pdf\">" + expected[perPage ? 1 : 0] + "</pdf>", ExcelAdaptersTest.xml(
          deserializer.createMessageFromStream(new ByteArrayInputStream(pdf.toByteArray()), new HashMap<String, String>(), false)));
    }
  }
}
