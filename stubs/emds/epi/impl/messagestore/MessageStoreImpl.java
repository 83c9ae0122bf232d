/*
 * Plain stand-in of the engine: the message store, giving builders that build DOM messages.
 */
package emds.epi.impl.messagestore;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class MessageStoreImpl implements MessageStore
{
  public <T> T getMessageBuilder(QName root, Map<String, String> properties, Class<T> builderType,
      boolean optimizeForMassData)
  {
    return getMessageBuilder(root, properties, builderType, QualityOfService.PERSISTENT, optimizeForMassData);
  }

  public <T> T getMessageBuilder(QName root, Map<String, String> properties, Class<T> builderType,
      QualityOfService qualityOfService, boolean optimizeForMassData)
  {
    if (!builderType.isAssignableFrom(DOMMessageConstructor.class))
      throw new IllegalArgumentException("no message builder of type " + builderType.getName());
    Map<String, String> props = properties == null ? new HashMap<String, String>()
        : new HashMap<String, String>(properties);
    return builderType.cast(new DOMMessageConstructor(root, props));
  }
}
