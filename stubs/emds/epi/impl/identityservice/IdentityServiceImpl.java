/*
 * Plain stand-in of the engine: the identity service. LOCALIDENT counts up from 1 in each category,
 * for as long as this engine stand-in runs.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;

import java.util.HashMap;
import java.util.Map;

public class IdentityServiceImpl implements IdentityService
{
  private final Map<String, Long> counters = new HashMap<String, Long>();

  private final IdentifierStrategy localIdentifiers = (category, prefix) -> {
    long next;
    synchronized (counters)
    {
      next = counters.merge(category, 1L, Long::sum);
    }
    return (prefix == null ? "" : prefix) + next;
  };

  public IdentifierStrategy getStrategy(String name)
  {
    if ("LOCALIDENT".equals(name))
      return localIdentifiers;
    throw new IllegalArgumentException("no identifier strategy named " + name);
  }
}
