package emds.epi.impl.adapter.stream.filter;

import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * OutputStream for converting data streams that have no newline control values
 * into a new format, where there exists a newline at each end of line and there
 * exist no lines longer than a fixed maximum of length.<br>
 * Existing newline formats will be kept. This and the permanent line length
 * handling makes the method robust to possible different types of newline
 * sequences existing in the input stream. Accordingly the resulting stream may
 * either be streamed into a file
 * or it may be piped directly through a process in
 * a sequence of 'normal' OutputStreams.
 */
public class InsertNewlineBlockStream extends FilterOutputStream {
	
	private final int blocksize;
	/**
	 * Counts the bytes written since the last LF or inserted line break.
	 */
	private int columnNr = 0;   // range 0..blocksize
	private int lastByte;
	
	public InsertNewlineBlockStream(OutputStream out, int blocksize) {
		super(out);
		this.blocksize = blocksize;
		lastByte = -1;
	}

	/**
	 * Write the byte to the output as is, but perhaps insert
	 * a newline control characters before the byte.
	 * @param i The byte to write (the low 8 bits of the int).
	 */
	@Override
	public void write(int i) throws IOException {
		// A CR LF break is inserted once blocksize bytes are on the line. It is never inserted
		// before a CR, or before an LF that follows a CR, so an existing CR LF pair stays intact.
		// With blocksize 4, "123456" becomes "1234\r\n56".
		if (   (columnNr >= blocksize)
			&& (i != '\r')
			&& (i != '\n' || lastByte != '\r')    // do not split an existing CR LF pair
		) {
			out.write('\r');
			out.write('\n');
			columnNr = 0; 
		}
		// Only LF resets the column, so a lone CR counts as a byte. With blocksize 4, "ab\rxycdef"
		// becomes "ab\rx\r\nycde\r\nf".
		out.write(i);
		lastByte = i;
		if (i == '\n') {
			columnNr = 0;
		}
		else {
			columnNr++;
		}
	}
	
	/**
	 * FilterOutputStream routes array writes through write(int), so every byte passes the break
	 * logic. The result is decoded with the platform charset, although the input was encoded as
	 * ISO-8859-1.
	 */
	private static String test(int blocksize, InputStream dataStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InsertNewlineBlockStream output = new InsertNewlineBlockStream(out, blocksize);
        StreamHelper.copyToStream(dataStream, output);
		return new String(out.toByteArray());
	}
	
	private static String test(int blocksize, String strData) throws IOException {
	    String charsetName = "ISO-8859-1";
	    InputStream dataStream = new ByteArrayInputStream(strData.getBytes(charsetName));
        return test(blocksize, dataStream);
	}
	
	public static void main(String[] args) {
		try {
			System.out.println(test(4, "123456"));
			System.out.println(test(4, "ab\r\ncde"));
			System.out.println(test(4, "Abc\r\ncde"));
			System.out.println(test(4, "abcd\r\ncde"));
			System.out.println(test(4, "Abcde\r\ncde"));
			System.out.println(test(4, "ab\rxycdef"));
			
			File dir = new File("D:/Orchestra/AusConsulting/jdoe/webservice_ba");
			File outfile = new File(dir, "Test10mil.txt");
			FileOutputStream out = new FileOutputStream(outfile);
			// The loop writes 10000 bytes: 4096 'a', 4096 'b', then 1808 'c'.
			for (int i = 0; i < 10000; i++) {
				char ch = 'a';
				if (i >= 4096) {
					ch = 'b';
					if (i >= 8192) {
						ch = 'c';
					}
				}
				out.write(ch);
			}
			out.close();
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
