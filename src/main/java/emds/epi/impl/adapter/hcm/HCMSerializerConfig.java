/*
 * Holds the settings that HCMSerializer.configure reads: whether overlong values are truncated,
 * the line delimiter, and an optional message type reference, with ISO-8859-1 as the fixed default
 * encoding.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

/**
 * Configuration of the HCM serializer.
 */
public class HCMSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {
	private static final long serialVersionUID = 1;
	/**
	 * Returned by getDefaultContentType.
	 */
	public static final String DEFAULT_CONTENT_TYPE = "application/hcm";
	/**
	 * False by default, so an overlong value makes serialization fail.
	 */
	private boolean truncateValues;
	private String lineDelimiter;
	private Reference<MessageType> msgTypeRef;

	@Override
	public String getDefaultEncoding() {
		return "ISO-8859-1";
	}

	@Override
	public String getDefaultContentType() {
		return DEFAULT_CONTENT_TYPE;
	}

	public boolean isTruncateValues() {
		return truncateValues;
	}

	/**
	 * @param truncateValues to set
	 */
	public void setTruncateValues(boolean truncateValues) {
		this.truncateValues = truncateValues;
	}

	/**
	 * @return delimiter
	 */
	public String getLineDelimiter() {
		// Falls back to CR LF only when no delimiter has been set; an empty string that was set is
		// kept as it is.
		return this.lineDelimiter == null ? "\r\n" : this.lineDelimiter;
	}

	/**
	 * @param lineDelimiter to set
	 */
	public void setLineDelimiter(String lineDelimiter) {
		this.lineDelimiter = lineDelimiter;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);

		// The message type reference is added only when one is set, after the entries the
		// superclass lists.
		if (this.msgTypeRef != null) {
			referenceList.add(this.msgTypeRef);
		}
	}

	/**
	 * Reference to a {@link MessageType} object.
	 * 
	 * @return reference
	 */
	@Override
	public Reference<MessageType> getMsgTypeRef() {
		return this.msgTypeRef;
	}

	public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
		this.msgTypeRef = msgTypeRef;
	}

	@Override
	public boolean needsMessageType() {
		// A message type is optional; without one, the serializer looks types up for each message
		// from its namespace.
		return false;
	}

}
