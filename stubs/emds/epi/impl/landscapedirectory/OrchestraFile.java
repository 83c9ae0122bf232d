/*
 * Plain stand-in of the engine: a file or folder of a landscape folder, on this machine's file
 * system.
 */
package emds.epi.impl.landscapedirectory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class OrchestraFile
{
  private final File file;

  public OrchestraFile(File file)
  {
    this.file = file;
  }

  /**
   * The file or folder of that name (or relative path) in this folder.
   */
  public OrchestraFile createEntry(String name)
  {
    return new OrchestraFile(new File(file, name));
  }

  public void mkdirs() throws IOException
  {
    Files.createDirectories(file.toPath());
  }

  public String getAbsolutePath()
  {
    return file.getAbsolutePath();
  }

  public OutputStream getOutputStream() throws IOException
  {
    return new BufferedOutputStream(new FileOutputStream(file));
  }

  public OutputStream getOutputStreamForAppend() throws IOException
  {
    return new BufferedOutputStream(new FileOutputStream(file, true));
  }

  public InputStream getInputStream() throws IOException
  {
    return new BufferedInputStream(new FileInputStream(file));
  }

  public void delete() throws IOException
  {
    Files.deleteIfExists(file.toPath());
  }
}
