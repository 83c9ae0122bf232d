/*
 * Plain stand-in of the engine: a reference as a string, the part of an "orch:" URI after the
 * scheme: SCENARIO/TYPE/NAME, the scenario id and the name URL-encoded (so neither holds a '/'),
 * TYPE the simple name of the element's class, e.g. src%2Ftest%2Fresources%2Fjson/XMLSchema/patient.
 */
package emds.epi.decl.modell;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ReferenceConverter
{
  private ReferenceConverter()
  {
  }

  public static String marshal(Reference<?> reference)
  {
    return URLEncoder.encode(reference.getProcessScenarioID(), StandardCharsets.UTF_8) + "/"
        + reference.getType().getSimpleName() + "/" + URLEncoder.encode(reference.getName(), StandardCharsets.UTF_8);
  }

  /**
   * The reference of a marshalled string of an element of the type.
   *
   * @throws IllegalArgumentException when the text is no marshalled reference of that type
   */
  public static <T> Reference<T> unmarshal(String text, Class<T> type)
  {
    String[] parts = text.split("/", -1);
    if (parts.length != 3 || !parts[1].equals(type.getSimpleName()))
      throw new IllegalArgumentException("no reference of a " + type.getSimpleName() + ": " + text);
    return new Reference<T>(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), type,
        URLDecoder.decode(parts[2], StandardCharsets.UTF_8));
  }
}
