/*
 * Serializes hand-written AQDF XML with an AQDFMessageSerializer configured on the Excel test
 * scenario, and compares the resulting ISO-8859-1 text.
 */
package emds.epi.impl.adapter.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The AQDF serializer on messages of parts (TEIL) and characteristics (MERKMAL).
 */
class AQDFMessageSerializerTest
{
  private static String serialize(String xml) throws Exception
  {
    AQDFMessageSerializer serializer = new AQDFMessageSerializer();
    serializer.configure(ExcelAdaptersTest.SCENARIO, new AQDFSerializerConfig());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    serializer.serializeMessage(ExcelAdaptersTest.message(xml), out, new HashMap<String, Object>());
    return out.toString("ISO-8859-1");
  }

  @Test
  void writesCountLineAndOneLinePerValue() throws Exception
  {
    // Three MERKMAL in all give K0100 3. Each value line holds its key, '/' and a number: the
    // part's position for K1001 (P2 is /2), the characteristic's position within its part for
    // K2001 (M3 is /1 again), or the key attribute where there is one (K2002/7).
    assertEquals("K0100 3\r\nK1001/1 P1\r\nK2001/1 M1\r\nK2001/2 M2\r\nK2002/7 x\r\nK1001/2 P2\r\nK2001/1 M3\r\n",
        serialize("<AQDF><TEIL><K1001>P1</K1001><MERKMAL><K2001>M1</K2001></MERKMAL><MERKMAL><K2001>M2</K2001><K2002 key='7'>x</K2002></MERKMAL></TEIL>"
            + "<TEIL><K1001>P2</K1001><MERKMAL><K2001>M3</K2001></MERKMAL></TEIL></AQDF>"));
  }

  @Test
  void emptyRootWritesNothing() throws Exception
  {
    // An empty root writes not even the count line.
    assertEquals("", serialize("<AQDF/>"));
  }
}
