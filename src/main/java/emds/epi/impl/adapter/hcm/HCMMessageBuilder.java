/*
 * Parses fixed-width HCM records from a byte stream and passes each field value, decoded byte for
 * byte as ISO-8859-1, to a MessageConstructor. readSegmentName yields the three-character name
 * that buildSegment takes to look up the segment and read its fields. expectNewline consumes the
 * line delimiter. buildHead handles a header whose first bytes the caller has already read. Each
 * field's width comes from its definition's length restrictions. currentLine and currentColumn
 * follow the stream position across all these calls, both for error messages and to find where a
 * long line is wrapped.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.LengthRestriction;
import emds.mapping.type.MaxLengthRestriction;
import emds.mapping.type.NumericRestriction;
import emds.mapping.type.Restriction;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.TotalDigitsRestriction;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class HCMMessageBuilder {
	protected static Logger logger = Logger.getLogger("emds.runtime.adapter.hcm");

	private final RootElementDef rootDef;
	private final String namespace;
	private final byte[] lineDelimiter;
	/**
	 * When true, buildField emits optional fields even when they are blank, and non-string fields
	 * then get their type's default value.
	 */
	private final boolean writeEmptyValues;
	private final InputStream input;
	/**
	 * Counts the bytes consumed on the current line: expectNewline resets it to 0, and a wrap
	 * inside read sets it to 1 because the first byte of the new line has already been consumed.
	 */
	private int currentLine;
	private int currentColumn;
	private final MessageConstructor constructor;

	public HCMMessageBuilder(RootElementDef rootDef, InputStream input, int currentLine, int currentCol,
			byte[] newline, boolean writeEmptyValues, MessageConstructor constructor) {
		this.rootDef = rootDef;
		this.input = input;
		this.currentLine = currentLine;
		this.currentColumn = currentCol;
		this.lineDelimiter = newline;
		this.writeEmptyValues = writeEmptyValues;
		this.namespace = rootDef.getTargetNamespace();
		this.constructor = constructor;
	}

	public String getPos() {
		return String.format("line %d, column %d", this.currentLine, this.currentColumn);
	}

	public final int getCurrentLine() {
		return this.currentLine;
	}

	/**
	 * Returns exactly expectedLength value bytes, leaving out a wrap delimiter, and throws if the
	 * stream ends first. Example with the limit at 4096: at column 4090 a 10-byte field crosses
	 * it. Six bytes bring the column to 4096, and the seventh byte read lands on column 4097 and
	 * is checked against the delimiter. A full match is dropped and the line advances, so the byte
	 * after it becomes the seventh value byte.
	 */
	private String read(int expectedLength) throws IOException, EpiBaseException {
		// a value crossing column 4096 is interrupted by a line delimiter, which is skipped
		boolean expectNewline = false;
		// A wrap is only looked for when the field starts at or before the limit and would end
		// after it; otherwise the bytes are read in bulk.
		if (this.currentColumn + expectedLength > AbstractHCMHandler.blocklimit && this.currentColumn <= AbstractHCMHandler.blocklimit) {
			expectNewline = true;
		}
		byte[] bytes = new byte[expectedLength];
		int count = 0;
		int rest = expectedLength;
		if (expectNewline) {
			int ib, lidx = 0;
			// Reads byte by byte so the delimiter can be found at the wrap inside the value.
			while (rest > 0 && (ib = this.input.read()) >= 0) {
				++this.currentColumn;
				// At the wrap, after column 4096, consumes bytes for as long as they match the
				// delimiter in order. On exit, ib holds the first byte after the matched prefix.
				for (; lidx < this.lineDelimiter.length && this.currentColumn == AbstractHCMHandler.blocklimit + 1 && ib == this.lineDelimiter[lidx]; ib = this.input.read(), lidx++);
				if (lidx > 0) {
					// A partial match was really value data, so the matched prefix is put back
					// into the value ahead of ib.
					if (lidx < this.lineDelimiter.length) {
						for (int i = 0; i < lidx; i++) {
							bytes[count++] = this.lineDelimiter[i];
							++this.currentColumn;
							--rest;
						}
					} else {
						// Column 1 rather than 0, because ib, the first byte of the new line, is
						// stored just below.
						this.currentColumn = 1;
						++this.currentLine;
					}
					lidx = 0;
				}
				bytes[count++] = (byte) ib;
				--rest;
			}
			if (rest > 0) {
				throw new ConfigurationException(
						LocalizedStringRepository.get("exception.expected_{0}_bytes", new Object[] {
								Integer.valueOf(expectedLength) }));
			}
		} else {
			// InputStream.read may return fewer bytes than asked for, so the loop repeats until
			// rest is filled or the stream ends.
			int length = 0;
			while (rest > 0 && (length = this.input.read(bytes, count, rest)) > 0) {
				count += length;
				rest -= length;
			}
			if (rest > 0) {
				throw new ConfigurationException(
						LocalizedStringRepository.get("exception.expected_{0}_bytes", new Object[] {
								Integer.valueOf(expectedLength) }));
			}
			this.currentColumn += count;
		}
		return convert(bytes, count);
	}

	/**
	 * Maps each byte to the char with the same unsigned value from 0 to 255, which is ISO-8859-1
	 * decoding; the & 0xFF keeps bytes above 127 from becoming negative.
	 */
	private static String convert(byte[] bytes, int count) {
		StringBuilder builder = new StringBuilder(count);
		for (int idx = 0; idx < count; ++idx) {
			int b = bytes[idx] & 0xFF;
			char c = (char) b;
			builder.append(c);
		}
		return builder.toString();
	}

	public String readSegmentName() throws IOException, EpiBaseException {
		// The position is taken before reading, so an error points at the start of the name.
		String pos = getPos();
		String segmentName = read(3);
		// A valid name is a letter followed by two letters or digits, such as HEA.
		if (Character.isLetter(segmentName.charAt(0)) && Character.isLetterOrDigit(segmentName.charAt(1))
				&& Character.isLetterOrDigit(segmentName.charAt(2))) {
			return segmentName;
		}
		throw new ConfigurationException(
				LocalizedStringRepository.get("exception.expected_segment_name_at_{0}", new Object[] { pos }));
	}

	public void expectNewline() throws IOException, EpiBaseException {
		String pos = getPos();
		// Reads as many bytes as the delimiter has and requires them to equal it; after a short
		// read the unfilled tail of the array stays zero.
		int expLen = this.lineDelimiter.length;
		byte[] bytes = new byte[expLen];
		int length = 0;
		int count = 0;
		for (int rest = expLen; rest > 0 && (length = this.input.read(bytes, count, rest)) > 0; count +=
				length, rest -= length) {
		}
		if (Arrays.equals(bytes, this.lineDelimiter)) {
			// Column 0, since no byte of the new line has been consumed yet.
			this.currentColumn = 0;
			++this.currentLine;
		} else {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.expected_newline_at_{0}", new Object[] { pos }));
		}
	}

	/**
	 * bytes begins with the three-byte segment name, so fields start at offset 3; a field reaching
	 * past the end of the array continues from the stream.
	 */
	public void buildHead(byte[] bytes) throws IOException, EpiBaseException {
		XMLElementDef segmentDef = rootDef.lookupChildDef(new QName(this.namespace, "HEA"));
		if (segmentDef == null) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.no_segment_{0}_defined",
					new Object[] { "HEA" }));
		}
		constructor.createElement(segmentDef.getName(), null);
		int offset = 3;
		for (BaseContentDef fieldDef : segmentDef.getChildDefs()) {
			int fldlen = buildHeadField(offset, bytes, (XMLElementDef) fieldDef);
			offset += fldlen;
		}
		constructor.closeElement();
		// Checked after the element is closed: bytes left over beyond all defined fields raise an
		// error.
		if (offset < bytes.length) {
			throw new ConfigurationException("header is too short in type " + rootDef.getDisplayName());
		}
	}

	public void buildSegment(String segmentName) throws IOException, EpiBaseException {
		// The segment is looked up in the root's target namespace, and its fields are read in
		// definition order at their computed widths.
		XMLElementDef segmentDef = rootDef.lookupChildDef(new QName(this.namespace, segmentName));
		if (segmentDef == null) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.no_segment_{0}_defined", new Object[] { segmentName }));
		}
		constructor.createElement(segmentDef.getName(), null);
		for (BaseContentDef fieldDef : segmentDef.getChildDefs()) {
			buildField((XMLElementDef) fieldDef);
		}
		constructor.closeElement();
	}

	/**
	 * The last matching restriction wins. A totalDigits decimal gets one extra position, for example
	 * totalDigits 7 gives width 8. Widths above 4000 are rejected.
	 */
	private static int getFieldLength(QName fieldName, SimpleTypeDefInterface fieldType) throws ConfigurationException {
		SimpleType baseType = fieldType.getBaseType();
		NumericRestriction limitation = null;
		for (Restriction restr : fieldType.getRestrictions()) {
			// Only length, maxLength and totalDigits restrictions set the width; other restriction
			// types are ignored, and finding none is an error.
			if (restr instanceof NumericRestriction && (restr instanceof LengthRestriction
					|| restr instanceof MaxLengthRestriction || restr instanceof TotalDigitsRestriction)) {
				limitation = (NumericRestriction) restr;
			}
		}
		if (limitation == null) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.missing_length_restriction_for_field_{0}", new Object[] {
						fieldName }));
		}
		int fieldLength = limitation.getValue();
		if (baseType == SimpleTypes.DECIMAL && limitation instanceof TotalDigitsRestriction) {
			++fieldLength;
		}
		if (fieldLength > 4000) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.field_length_{0}_too_high", new Object[] {
						Integer.valueOf(fieldLength) }));
		}
		return fieldLength;
	}

	/**
	 * Returns the width so buildHead can advance its offset. Example: at offset 3, a width-10
	 * field with bytes.length 8 takes array bytes 3 to 7 and reads the other five from the stream,
	 * advancing the column only for those five.
	 */
	public int buildHeadField(int offset, byte[] bytes, XMLElementDef fieldDef) throws IOException, EpiBaseException {
		QName fieldName = fieldDef.getName();
		SimpleTypeDefInterface fieldType = fieldDef.getContentType();
		int fieldLength = getFieldLength(fieldName, fieldType);
		byte[] bval = new byte[fieldLength];
		for (int i = 0; i < fieldLength; ++i) {
			int ib, boff = offset + i;
			if (boff >= bytes.length) {
				ib = this.input.read();
				if (ib < 0) {
					throw new ConfigurationException(LocalizedStringRepository.get(
							"exception.expected_{0}_bytes_for_field_{1}", new Object[] { Integer.valueOf(fieldLength),
								fieldName.getLocalPart() }));
				}
				++this.currentColumn;
			} else {
				ib = bytes[boff];
			}
			bval[i] = (byte) ib;
		}
		String sval = convert(bval, fieldLength);
		SimpleType baseType = fieldType.getBaseType();
		String textValue = sval.trim();
		// A blank mandatory string is still emitted as empty text, while a blank mandatory
		// non-string field is only logged, because there is no value to cast.
		if (baseType == SimpleTypes.STRING) {
			if (!textValue.isEmpty() || !fieldDef.isOptional()) {
				constructor.addSimpleElement(fieldName, textValue);
			}
		} else if (!textValue.isEmpty()) {
			Object value = baseType.cast(textValue);
			constructor.addSimpleElement(fieldName, value);
		} else if (!fieldDef.isOptional()) {
			logger.warning("missing header field " + fieldName.getLocalPart());
		}
		return fieldLength;
	}

	/**
	 * Unlike header fields, these are read through read, so a value split by a line wrap is joined
	 * back together.
	 */
	public void buildField(XMLElementDef fieldDef) throws IOException, EpiBaseException {
		QName fieldName = fieldDef.getName();
		SimpleTypeDefInterface fieldType = fieldDef.getContentType();
		int fieldLength = getFieldLength(fieldName, fieldType);
		String pos = getPos();
		String sval = read(fieldLength);
		if (logger.isLoggable(Level.FINER)) {
			StringBuilder builder = new StringBuilder(200);
			builder.append("read HCM field ");
			builder.append(fieldName.getLocalPart());
			builder.append(" (");
			builder.append(fieldLength);
			builder.append(") at ");
			builder.append(pos);
			builder.append(" = [");
			builder.append(sval);
			builder.append(']');
			logger.finer(builder.toString());
		}
		SimpleType baseType = fieldType.getBaseType();
		String textValue = sval.trim();
		if (baseType == SimpleTypes.STRING) {
			if (this.writeEmptyValues || !textValue.isEmpty() || !fieldDef.isOptional()) {
				constructor.addSimpleElement(fieldName, textValue);
			}
		} else if (this.writeEmptyValues || !textValue.isEmpty() || !fieldDef.isOptional()) {
			// A blank non-string value is replaced by the type's default instead of being cast.
			Object value = textValue.isEmpty() ? baseType.getDefault() : baseType.cast(textValue);
			constructor.addSimpleElement(fieldName, value);
		}
	}
}
