package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.MessageSerializationConfig;

/**
 * The Class EDIOutConfig.
 */
public class EDIOutConfig extends MessageSerializationConfig {


	/**
	 * Fixed serial version. Fields added later load with their default values from older
	 * instances.
	 */
	private static final long serialVersionUID = 1L;
	
	/** Determines if we are using static types or a dynamic lookup */
	private boolean dynamic = true;
	/** The message type pattern. */
	private String messageTypePattern;
	/** The default encoding. */
	private String encoding;
	/** The decimal separator. */
	private char decimalSeparator = ',';
	/** flag indicating if the output is in edifact or ansi x12 format*/
	private boolean isAnsiX12;
	/** The segment separator used in edifact*/
	private String segmentSeparator;
	/** The component separator used in edifact*/
	private String componentSeparator;
	/** The element separator used in edifact*/
	private String elementSeparator;
	/** The release character used in edifact*/
	private String releaseCharacter;
    /** whether it should write a newline after the edifact segments*/
	private boolean writeNewLineAfterSegment; 

	/**
	 * Gets the dynamic.
	 * 
	 * @return the dynamic
	 */
	public boolean isDynamic() {
		return dynamic;
	}
	
	/**
	 * Gets the default encoding.
	 * 
	 * @return the default encoding
	 */
	public String getDefaultEncoding() {
		// Same value as getEncoding. Neither method substitutes a default, so both may return
		// null.
		return encoding;
	}
	
	/**
	 * Sets the dynamic.
	 * 
	 * @param dynamic
	 *            the dynamic to set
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
		// Null falls back to the default pattern, which EDIOutSerializer parses for the typed
		// writer.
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
		// Unlike EDIInConfig, there is no UTF-8 fallback here. EDIOutEditor substitutes it only
		// for display, and EDIOutSerializer hands this value straight to PrintStream.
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
	 * Gets the decimal separator.
	 * 
	 * @return the decimal separator
	 */
	public char getDecimalSeparator() {
		return decimalSeparator;
	}
	
	/**
	 * Sets the decimal separator.
	 * 
	 * @param decimalSeparator
	 *            the new decimal separator
	 */
	public void setDecimalSeparator(char decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}
	
	
	/**
	 * Checks if the output is in edifact or ansi x12 format.
	 * 
	 * @return true if is ansi x12 format, else false(->Edi)
	 */
	public boolean isAnsiX12() {
		return isAnsiX12;
	}
	
	/**
	 * Sets a flag indicating if the output is in edifact or ansi x12 format.
	 * 
	 * @param isAnsiX12 flag indicating if the output is in edifact or ansi x12 format
	 */
	public void setAnsiX12(boolean isAnsiX12) {
		this.isAnsiX12 = isAnsiX12;
	}
	
	/**
	 * Gets the segment separator used in edifact .
	 * 
	 * @return the segment separator used in edifact 
	 */
	public String getSegmentSeparator() {
		return segmentSeparator;
	}
	
	/**
	 * Sets the segment separator used in edifact .
	 * 
	 * @param segmentSeparator the segment separator used in edifact
	 */
	public void setSegmentSeparator(String segmentSeparator) {
		this.segmentSeparator = segmentSeparator;
	}
	
	/**
	 * Gets the component separator used in edifact .
	 * 
	 * @return the component separator used in edifact 
	 */
	public String getComponentSeparator() {
		return componentSeparator;
	}
	
	/**
	 * Sets the component separator used in edifact .
	 * 
	 * @param componentSeparator the component separator used in edifact
	 */
	public void setComponentSeparator(String componentSeparator) {
		this.componentSeparator = componentSeparator;
	}
	
	
	/**
	 * Gets the element separator used in edifact .
	 * 
	 * @return the element separator used in edifact 
	 */
	public String getElementSeparator() {
		return elementSeparator;
	}
	
	/**
	 * Sets the element separator used in edifact .
	 * 
	 * @param elementSeparator the element separator used in edifact
	 */
	public void setElementSeparator(String elementSeparator) {
		this.elementSeparator = elementSeparator;
	}
	
	/**
	 * Gets the release character used in edifact .
	 * 
	 * @return the release character used in edifact 
	 */
	public String getReleaseCharacter() {
		return releaseCharacter;
	}
	
	/**
	 * Sets the release character used in edifact .
	 * 
	 * @param releaseCharacter the release character used in edifact
	 */
	public void setReleaseCharacter(String releaseCharacter) {
		this.releaseCharacter = releaseCharacter;
	}

	/**
	 * Checks if there should be a newline character ('\n')  after every edifact segment
	 * 
	 * @return true, there should be a newline character ('\n')  after every edifact segment, else false
	 */
	public boolean isWriteNewLineAfterSegment() {
		return writeNewLineAfterSegment;
	}

	/**
	 * Sets the flag for the writing of a newline character ('\n')  after every edifact segment.
	 * 
	 * @param writeNewLineAfterSegment flag indicating if there should be a newline character ('\n')  after every edifact segment
	 */
	public void setWriteNewLineAfterSegment(boolean writeNewLineAfterSegment) {
		this.writeNewLineAfterSegment = writeNewLineAfterSegment;
	}
	
	
	
}
