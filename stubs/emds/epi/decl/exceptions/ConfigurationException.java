/*
 * Plain stand-in of the engine: an invalid configuration, or data that does not fit its structure.
 */
package emds.epi.decl.exceptions;

public class ConfigurationException extends EpiBaseException
{
  private static final long serialVersionUID = 1L;

  public ConfigurationException()
  {
    super();
  }

  public ConfigurationException(String msg)
  {
    super(msg);
  }

  public ConfigurationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public ConfigurationException(Throwable cause)
  {
    super(cause);
  }
}
