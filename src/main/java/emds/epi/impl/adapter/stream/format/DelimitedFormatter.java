/*
 * Wraps another formatter and adds delimiter output around it, while naming, opening, serialising
 * and invocation counts are handed to the wrapped formatter. The constructor turns the delimiter's
 * terminator mode into terminate, which writes the delimiter after the last item. It turns the
 * optional mode into terminateMissing, which writes the delimiter even when the wrapped element
 * never occurred. Each flag is true for Force or Cheer. close writes the delimiters between items,
 * and reset(Writer, StructuredNode) writes one for a missing element.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.DelimiterMode;
import emds.mapping.data.StructuredNode;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;

public class DelimitedFormatter implements Formatter {

	Formatter subFormatter;
	boolean terminate;
	boolean terminateMissing;
	String delimiter;

	public DelimitedFormatter(Formatter subFormatter, Delimiter del) {
		this.subFormatter = subFormatter;
		this.delimiter = del.getChars();
		DelimiterMode delMode = del.getTerminatorMode();
		DelimiterMode optMode = del.getOptMode();
		// Any other mode leaves the flag false, so no delimiter is written for that case.
		terminate = delMode == DelimiterMode.Force || delMode == DelimiterMode.Cheer;
		terminateMissing = optMode == DelimiterMode.Force || optMode == DelimiterMode.Cheer;
	}

	@Override
	public String toString() {
		return "Format delimited " + getSimpleName();
	}

	@Override
	public void writeDescription(int level, Appendable appender) throws IOException {
		FormatHelper.writeDelimiter(delimiter, appender);
		appender.append(' ');
		subFormatter.writeDescription(level, appender);
	}

	@Override
	public String getSimpleName() {
		return subFormatter.getSimpleName();
	}

	@Override
	public QName getNodeName() {
		return subFormatter.getNodeName();
	}
	
	@Override
	public boolean isRequired() {
		return subFormatter.isRequired();
	}

	@Override
	public void open(Writer output, StructuredNode parentNode) throws Exception {
		subFormatter.open(output, parentNode);
	}

	@Override
	public void reset(Writer output, StructuredNode parentNode) throws Exception {
		// The count is taken before the wrapped formatter is reset, so the check uses the number
		// of occurrences written before the reset.
		int occurrences = getInvocationCount();
		subFormatter.reset(output, parentNode);
		// Example: with delimiter ";" and an element that never occurred under a Force or Cheer
		// optional mode, ";" is still written, so the fields that follow keep their positions.
		if (terminateMissing && occurrences == 0)
			output.write(delimiter);
	}

	@Override
	public void reset() {
		subFormatter.reset();
	}

	@Override
	public int getInvocationCount() {
		return subFormatter.getInvocationCount();
	}

	@Override
	public boolean hasRepeatSymbol() {
		return subFormatter.hasRepeatSymbol();
	}

	@Override
	public void serialize(Writer output, StructuredNode node) throws Exception {
		subFormatter.serialize(output, node);
	}

	@Override
	public void close(Writer output, boolean lastInSequence, boolean lastInGroup) throws Exception {
		// With a repeat symbol, a delimiter is written only when the group ends.
		if (hasRepeatSymbol()) {
			if (!lastInGroup)
				// repeat suppresses delimiters until group is concluded
				return;
		}
		// Example: three fields a, b and c with delimiter ";" give "a;b;c", and a trailing ";"
		// follows c only when terminate is set.
		if (!lastInSequence) {
			// write simple delimiter
			output.write(delimiter);
		} else {
			if (terminate)
				output.write(delimiter);
			else {
				// no delimiter to write
			}
		}
	}
}
