/*
 * Plain stand-in of the engine: the landscape directory, read from the settings file
 * landscape.properties in the scenario's folder. Each line is KIND.NAME[.PART]=VALUE, where KIND is
 * the entry's type: "file" (FileEnvironmentEntry) gives the folder, absolute or relative to the
 * scenario folder; "credential" (Credential) gives the credential's type, e.g. TECHNICAL_LOGIN;
 * "database" (DatabaseEnvironmentEntry) has the parts url (JDBC), user and password.
 * A file entry is a folder on this machine, which needs no login: a credential given is only
 * checked to be in the settings. A database entry gives JDBC connections (PostgreSQL here).
 */
package emds.epi.impl.landscapedirectory;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.DatabaseConnectionFactory;
import emds.epi.decl.server.landscape.FileConnectionFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.impl.context.RuntimeContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class LandscapeDirectoryImpl implements LandscapeDirectory
{
  public static final String SETTINGS = "landscape.properties";

  public Object getConnectionFactory(Reference<?> entry, Class<?> factoryType) throws EpiBaseException
  {
    if (factoryType == FileConnectionFactory.class)
    {
      File folder = new File(setting(entry, null));
      if (!folder.isAbsolute())
        folder = new File(entry.getProcessScenarioID(), folder.getPath());
      OrchestraFile file = new OrchestraFile(folder);
      return (FileConnectionFactory) credential -> {
        if (credential != null)
          setting(credential.getReference(), null);
        return file;
      };
    }
    if (factoryType == DatabaseConnectionFactory.class)
    {
      String url = setting(entry, "url");
      String user = value(entry, "user");
      String password = value(entry, "password");
      return (DatabaseConnectionFactory) transactional -> {
        try
        {
          if (transactional)
            return RuntimeContext.obtainContext().getConnection(url, user, password);
          return DriverManager.getConnection(url, user, password);
        }
        catch (SQLException e)
        {
          throw new TechnicalException("no connection to " + url, e, true);
        }
      };
    }
    throw new ConfigurationException("no connection factory of type " + factoryType.getName());
  }

  /**
   * The kind of an entry type in the settings: FileEnvironmentEntry is "file", Credential is
   * "credential".
   */
  private static String kind(Class<?> type)
  {
    String name = type.getSimpleName().replace("EnvironmentEntry", "");
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }

  private static Properties settings(String scenarioId)
  {
    Properties settings = new Properties();
    File file = new File(scenarioId, SETTINGS);
    if (file.isFile())
    {
      try (InputStream in = new FileInputStream(file))
      {
        settings.load(in);
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    return settings;
  }

  /**
   * The names of the scenario's entries of a type, sorted.
   */
  public static List<String> entryNames(String scenarioId, Class<?> type)
  {
    String prefix = kind(type) + ".";
    TreeSet<String> names = new TreeSet<String>();
    for (String key : settings(scenarioId).stringPropertyNames())
    {
      if (key.startsWith(prefix))
        names.add(key.substring(prefix.length()).split("\\.")[0]);
    }
    return new ArrayList<String>(names);
  }

  /**
   * The value of KIND.NAME, or of KIND.NAME.PART for a part; null if the settings lack it.
   */
  public static String value(Reference<?> entry, String part)
  {
    return settings(entry.getProcessScenarioID()).getProperty(key(entry, part));
  }

  private static String key(Reference<?> entry, String part)
  {
    return kind(entry.getType()) + "." + entry.getName() + (part == null ? "" : "." + part);
  }

  /**
   * The value of KIND.NAME, or of KIND.NAME.PART for a part.
   */
  public static String setting(Reference<?> entry, String part) throws ConfigurationException
  {
    String value = value(entry, part);
    if (value == null)
      throw new ConfigurationException("no " + key(entry, part) + " in " + new File(entry.getProcessScenarioID(), SETTINGS));
    return value;
  }
}
