package emds.epi.impl.adapter.stream.format;

import emds.mapping.type.Cardinality;
import emds.mapping.type.XMLElementDef;

import java.io.IOException;

public class FormatHelper {

	/**
	 * Get minimal occurrence value from element definition
	 *
	 * @param elementDef the definition
	 * @return 0 for optional fields or 1 for mandatory ones
	 */
	protected static int getMinOccurs(XMLElementDef elementDef) {
		Cardinality card = elementDef.getCardinality();
		// Optional fields may be absent (0); all others must appear once.
		return card.isOptional() ? 0 : 1;
	}

	/**
	 * Get the maximal number of allowed occurrences from element definition
	 *
	 * @param elementDef the definition
	 * @return -1 for infinitely repeated fields or 1 for value fields
	 */
	protected static int getMaxOccurs(XMLElementDef elementDef) {
		Cardinality card = elementDef.getCardinality();
		// -1 stands for unbounded; consumers test maxOccurs >= 0 before enforcing a limit.
		return card.isMultiple() ? -1 : 1;
	}

	/**
	 * Write the delimiter in a readable form, control and non-space whitespace
	 * characters as hex escapes.
	 *
	 * @param delimiter the delimiter characters
	 * @param appender appender for the description
	 * @throws IOException IO exception.
	 */
	public static void writeDelimiter(String delimiter, Appendable appender) throws IOException {
		appender.append("delimited by [");
		char ch;
		for(int idx = 0; idx < delimiter.length(); idx++) {
			ch = delimiter.charAt(idx);
			// Control characters and whitespace other than a plain space are written as unpadded
			// hex. For example, a tab appears as \x9, and CR LF as \xd\xa.
			if(Character.isISOControl(ch)) {
				appender.append("\\x");
				appender.append(Integer.toHexString(ch));
			} else if(Character.isWhitespace(ch) && ch != ' ') {
				appender.append("\\x");
				appender.append(Integer.toHexString(ch));
			} else {
				appender.append(ch);
			}
		}
		appender.append(']');
	}

}
