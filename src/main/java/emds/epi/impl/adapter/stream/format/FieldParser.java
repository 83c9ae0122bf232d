package emds.epi.impl.adapter.stream.format;

import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.Replacement;
import emds.util.CharacterClass;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.type.ValueFormat;
import emds.util.type.ValueFormats;
import emds.util.type.XMLGregorianFormat;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Abstract atomic parser
 */
public abstract class FieldParser extends AbstractParser {

	protected CharacterClass specialCharacters;
	protected List<Replacement> escapes; 
	protected SimpleType valueType;
	protected Object defaultValue;
	protected ValueFormat valueFormat;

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
	 */
	@SuppressWarnings("deprecation")
	public FieldParser(AbstractParser parent, QName name, 
			boolean isGroup, int minOccurs, int maxOccurs,
			String repeatSymbol, String match, Delimiter del,
			CharacterClass specialCharacters,
			List<Replacement> escapes,
			SimpleType valueType, String formatPattern, Object defaultValue) {
		super(parent, name, isGroup, minOccurs, maxOccurs, repeatSymbol, match, del);
		this.specialCharacters = specialCharacters;
		this.escapes = escapes;
		this.valueType = valueType;
		this.defaultValue = defaultValue;

		// A format is built only for date, time, datetime, decimal and double values. For STRING
		// and any other type the pattern is ignored and valueFormat stays null.
		if(formatPattern != null && valueType != SimpleTypes.STRING) {
			if(valueType == SimpleTypes.DATE ||
							valueType == SimpleTypes.DATETIME ||
							valueType == SimpleTypes.TIME) {
				valueFormat = new XMLGregorianFormat(formatPattern, valueType);
			} else if(valueType == SimpleTypes.DECIMAL || valueType == SimpleTypes.DOUBLE) {
				valueFormat = ValueFormats.createDecimalFormat(formatPattern, valueType.getJavaClass());
			}
		}
	}

	@Override
	public boolean hasMatch() {
		return match != null;
	}

	/**
	 * Translate string into internal value
	 *
	 * @param strValue
	 * @return
	 * @throws ParseException
	 */
	protected Object translateValue(String strValue) throws ParseException {
		// A configured format takes precedence; otherwise the raw string is converted by the value
		// type itself.
		if(valueFormat != null) {
			return valueFormat.parse(strValue);
		} else {
			return valueType.cast(strValue);
		}
	}

	/**
	 * Tests if the string at the given character is one of the escaped value.
	 * If not, all read characters after the character are put back into the
	 * parsing stream.
	 * 
	 * @param c0 the character to test.
	 * @param reader the parsing stream.
	 * @return the match, an empty string at end of stream or <tt>null</tt> if no match.
	 * @throws IOException read error.
	 */
	protected String unescape(char c0, ParseReader reader) throws IOException {
		for(Replacement replacement:escapes) {
			String str = replacement.getSerialized();
			// Only escapes whose serialized form starts with c0 are tried. The caller has already
			// consumed c0, so comparison continues at index 1.
			if(str.charAt(0) == c0) {
				boolean found = true;
				// The mark lets a failed candidate be rewound, so the next escape is compared from
				// the same position just after c0.
				reader.mark(5);
				for(int idx = 1; idx < str.length(); idx++) {
					int next = reader.read();
					if(next < 0) {
						// End of stream inside a candidate ends the search, and the characters
						// read so far stay consumed.
						return "";
					}
					char c = (char) next;
					if(str.charAt(idx) != c) {
						found = false;
						break;
					}
				}
				if(found) {
					return replacement.getInternal();
				} else {
					reader.reset();
				}
			}
		}
		// No escape matched, so the reader is again positioned directly after c0.
		return null;
	}



	
}
