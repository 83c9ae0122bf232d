package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * configuration data for serialization of AQDF content
 *
 */
public class AQDFSerializerConfig extends MessageSerializationConfig {

	/**
	 * Only the serialization id is declared; all settings are inherited.
	 */
	private static final long serialVersionUID = 1L;

}
