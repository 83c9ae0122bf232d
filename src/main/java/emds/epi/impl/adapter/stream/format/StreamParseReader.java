package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Reader;

/**
 * ParseReader over a Reader, read through a buffer of the given size. The buffer keeps the
 * characters after a mark and grows when a mark needs more.
 * <p>
 * Marks nest two deep: a field parser marks before a special character, and the escape check marks
 * again after it. reset returns to the latest mark and drops it, so a second reset returns to the
 * mark before. A third mark drops the oldest one.
 */
public class StreamParseReader implements ParseReader {

	private static final int MARKS = 2;

	private final Reader in;
	private char[] buffer;
	private int count;
	private int index;
	private boolean eof;

	private long position;
	private int lineNumber = 1;
	private long lineStart;

	/** Buffer index, position, line and line start of each mark, the latest last. */
	private final long[][] marks = new long[MARKS][];
	private int markCount;

	public StreamParseReader(Reader in, int bufsize) {
		this.in = in;
		this.buffer = new char[Math.max(bufsize, 16)];
	}

	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	@Override
	public long getPosition() {
		return position;
	}

	/**
	 * Makes a character available in the buffer, keeping those after the oldest mark.
	 *
	 * @return <tt>false</tt> at end of input
	 */
	private boolean fill() throws IOException {
		if (index < count) {
			return true;
		}
		if (eof) {
			return false;
		}
		int keep = markCount > 0 ? (int) marks[0][0] : index;
		System.arraycopy(buffer, keep, buffer, 0, count - keep);
		count -= keep;
		index -= keep;
		for (int idx = 0; idx < markCount; idx++) {
			marks[idx][0] -= keep;
		}
		if (count == buffer.length) {
			char[] larger = new char[buffer.length * 2];
			System.arraycopy(buffer, 0, larger, 0, count);
			buffer = larger;
		}
		int read = in.read(buffer, count, buffer.length - count);
		if (read < 0) {
			eof = true;
			return false;
		}
		count += read;
		return index < count;
	}

	/**
	 * @return <tt>true</tt> while a character can be read
	 */
	@Override
	public boolean ready() throws IOException {
		return fill();
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		char c = buffer[index++];
		position++;
		if (c == '\n') {
			lineNumber++;
			lineStart = position;
		}
		return c;
	}

	/**
	 * Reads until the buffer is full or the input ends.
	 *
	 * @return the number of characters read, -1 at end of input
	 */
	@Override
	public int read(char[] chars) throws IOException {
		int idx = 0;
		int c;
		while (idx < chars.length && (c = read()) >= 0) {
			chars[idx++] = (char) c;
		}
		return idx == 0 && chars.length > 0 ? -1 : idx;
	}

	@Override
	public void skip() throws IOException {
		read();
	}

	@Override
	public void mark(int readAheadLimit) throws IOException {
		if (markCount == MARKS) {
			System.arraycopy(marks, 1, marks, 0, MARKS - 1);
			markCount--;
		}
		marks[markCount++] = new long[] { index, position, lineNumber, lineStart };
	}

	@Override
	public void reset() throws IOException {
		if (markCount == 0) {
			throw new IOException("reset without mark");
		}
		long[] mark = marks[--markCount];
		index = (int) mark[0];
		position = mark[1];
		lineNumber = (int) mark[2];
		lineStart = mark[3];
	}

	private int getColumn() {
		return (int) (position - lineStart) + 1;
	}

	@Override
	public void syntaxError(Parser parser, String expected) throws EpiBaseException {
		throw new SyntaxException(LocalizedStringRepository.get("exception.syntax_error_in_{0}:_{1}",
				parser.getSimpleName(), expected), lineNumber, getColumn());
	}

	@Override
	public void terminatorError(Parser parser) throws EpiBaseException {
		throw new SyntaxException(LocalizedStringRepository.get("exception.terminator_{0}_of_{1}_expected",
				parser.getTerminatorRepr(), parser.getSimpleName()), lineNumber, getColumn());
	}
}
