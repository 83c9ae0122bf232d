/*
 * Holds the HCM deserializer settings: the line delimiter, whether empty values are written, and
 * an optional fixed message type. The encoding is always ISO-8859-1.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

public class HCMDeserializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

	private static final long serialVersionUID = 1L;

	public static final String DEFAULT_CONTENT_TYPE = "application/hcm";

	private String lineDelimiter;
	private boolean writeEmptyValues;
	private Reference<MessageType> msgTypeRef;

	@Override
	public String getDefaultEncoding() {
		return "ISO-8859-1";
	}

	@Override
	public String getDefaultContentType() {
		return DEFAULT_CONTENT_TYPE;
	}

	@Override
	public boolean returnsMessagelist() {
		return true;
	}

	public String getLineDelimiter() {
		// An unset delimiter means CRLF; setting null restores that default.
		if (lineDelimiter==null) {
			return "\r\n";
		}
		return lineDelimiter;
	}

	public void setLineDelimiter(String lineDelimiter) {
		this.lineDelimiter = lineDelimiter;
	}

	public boolean isWriteEmptyValues() {
		return writeEmptyValues;
	}

	public void setWriteEmptyValues(boolean writeEmptyValues) {
		this.writeEmptyValues = writeEmptyValues;
	}

	/**
	 * Adds the fixed message type, when set, to the scenario elements this configuration refers
	 * to.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (msgTypeRef != null) {
			referenceList.add(msgTypeRef);
		}
	}

	public Reference<MessageType> getMsgTypeRef() {
		return msgTypeRef;
	}

	public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
		this.msgTypeRef = msgTypeRef;
	}

	/**
	 * A message type is optional because, without one, each message's head selects its type.
	 */
	@Override
	public boolean needsMessageType() {
		return false;
	}

}
