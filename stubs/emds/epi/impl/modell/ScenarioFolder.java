/*
 * Plain stand-in of the engine: a scenario is a folder; its message types and XML schemas are the
 * XSD files in it, each named by its file name without ".xsd". An element class is created with
 * its reference and its file. Every XSD file is both a message type and an XML schema.
 */
package emds.epi.impl.modell;

import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ScenarioElementInfo;
import emds.epi.decl.modell.XMLSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScenarioFolder implements ProcessScenarioReader, ProcessScenario
{
  private final String id;
  private final File folder;

  public ScenarioFolder(String id)
  {
    this.id = id;
    this.folder = new File(id);
  }

  public String getUnqiueID()
  {
    return id;
  }

  public File fileOf(Reference<?> reference)
  {
    return new File(folder, reference.getName() + ".xsd");
  }

  public <T> T load(Reference<T> reference)
  {
    File file = fileOf(reference);
    if (!file.isFile())
      return null;
    try
    {
      return reference.getType().getConstructor(Reference.class, File.class).newInstance(reference, file);
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalArgumentException("cannot load " + reference, e);
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public List<ScenarioElementInfo> getInfos(String kind)
  {
    Class<?> type;
    try
    {
      type = Class.forName("emds.epi.decl.modell." + kind);
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalArgumentException("no scenario elements of kind " + kind, e);
    }
    List<ScenarioElementInfo> infos = new ArrayList<ScenarioElementInfo>();
    String[] names = folder.list((dir, name) -> name.endsWith(".xsd"));
    if (names != null)
    {
      Arrays.sort(names);
      for (String name : names)
        infos.add(getElementInfo(new Reference(id, type, name.substring(0, name.length() - 4))));
    }
    return infos;
  }

  /**
   * The info with the element's properties (see MessageType and XMLSchema); without a file, none.
   */
  public <T> ScenarioElementInfo<T> getElementInfo(Reference<T> reference)
  {
    ScenarioElementInfo<T> info = new ScenarioElementInfo<T>(reference, null);
    Object element = load(reference);
    if (element instanceof MessageType)
      ((MessageType) element).setInfoProperties(info);
    else if (element instanceof XMLSchema)
      ((XMLSchema) element).setInfoProperties(info);
    return info;
  }
}
