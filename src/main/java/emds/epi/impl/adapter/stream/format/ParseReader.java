/*
 * Character source for parsers: reads single chars or buffers, supports mark and reset for
 * look-ahead, reports line and position, and raises syntax or terminator errors for a Parser.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;

import java.io.IOException;

public interface ParseReader {

	public int getLineNumber();

	public long getPosition();

	boolean ready() throws IOException;

	void syntaxError(Parser parser, String expectedTerminator) throws EpiBaseException;

	void terminatorError(Parser parser) throws EpiBaseException;

	void skip() throws IOException;

	int read() throws IOException;

	int read(char[] buffer) throws IOException;

	void mark(int readAheadLimit) throws IOException;

	void reset() throws IOException;
}
