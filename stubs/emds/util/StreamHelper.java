/*
 * Plain stand-in of the engine: the binary form of config values, and stream copying. A string is
 * its length (-1 for null) and its UTF-8 bytes; numbers are big-endian.
 */
package emds.util;

import emds.epi.decl.modell.Reference;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class StreamHelper
{
  private StreamHelper()
  {
  }

  public static void writeInt(OutputStream out, int value) throws IOException
  {
    new DataOutputStream(out).writeInt(value);
  }

  public static int readInt(InputStream in) throws IOException
  {
    return new DataInputStream(in).readInt();
  }

  public static void writeBoolean(OutputStream out, boolean value) throws IOException
  {
    out.write(value ? 1 : 0);
  }

  public static boolean readBoolean(InputStream in) throws IOException
  {
    return new DataInputStream(in).readBoolean();
  }

  public static void writeChar(OutputStream out, char value) throws IOException
  {
    new DataOutputStream(out).writeChar(value);
  }

  public static char readChar(InputStream in) throws IOException
  {
    return new DataInputStream(in).readChar();
  }

  public static void writeString(OutputStream out, String value) throws IOException
  {
    if (value == null)
    {
      writeInt(out, -1);
      return;
    }
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    writeInt(out, bytes.length);
    out.write(bytes);
  }

  public static String readString(InputStream in) throws IOException
  {
    int length = readInt(in);
    if (length < 0)
      return null;
    byte[] bytes = new byte[length];
    new DataInputStream(in).readFully(bytes);
    return new String(bytes, StandardCharsets.UTF_8);
  }

  public static void writeStringArray(OutputStream out, List<String> values) throws IOException
  {
    if (values == null)
    {
      writeInt(out, -1);
      return;
    }
    writeInt(out, values.size());
    for (String value : values)
      writeString(out, value);
  }

  public static List<String> readStringArray(InputStream in) throws IOException
  {
    int size = readInt(in);
    if (size < 0)
      return null;
    List<String> values = new ArrayList<String>(size);
    for (int i = 0; i < size; i++)
      values.add(readString(in));
    return values;
  }

  /**
   * A reference is its scenario id and its name; null is written as a null scenario id.
   */
  public static void writeReference(OutputStream out, Reference<?> reference) throws IOException
  {
    writeString(out, reference == null ? null : reference.getProcessScenarioID());
    if (reference != null)
      writeString(out, reference.getName());
  }

  public static <T> Reference<T> readReference(InputStream in, Class<T> type) throws IOException
  {
    String scenario = readString(in);
    if (scenario == null)
      return null;
    return new Reference<T>(scenario, type, readString(in));
  }

  public static void writeEnum(OutputStream out, Enum<?> value) throws IOException
  {
    writeString(out, value == null ? null : value.name());
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static Object readEnum(InputStream in, Class type) throws IOException
  {
    String name = readString(in);
    return name == null ? null : Enum.valueOf(type, name);
  }

  public static void copyToStream(InputStream in, OutputStream out) throws IOException
  {
    in.transferTo(out);
    out.flush();
  }
}
