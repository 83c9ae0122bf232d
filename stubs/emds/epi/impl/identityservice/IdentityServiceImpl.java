/*
 * Plain stand-in of the engine: the identity service. LOCALIDENT counts up from 1 in each category,
 * for as long as this engine stand-in runs. EXT_SEQUENCE (an ExtNumberStrategy) draws from the
 * PostgreSQL sequence that is named after the category, in the database of the connection given.
 */
package emds.epi.impl.identityservice;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.identityservice.ExtNumberStrategy;
import emds.epi.decl.server.identityservice.IdentifierStrategy;
import emds.epi.decl.server.identityservice.IdentityService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

  private final ExtNumberStrategy externalNumbers = (connection, category) -> {
    try (PreparedStatement statement = connection.prepareStatement("SELECT nextval(quote_ident(?))"))
    {
      statement.setString(1, category);
      try (ResultSet result = statement.executeQuery())
      {
        result.next();
        return result.getLong(1);
      }
    }
    catch (SQLException e)
    {
      throw new TechnicalException("no next number of the sequence " + category, e, true);
    }
  };

  public IdentifierStrategy getStrategy(String name)
  {
    if ("LOCALIDENT".equals(name))
      return localIdentifiers;
    throw new IllegalArgumentException("no identifier strategy named " + name);
  }

  public Object getStrategy(String name, Class<?> type)
  {
    if ("EXT_SEQUENCE".equals(name) && type == ExtNumberStrategy.class)
      return externalNumbers;
    throw new IllegalArgumentException("no strategy named " + name + " of type " + type.getName());
  }
}
