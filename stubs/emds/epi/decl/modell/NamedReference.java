/*
 * Plain stand-in of the engine: a reference to an element of a scenario under an alias, the name
 * by which a config knows it (here: a credential).
 */
package emds.epi.decl.modell;

import java.io.Serializable;

public class NamedReference<T> implements Serializable
{
  private static final long serialVersionUID = 1L;
  private final String alias;
  private final Reference<T> reference;

  public NamedReference(String alias, Reference<T> reference)
  {
    this.alias = alias;
    this.reference = reference;
  }

  public String getAlias()
  {
    return alias;
  }

  public Reference<T> getReference()
  {
    return reference;
  }

  @Override
  public String toString()
  {
    return alias;
  }
}
