/*
 * Holds the settings for writing a message as text: the message type reference, the character
 * encoding (ISO-8859-1 by default) and a string that says what happens when a value exceeds its
 * fixed length. DefaultMessageSerializer reads the type and the encoding. DefaultSerializerEditor
 * maps the length behaviour to either TRUNCATE or THROW_ERROR.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.impl.adapter.stream.MessageTypeSerializerConfig;

import java.util.List;

public class DefaultSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {

	private static final long serialVersionUID = 1L;
	
	private Reference<MessageType> msgTypeRef;
	private String encoding = "ISO-8859-1";
	/**
	 * This is null until set. The editor treats any value other than TRUNCATE as unchecked and
	 * stores only TRUNCATE or THROW_ERROR.
	 */
	private String fixedLengthExceedBehaviour;

	@Override
	public String getDefaultEncoding() {
		return encoding;
	}
	
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		// A null reference is left out, so the list receives only a type that has actually been
		// chosen.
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

	public String getFixedLengthExceedBehaviour() {
		return fixedLengthExceedBehaviour;
	}

	public void setFixedLengthExceedBehaviour(String fixedLengthExceedBehaviour) {
		this.fixedLengthExceedBehaviour = fixedLengthExceedBehaviour;
	}

	@Override
	public boolean needsMessageType() {
		return true;
	}
	
}
