/*
 * Plain stand-in of the engine: a message type of a scenario, the XSD file NAME.xsd in the
 * scenario folder. Its content tree is decoded from the file by MappingTypeDecoder, whose header
 * gives the XSD convention (first global xs:element = root; app-info as
 * <xs:annotation><xs:appinfo><KEY>VALUE</KEY></xs:appinfo></xs:annotation> in an xs:element;
 * value types from type="xs:..." or xs:restriction base, facets as restrictions). The element info
 * of a message type has the properties targetNamespace and the root's app-info entries (e.g.
 * isCSVType, defaultFormat).
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.AppInfo;
import emds.mapping.type.MappingTypeDecoder;
import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class MessageType
{
  private final Reference<MessageType> reference;
  private final File file;

  public MessageType(Reference<MessageType> reference, File file)
  {
    this.reference = reference;
    this.file = file;
  }

  public Reference<MessageType> getReference()
  {
    return reference;
  }

  private RootElementDef decode(boolean whole) throws EpiBaseException
  {
    try (InputStream in = new FileInputStream(file))
    {
      XMLStreamReader reader = OrchestraFactoryLoader.newXMLInputFactory().createXMLStreamReader(in);
      MappingTypeDecoder decoder = new MappingTypeDecoder(reader, false);
      return whole ? decoder.decode() : decoder.decodeRoot();
    }
    catch (IOException | XMLStreamException e)
    {
      throw new ConfigurationException("cannot read message type " + file + ": " + e.getMessage(), e);
    }
  }

  /**
   * The content tree, decoded anew on each call.
   */
  public RootElementDef getContentTree(ProcessScenarioReader scenario) throws EpiBaseException
  {
    return decode(true);
  }

  /**
   * @throws IllegalArgumentException when the file is no readable message type
   */
  public QName getMessageTypeRootName()
  {
    try
    {
      return decode(false).getName();
    }
    catch (EpiBaseException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Fills the info's properties: targetNamespace and the root's app-info entries.
   */
  public void setInfoProperties(ScenarioElementInfo<?> info)
  {
    Map<String, String> properties = new HashMap<String, String>();
    try
    {
      RootElementDef root = decode(false);
      properties.put("targetNamespace", root.getTargetNamespace());
      if (root.getAnnotation() != null)
      {
        for (AppInfo appInfo : root.getAnnotation().getAppInfos())
          properties.put(appInfo.getKey(), appInfo.getContent());
      }
    }
    catch (EpiBaseException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    info.setProperties(properties);
  }
}
