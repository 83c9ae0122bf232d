/*
 * Plain stand-in of the engine: the factories of StAX and of XML datatypes, from the JDK.
 */
package emds.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;

public final class OrchestraFactoryLoader
{
  private OrchestraFactoryLoader()
  {
  }

  public static XMLInputFactory newXMLInputFactory()
  {
    return XMLInputFactory.newInstance();
  }

  public static XMLOutputFactory newXMLOutputFactory()
  {
    return XMLOutputFactory.newInstance();
  }

  public static DatatypeFactory newXMLDatatypeFactory() throws DatatypeConfigurationException
  {
    return DatatypeFactory.newInstance();
  }
}
