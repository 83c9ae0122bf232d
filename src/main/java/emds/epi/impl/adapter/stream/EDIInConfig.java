package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * The Class EDIInConfig.
 */
public class EDIInConfig extends MessageSerializationConfig {

	/**
	 * Fixed serial version. Java serialization still loads older instances after fields are added,
	 * and the new fields then keep their default values.
	 */
	private static final long serialVersionUID = 1L;

	/** Determines if we are using static types or a dynamic lookup */
	private boolean dynamic = true;
	/** The message type pattern. */
	private String messageTypePattern;
	/** The default encoding. */
	private String encoding;
	/**
	 * Defines if we should parse input to a non-edi type if the mapping of the
	 * message type is not defined
	 */
	private boolean isLax;
	/** flag indicating if the input is in edifact or ansi x12 format */
	private boolean isAnsiX12;
	/** The segment separator used in edifact */
	private String segmentSeparator;
	/** The component separator used in edifact */
	private String componentSeparator;
	/** The element separator used in edifact */
	private String elementSeparator;
	/** The release character used in edifact */
	private String releaseCharacter;

	/**
	 * Gets the default encoding.
	 * 
	 * @return the default encoding
	 */
	public String getDefaultEncoding() {
		// Returns the raw field, which may be null. getEncoding substitutes UTF-8 instead.
		return encoding;
	}

	/**
	 * Checks if is dynamic.
	 * 
	 * @return true, if is dynamic
	 */
	public boolean isDynamic() {
		return dynamic;
	}

	/**
	 * Sets the dynamic attribute.
	 * 
	 * @param dynamic
	 *            dynamic if true
	 */
	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	/**
	 * Gets the message type pattern for dynamic creation.
	 * 
	 * @return the message type pattern
	 */
	public String getMessageTypePattern() {
		// A null pattern falls back to the default of three UNH placeholders joined by
		// underscores, so callers never get null here. The serializer writes this value, so after
		// a write/read round trip the field holds the default text rather than null.
		if (messageTypePattern == null) {
			return "$(UNH.2.1)_$(UNH.2.2)_$(UNH.2.3)";
		}
		return messageTypePattern;
	}

	/**
	 * Sets the message type pattern.
	 * 
	 * @param messageTypePattern
	 *            the new message type pattern
	 */
	public void setMessageTypePattern(String messageTypePattern) {
		this.messageTypePattern = messageTypePattern;
	}

	/**
	 * Gets the encoding.
	 * 
	 * @return the encoding
	 */
	public String getEncoding() {
		// Null falls back to UTF-8. The serializer writes this value, so after a round trip the
		// field holds "UTF-8" explicitly.
		if (encoding == null) {
			return "UTF-8";
		}
		return encoding;
	}

	/**
	 * Sets the encoding.
	 * 
	 * @param encoding
	 *            the new encoding
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Checks if the input is in LAX edifact or ansi x12 format.
	 * 
	 * @return true if is lax
	 */
	public boolean isLax() {
		return isLax;
	}

	/**
	 * Sets a flag indicating if the input is in LAX edifact or ansi x12 format.
	 * 
	 * @param isLax
	 *            flag indicating if the input is in LAX edifact or ansi x12
	 *            format
	 */
	public void setLax(boolean isLax) {
		this.isLax = isLax;
	}

	/**
	 * Checks if the input is in edifact or ansi x12 format.
	 * 
	 * @return true if is ansi x12 format, else false (-> Edi)
	 */
	public boolean isAnsiX12() {
		return isAnsiX12;
	}

	/**
	 * Sets a flag indicating if the input is in edifact or ansi x12 format.
	 * 
	 * @param isAnsiX12
	 *            flag indicating if the input is in edifact or ansi x12 format
	 */
	public void setAnsiX12(boolean isAnsiX12) {
		this.isAnsiX12 = isAnsiX12;
	}

	/**
	 * Gets the segment separator used in edifact.
	 * 
	 * @return the segment separator used in edifact
	 */
	public String getSegmentSeparator() {
		// No default here; null means no separator was configured.
		return segmentSeparator;
	}

	/**
	 * Sets the segment separator used in edifact.
	 * 
	 * @param segmentSeparator
	 *            the segment separator used in edifact
	 */
	public void setSegmentSeparator(String segmentSeparator) {
		this.segmentSeparator = segmentSeparator;
	}

	/**
	 * Gets the component separator used in edifact.
	 * 
	 * @return the component separator used in edifact
	 */
	public String getComponentSeparator() {
		return componentSeparator;
	}

	/**
	 * Sets the component separator used in edifact.
	 * 
	 * @param componentSeparator
	 *            the component separator used in edifact
	 */
	public void setComponentSeparator(String componentSeparator) {
		this.componentSeparator = componentSeparator;
	}

	/**
	 * Gets the element separator used in edifact.
	 * 
	 * @return the element separator used in edifact
	 */
	public String getElementSeparator() {
		return elementSeparator;
	}

	/**
	 * Sets the element separator used in edifact.
	 * 
	 * @param elementSeparator
	 *            the element separator used in edifact
	 */
	public void setElementSeparator(String elementSeparator) {
		this.elementSeparator = elementSeparator;
	}

	/**
	 * Gets the release character used in edifact.
	 * 
	 * @return the release character used in edifact
	 */
	public String getReleaseCharacter() {
		return releaseCharacter;
	}

	/**
	 * Sets the release character used in edifact.
	 * 
	 * @param releaseCharacter
	 *            the release character used in edifact
	 */
	public void setReleaseCharacter(String releaseCharacter) {
		this.releaseCharacter = releaseCharacter;
	}

}
