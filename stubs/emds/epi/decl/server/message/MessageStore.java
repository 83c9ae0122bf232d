/*
 * Plain stand-in of the engine: creates message builders.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.common.QualityOfService;

import java.util.Map;

import javax.xml.namespace.QName;

public interface MessageStore
{
  <T> T getMessageBuilder(QName root, Map<String, String> properties, Class<T> builderType,
      boolean optimizeForMassData);

  <T> T getMessageBuilder(QName root, Map<String, String> properties, Class<T> builderType,
      QualityOfService qualityOfService, boolean optimizeForMassData);
}
