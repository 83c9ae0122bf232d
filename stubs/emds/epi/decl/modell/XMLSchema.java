/*
 * Plain stand-in of the engine: an XML schema of a scenario, the XSD file NAME.xsd in the scenario
 * folder. Its element info has the property targetNamespace.
 */
package emds.epi.decl.modell;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.type.MappingTypeDecoder;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class XMLSchema
{
  private final Reference<XMLSchema> reference;
  private final File file;

  public XMLSchema(Reference<XMLSchema> reference, File file)
  {
    this.reference = reference;
    this.file = file;
  }

  public String getName()
  {
    return reference.getName();
  }

  /**
   * The XSD file, read by SchemaParser.
   */
  public File getFile()
  {
    return file;
  }

  /**
   * The xs:schema's targetNamespace, "" when it has none.
   *
   * @throws IllegalArgumentException when the file is no readable XSD
   */
  public String getTargetNamespace()
  {
    try (InputStream in = new FileInputStream(file))
    {
      return new MappingTypeDecoder(OrchestraFactoryLoader.newXMLInputFactory().createXMLStreamReader(in), false)
          .decodeRoot().getTargetNamespace();
    }
    catch (IOException | XMLStreamException | EpiBaseException e)
    {
      throw new IllegalArgumentException("cannot read XML schema " + file + ": " + e.getMessage(), e);
    }
  }

  public void setInfoProperties(ScenarioElementInfo<?> info)
  {
    Map<String, String> properties = new HashMap<String, String>();
    properties.put("targetNamespace", getTargetNamespace());
    info.setProperties(properties);
  }
}
