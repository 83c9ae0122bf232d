package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.DelimiterMode;
import emds.epi.graph.dialogs.typegen.Replacement;
import emds.util.CharacterClass;
import emds.util.type.SimpleType;

import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * FieldParser implementation for delimited fields.
 * <p>
 * Delimited fields don't need fixed lengths to be recognized and recognize two
 * different use cases:
 * <dl>
 * <dt>Data field</dt>
 * <dd>A normal data field as found in CSV files. This field type looks for a
 * known delimiter and reads all data that it finds until this delimiter is
 * found.</dd>
 * <dt>Fixed String</dt>
 * <dd>A fixed string that is expected to be present. This field type is used by
 * other delimited fields to surround them with known strings that have to be
 * present. In this use case the delimiter mode influences whether the fixed
 * string has to found or if it is optional. A forced mode means that a missing
 * string isn't acceptable, otherwise it is optional.</dd>
 * </dl>
 */
public class DelimitedFieldParser extends FieldParser {

	
	/**
	 * Reader position after the last occurrence. It is -1 after initialize, meaning none yet.
	 */
	private long lastPos;

	/**
	 * Creates a new instance of the delimited Field Matcher
	 * 
	 * @param parent
	 *            the parent sequence
	 * @param nodeName
	 *            the name of the created element
	 * @param minOccurs
	 *            the minimum number of occurrences
	 * @param maxOccurs
	 *            the maximum number of occurrences
	 * @param match
	 *            a string to match
	 */
	public DelimitedFieldParser(AbstractParser parent, QName nodeName, boolean isGroup, int minOccurs, int maxOccurs,
			String repeatSymbol, String match, Delimiter del, CharacterClass specialCharacters, List<Replacement> escapes,
			SimpleType valueType, String formatPattern, Object defaultValue) {
		super(parent, nodeName, isGroup, minOccurs, maxOccurs, repeatSymbol, match, del, specialCharacters, escapes, valueType, formatPattern, defaultValue);
	}

	@Override
	public void writeDescription(int level, Appendable appender) throws IOException {
		super.writeDescription(level, appender);
		writeDelimiter(appender);
		appender.append('\n');
	}

	@Override
	public void initialize() {
		super.initialize();
		this.lastPos = -1;
	}

	@Override
	public boolean parse(boolean full, ParseReader reader) throws Exception {
		StringBuilder builder = new StringBuilder();
		read(reader, builder);
		// With a match string, succeeds only if the text read equals it exactly. Without one, any
		// text, even empty, succeeds.
		if (this.match != null)
			return match.contentEquals(builder);
		return true;
	}

	@Override
	public boolean parse(ParseReader reader, MessageConstructor constructor) throws Exception {
		// A negative maxOccurs means no upper limit.
		if (maxOccurs >= 0 && invocations >= maxOccurs) {
			return false;
		}
		if (repeatSymbol != null) {
			// later occurrences have to be preceded by the repeat symbol
			if (invocations > 0)
				if (super.readRepeatSymbol(reader) == false) {
					return false;
				}
		}
		boolean recognized = false;
		// mandatory or forced fields are recognized even when empty
		if (invocations < minOccurs || optMode == DelimiterMode.Force)
			recognized = true;

		StringBuilder builder = new StringBuilder();
		if (read(reader, builder))
			recognized = true;

		// no progress since the last occurrence: stop repeating
		if (invocations > 0) {
			// A repeat that consumed nothing ends the repetition and is not counted. Otherwise an
			// empty field could match forever.
			if (lastPos == reader.getPosition()) {
				return false;
			}
		}
		lastPos = reader.getPosition();

		// Counted even when nothing was recognized, so an empty optional field still uses up an
		// occurrence.
		invocations++;
		if (recognized) {
			log("found " + getSimpleName());
			String strValue = builder.toString();
			log("value " + strValue);
			Object contentValue = translateValue(strValue);
			
			constructor.addSimpleElement(nodeName, contentValue);
		}
		return true;
	}

	/**
	 * Reads until end of input or an unescaped special character that starts the terminator or the
	 * repeat symbol. Returns true if at least one character was taken.
	 */
	private boolean read(ParseReader reader, StringBuilder builder) throws IOException {
		boolean recognized = false;
		// A one-character mark lets reset step back to a special character that turned out not to
		// be an escape.
		reader.mark(1);
		// A read of 0 also ends the loop, as end of input (-1) does.
		for (int ic = reader.read(); ic > 0; ic = reader.read()) {
			char c = (char) ic;
			if (specialCharacters.contains(c)) {
				String replacement = unescape(c, reader);
				if (replacement == null) {
					reader.reset();
					if (atTerminator(reader) || atRepeatSymbol(reader))
						return recognized;
					else {
						// A special character that starts neither a terminator nor a repeat symbol
						// is consumed again and kept as literal text.
						reader.skip();
						builder.append(c);
					}
				} else
					builder.append(replacement);
			} else
				builder.append(c);
			recognized = true;
			reader.mark(1);
		}
		return recognized;
	}
}
