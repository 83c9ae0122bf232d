package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;

/**
 * Formats a fixed size field.
 */
public class FixedFormatter extends PlainFormatter {

	/** Exception is thrown when content exceeds maximum length */
	public static final int THROW_ERROR = 1;
	/** Content is truncated when exceeding maximum length */
	public static final int TRUNCATE = 2;
	
	/** Behavior when Character content exceeds maximum length */
	private int behaviour;

	/** Field length */
	private int cwidth;

	/** character for filling up */
	private char fillChar;

	/** align to the right hand side */
	private boolean alignRight;

	/**
	 * Construct the serializer
	 *
	 * @param name field name
	 * @param minOccurs minimum number of occurrences
	 * @param maxOccurs maximum number of occurrences. Negative value means multiple values.
	 * @param repeatSymbol symbol that represents a field repeat character
	 * @param match match of the entire field if any.
	 * @param valueType field value type.
	 * @param formatPattern pattern for formatting or <tt>null</tt>.
	 * @param defaultValue default value. Is used if the content is null.
	 * @param cwidth allowed number of characters
	 * @param fillChar character for filling up
	 * @param alignRight align to the right hand side.
	 * @param behaviour behaviour if the value exceeds the allowed with
	 */
	public FixedFormatter(QName name, int minOccurs, int maxOccurs,
				String repeatSymbol, String match,
				SimpleType valueType, String formatPattern, Object defaultValue,
				int cwidth, char fillChar, boolean alignRight, int behaviour) {
		// Fixed fields are built without escape characters or replacements.
		super(name, minOccurs, maxOccurs, repeatSymbol, match, valueType, formatPattern, defaultValue, null, null);

		this.cwidth = cwidth;
		this.fillChar = fillChar;
		this.alignRight = alignRight;
		this.behaviour = behaviour;
	}

	@Override
	public void writeDescription(int level, Appendable appender) throws IOException {
		appender.append("Fixed len ");
		appender.append(Integer.toString(cwidth));
		appender.append(" ");
		super.writeDescription(level, appender);
	}

	@Override
	public String toString() {
		return "Format fixed " + getSimpleName();
	}

	@Override
	public void reset(Writer output, StructuredNode parentNode) throws EpiBaseException {
		// An optional single field that was never written still occupies cwidth spaces, so the
		// following fields keep their column positions. Any other case is delegated.
		if(invocations == 0 && minOccurs == 0 && maxOccurs == 1) {
			try {
				for (int written = 0; written < cwidth; written++) {
					output.write(' ');
				}
			} catch (IOException e) {
				String msg = LocalizedStringRepository.get(
						"exception.failed_to_write_field_{0}_at_{1}",
						getSimpleName(), getNodePath(parentNode));
				throw new TechnicalException(msg, e, true);
			}
		} else {
			super.reset(output, parentNode);
		}
	}
	
	@Override
	public void serialize(Writer output, StructuredNode node) throws Exception {
		String strVal = getFormattedValue(node);
		int vlen = strVal.length();
		// fillLen is negative when the value is too long. For example, cwidth 5 and "abcdefg" give
		// -2. TRUNCATE then writes "abcde". Any other behaviour, including 0, writes the whole
		// value, and the field becomes wider than cwidth.
		int fillLen = cwidth - vlen;
		if(fillLen < 0) {
			if(behaviour == THROW_ERROR) {
				String msg = LocalizedStringRepository.get(
						"exception.value_{0}_exceeds_maximal_length_{1}_of_field_{2}",
						strVal, cwidth, getSimpleName()
						);
				throw new ConfigurationException(msg);
			} else {
				if(behaviour == TRUNCATE) {
					strVal = strVal.substring(0, cwidth);
					vlen = cwidth;
					fillLen = 0;
				}
			}
		}

		// write content
		int written = 0;
		// Right alignment pads before the value; for example, cwidth 6 and "42" give four fill
		// characters and then "42". Left-aligned values are padded by the trailing loop instead.
		if(alignRight) {
			for (; written < fillLen; written++) {
				output.write(fillChar);
			}
		}
		output.write(strVal);
		written += vlen;
		for (; written < cwidth; written++) {
			output.write(fillChar);
		}
	}

}
