package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.Replacement;
import emds.epi.impl.adapter.database.bo.MappingFunctions;
import emds.util.CharacterClass;
import emds.util.type.SimpleType;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Implements the parser for fixed field length format
 */
public class FixedFieldParser extends FieldParser {

	private final int fieldWidth;


	/**
	 * Constructor
	 *
	 * @param parent
	 * @param name
	 * @param isGroup
	 * @param minOccurs
	 * @param maxOccurs
	 * @param repeatSymbol
	 * @param match
	 * @param del
	 * @param specialCharacters
	 * @param escapes
	 * @param valueType
	 * @param formatPattern
	 * @param defaultValue
	 * @param fieldWidth
	 */
	public FixedFieldParser(AbstractParser parent, QName name, boolean isGroup, int minOccurs, int maxOccurs,
			String repeatSymbol, String match, Delimiter del, CharacterClass specialCharacters,
			List<Replacement> escapes, SimpleType valueType,			
			String formatPattern, Object defaultValue, int fieldWidth) {
		super(parent, name, isGroup, minOccurs, maxOccurs, repeatSymbol, match, del,
				specialCharacters, escapes, valueType, formatPattern, defaultValue);
		this.fieldWidth = fieldWidth;
	}

	@Override
	public void writeDescription(int level, Appendable appender) throws IOException {
		super.writeDescription(level, appender);
		// Groups have no width of their own. The newline ends each description line.
		if(!isGroup) {
			appender.append(" width ");
			appender.append(Integer.toString(fieldWidth));
		}
		appender.append('\n');
	}

	@Override
	public boolean parse(boolean full, ParseReader reader) throws Exception {
		// With a match, the field must have exactly the match's length and characters. A short
		// read or end of stream (count -1) fails. Without a match, any read succeeds.
		char[] buffer = new char[fieldWidth];
		int count = reader.read(buffer);
		if(match != null) {
			int mlen = match.length();
			if(mlen != count) {
				return false;
			}
			for(int idx = 0; idx < count; idx++) {
				if(match.charAt(idx) != buffer[idx]) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean parse(ParseReader reader, MessageConstructor constructor) throws Exception {
		// A negative maxOccurs means unbounded. Otherwise the parser declines once the invocation
		// count reaches the maximum.
		if(maxOccurs >= 0 && invocations >= maxOccurs) {
			return false;
		}
		log("found " + getSimpleName());

		// read the field
		StringBuilder builder = new StringBuilder(fieldWidth);
		if(!read(reader, builder)) {
			return false;
		}
		invocations++;

		// translate string into content
		String strValue = MappingFunctions.rtrim(builder.toString());
		log("value " + strValue);
		Object contentValue = translateValue(strValue);
		constructor.addSimpleElement(nodeName, contentValue);	
		return true;
	}

	/**
	 * Fails on a too short field unless the parent allows a shorter last field. A field of no
	 * character is absent, not short.
	 *
	 * @param len number of characters read
	 * @throws ConfigurationException
	 */
	private void checkFieldLength(int len) throws ConfigurationException {
		// A short field is accepted silently when the parent allows a shorter last field.
		// Otherwise parsing stops with the expected and actual length.
		if(len > 0 && !parent.allowsShorterLastField()) {
			String errmsg = String.format(
					"field %s should have %d characters, but has only %d",
					getSimpleName(), fieldWidth , len);
			throw new ConfigurationException(errmsg);
		}
	}


	/**
	 * Read from the stream and check for escaping
	 * 
	 * @param reader The string reader.
	 * @param builder string builder
	 * @return <tt>true</tt> enough chars were read.
	 * @throws IOException read error
	 * @throws ConfigurationException
	 */
	private boolean read(ParseReader reader, StringBuilder builder) throws IOException, ConfigurationException {
		for(int idx = 0; idx < fieldWidth; idx++) {
			// The mark before each character allows the end of stream to be rewound, so the
			// enclosing parser sees the same position.
			reader.mark(1);
			int ic = reader.read();
			if(ic <= -1) {
				reader.reset();
				checkFieldLength(idx);
				// A field cut short by end of stream counts as found only if at least one
				// character was read.
				return idx > 0;
			}
			char c = (char) ic;
			if(specialCharacters.contains(c)) {
				long start = reader.getPosition();
				String replacement = unescape(c, reader);
				if(replacement != null) {
					builder.append(replacement);
					idx += reader.getPosition() - start;
				} else {
					reader.reset();
					// A special character that starts no escape and is a terminator ends the field
					// before its width is reached.
					if(atTerminator(reader)) {
						checkFieldLength(idx);
						return idx > 0;
					}
					// Otherwise the special character is consumed and kept literally.
					reader.skip();
					builder.append(c);
				}
			} else {
				builder.append(c);
			}
		}
		return true;
	}
	
}
