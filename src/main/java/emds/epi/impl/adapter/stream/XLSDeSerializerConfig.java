/*
 * Holds the settings for reading spreadsheet messages: text encoding, sheet index, rows to skip,
 * handling of empty lines and cells, a typed flag, and an optional message type reference.
 * XLSDeSerializerConfigSerialization writes and reads these fields in a fixed order.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;

import java.util.List;

public class XLSDeSerializerConfig extends MessageSerializationConfig implements MessageTypeSerializerConfig {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Defaults: ISO-8859-1, the first sheet (index 0), no skipped rows, empty lines and cells
	 * ignored, untyped.
	 */
	private String encoding = "ISO-8859-1";
	private int sheet = 0;
	private int skip = 0;
	private boolean ignoreEmptyLines = true;
	private boolean typed = false;
	private boolean ignoreEmptyCells = true;
	private Reference<MessageType> msgTypeRef;

	/**
	 * Adds the message type reference to the superclass's references only when one is set, so a
	 * null reference never enters the list.
	 */
	@Override
	public void getReferenceElements(ProcessScenarioReader scenario,
			List<Reference<?>> referenceList) {
		super.getReferenceElements(scenario, referenceList);
		if (msgTypeRef != null)
			referenceList.add(msgTypeRef);
	}

	public int getSkip() {
		return skip;
	}
	public void setSkip(int skip) {
		this.skip = skip;
	}
	
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public String getDefaultContentType() {
		return "text/csv";
	}

	public int getSheet() {
		return sheet;
	}
	
	public void setSheet(int sheet) {
		this.sheet = sheet;
	}

	public boolean isIgnoreEmptyLines() {
		return ignoreEmptyLines;
	}

	public void setIgnoreEmptyLines(boolean removeEmptyLines) {
		this.ignoreEmptyLines = removeEmptyLines;
	}

	public boolean isIgnoreEmptyCells() {
		return ignoreEmptyCells;
	}

	public void setIgnoreEmptyCells(boolean ignoreEmptyCells) {
		this.ignoreEmptyCells = ignoreEmptyCells;
	}

	public Reference<MessageType> getMsgTypeRef() {
		return msgTypeRef;
	}

	public void setMsgTypeRef(Reference<MessageType> msgTypeRef) {
		this.msgTypeRef = msgTypeRef;
	}

	public boolean isTyped() {
		return typed;
	}

	public void setTyped(boolean typed) {
		this.typed = typed;
	}

	public boolean needsMessageType() {
		return false;
	}
}
