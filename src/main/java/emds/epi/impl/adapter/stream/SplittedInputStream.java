package emds.epi.impl.adapter.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implements a splitted byte[] input stream. The splitter mark is created by
 * msgEnd-separator-msgStart. This mark is removed from the stream.
 *  
 */
public class SplittedInputStream extends FilterInputStream {

	/**
	 * Splits a stream into records at msgEnd+separator+msgStart. msgEnd stays in the ending
	 * record, separator bytes are dropped, and msgStart begins the next record. Example: msgEnd
	 * "}", separator "\n", msgStart "{" on "}\n{" gives "}" then -1, and the next record starts
	 * with "{".
	 */
	private int msgStartLen;
	private int msgEndLen;
	private int separatorLen;
	private byte[] compare; 
	private int compLen;
	private boolean atStreamStart;
	private boolean atStreamEnd;
	// current position in compare array
	private int cPos;
	private byte[] buffer;
	private int buflen;
	private int dataLen;
	private int readPos;
	private boolean physicalFileEnd;

	public SplittedInputStream(InputStream input, int bufLen, byte[] msgEnd, byte[] separator, byte[] msgStart) {
		super(input);
		
		this.msgStartLen = msgStart.length;
		this.msgEndLen = msgEnd.length;
		this.separatorLen = separator.length;
		this.compLen = this.msgEndLen + this.separatorLen + this.msgStartLen;
		this.compare = new byte[this.compLen];
		int i;
		for (i=0; i < this.msgEndLen; i++) {
			this.compare[i] = msgEnd[i];
		}
		int j;
		for (j=0; j < this.separatorLen; j++) {
			this.compare[i+j] = separator[j];
		}
		for (int k=0; k < this.msgStartLen; k++) {
			this.compare[i+j+k] = msgStart[k];
		}
		
		// The buffer is doubled until it holds the whole mark. Example: bufLen 4, mark length 11,
		// gives 4 to 8 to 16.
		this.buflen = bufLen;
		while (this.buflen < this.compLen) {
			this.buflen *= 2;
		}
		this.buffer = new byte[this.buflen];
		this.dataLen = 0;
		this.readPos = this.dataLen;
		this.cPos = 0;
		this.physicalFileEnd = false;
	}
	
	/**
	 * Clears the end flag so read continues after a mark. Returns false when no more bytes follow.
	 */
	boolean openNextRecord() throws IOException {
		this.atStreamEnd = false;
		this.atStreamStart = true;
		return assertByte();
	}

	public int read() throws IOException {
		// After a mark, read keeps returning -1 until openNextRecord is called.
		if (this.atStreamEnd) return -1;
		//
		if (!assertByte()) return -1;
		boolean atStart = this.atStreamStart;
		this.atStreamStart = false;
		byte c = this.buffer[this.readPos++];
		if (this.compare[this.cPos] != c) {
			// not in separator --> simple increase of readPos, unless c starts the mark anew
			this.cPos = 0;
			if (this.compare[0] != c) return 0xFF & c;
		}
		this.cPos++;
		// check if a full sequence of compare is found
		if (this.cPos < this.msgEndLen) { 
			// partially match of msgEnd
			return 0xFF & c;
		} else if (this.cPos == this.msgEndLen) {
			// With no separator and no msgStart, the record ends right after the last msgEnd byte.
			if (this.separatorLen == 0 && this.msgStartLen == 0) {
				// sequence match
				this.cPos = 0;
				this.atStreamEnd = true;								
			}
			return 0xFF & c;
		} else {
			// cPos > msgEndLen
			if (atStart && this.separatorLen == 0 && this.msgEndLen == 0) {
				// accepts msgStart at stream start to avoid broken steam
				this.cPos = 0;
				return 0xFF & c;
			}
			// Without enough bytes left for the rest of the mark, c is returned as plain data.
			if (!assertLookahead(c)) {
				return 0xFF & c;
			}			
		}
		// lookahead to msgStart match
		int aheadPos = this.readPos;
		// Checks the rest of the mark against buffered bytes without consuming them. On a mismatch
		// those bytes are read again normally.
		for (; this.cPos < this.compLen; this.cPos++) {
			byte ahead = this.buffer[aheadPos++];
			if (this.compare[this.cPos] != ahead) {
				// not the same sequence
				this.cPos = 0;
				return 0xFF & c;
			}
		}
		// complete sequence match, separator found
		this.readPos = aheadPos - this.msgStartLen;
		this.cPos = 0;
		this.atStreamEnd = true;
		return -1;
	}
	
	/**
	 * Refills only when the buffer is exhausted. A read of -1 marks physical end, and a read of 0
	 * also returns false.
	 */
	private boolean assertByte() throws IOException {
		if (this.readPos < this.dataLen) return true;
		if (this.physicalFileEnd) return false;
		this.dataLen = super.read(this.buffer, 0, this.buflen);
		this.readPos = 0;
		if (this.dataLen < 0) {
			// physical file end
			this.physicalFileEnd = true;
		}
		return this.dataLen > 0;					
	}
	
	/**
	 * Ensures separatorLen+msgStartLen-1 bytes follow readPos. It compacts the buffer with c at
	 * index 0 so the later readPos arithmetic stays valid.
	 */
	private boolean assertLookahead(byte c) throws IOException {
		// lookahead relative to current position readPos
		// we need msgStartLen chars before we can do the lookahead
		// for detection of the separator
		int lookaheadLen = this.separatorLen + this.msgStartLen - 1;		 		
		if (this.readPos <= this.dataLen - lookaheadLen) return true;
		if (this.physicalFileEnd) return false;
		// make free space in buffer by moving remaining buffer data to the left
		int wPos = 0; // write position
		// add current value, we cannot use read position here
		this.buffer[wPos++] = c;
		while (this.readPos < this.dataLen) {
			this.buffer[wPos++] = this.buffer[this.readPos++];
		}
		// fill remaining buffer with new data
		this.readPos = 1; // set to next char
		this.dataLen = wPos;
		while (this.dataLen < lookaheadLen + 1) {
			int read = super.read(this.buffer, this.dataLen, this.buflen - this.dataLen);
			if (read < 0) {
				// physical file end reached
				this.physicalFileEnd = true;
				return false;
			}
			this.dataLen += read;
 		}
		return true;
	}
	
	/**
	 * Reads byte by byte, stopping at a record end. Returns -1 only when no byte is available at
	 * all.
	 */
	public int read(byte[] buffer, int off, int len) throws IOException {
		if(len == 0) return 0;
		int b = this.read();
		if(b == -1) return -1;
		buffer[off] = (byte)b;
		int readCount = 1;
		while(readCount < len) {
			b = this.read();	
			if(b == -1) break;
			buffer[off+readCount++] = (byte)b;
		}		
		return readCount;
	}

	/**
	 * Counts bytes through read, so it never skips past the current record end.
	 */
	public long skip(long len) throws IOException {		
		long skipped = 0;
		while(skipped < len && this.read() >= 0) {
			skipped++;
		}
		return skipped;
	}

	/**
	 * May count buffered bytes that belong to following records.
	 */
	public int available() throws IOException {
		return this.dataLen - this.readPos + super.available();
	}

	/**
	 * Leaves the underlying stream open so later records can still be read.
	 */
	public void close() throws IOException {
	}

	public synchronized void mark(int readlimit) {
	}

	public synchronized void reset() throws IOException {
		throw new IOException("mark not supported");
	}

	public boolean markSupported() {
		return false;
	}
}
