/*
 * Holds the settings for parsing a stream against a message type: the type reference, the
 * character encoding (ISO-8859-1 by default), a buffer size (4096 by default) and whether
 * cardinality is checked. DefaultParserEditor edits these values, and
 * DefaultParserConfigSerialization writes and reads them in a fixed order.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

public class DefaultParserConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

	private static final long serialVersionUID = 1L;
	
	private Reference<MessageType> msgTypeRef;
	private String encoding = "ISO-8859-1";
	private int bufferSize = 4096;
	private boolean checkCardinality; 

	@Override
	public String getDefaultEncoding() {
		// The default encoding is whatever encoding is currently configured, not a fixed constant.
		return encoding;
	}

	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		// The message type reference is added only when one has been chosen, so the list never
		// receives null from here.
		if (msgTypeRef != null)
			referenceList.add(msgTypeRef);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Reference<MessageType> getMsgTypeRef() {
		return msgTypeRef;
	}

	public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
		this.msgTypeRef = msgTypeRef;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public boolean isCheckCardinality() {
		return checkCardinality;
	}

	public void setCheckCardinality(boolean checkCardinality) {
		this.checkCardinality = checkCardinality;
	}

	@Override
	public boolean needsMessageType() {
		return true;
	}
}
