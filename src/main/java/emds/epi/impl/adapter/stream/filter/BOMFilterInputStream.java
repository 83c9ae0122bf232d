/*
 * Input stream that, on construction, peeks at up to four bytes with mark and reset, then skips a
 * recognised byte-order mark of two, three or four bytes. Afterwards it delegates reads,
 * availability and closing to the wrapped stream.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.epi.decl.exceptions.TechnicalException;

import java.io.IOException;
import java.io.InputStream;

public class BOMFilterInputStream extends InputStream
{
	private InputStream in;
	
	public BOMFilterInputStream(InputStream in) throws TechnicalException
	{
        this.in = in;	
        
        // The wrapped stream must support mark and reset; any exception from mark, read, reset or
        // skip is rethrown as a TechnicalException.
        byte[] b = new byte[4];
    try
    {
        in.mark(4);
        int read = in.read(b, 0, 4);
        // The two-byte mark FF FE is also the start of the four-byte FF FE 00 00, so the two-byte
        // branch is taken only when that longer mark is absent. For example, FF FE 41 00 skips 2
        // bytes, while FF FE 00 00 falls through and skips 4.
        if (is2Byte_BOM(b) && !(read == 4 && is4Byte_BOM(b)))
        {
            in.reset();
            in.skip(2);
        }
        else if (is3Byte_BOM(b))
        {
            in.reset();
            in.skip(3);
        }
        else if  (read == 4 && is4Byte_BOM(b))
        {
            in.reset();
            in.skip(read);
        }
        else
            in.reset();
    }
    catch (Exception e) 
    {
        throw new TechnicalException(e.getMessage(), e, false);
    }
    }
	   
	private boolean is2Byte_BOM(byte[] buffer)
	{
		// The negative constants are the signed Java byte values of the marks named beside them.
		return buffer[0] == -1  && buffer[1] == -2  // U+FEFF
			       || buffer[0] == -2  && buffer[1] == -1; // U+FFFE
	}
    
	private boolean is3Byte_BOM(byte[] buffer)
	{
		return buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65;  // U+FEFF    EF BB BF  (UTF-8)
	}
	
	private boolean is4Byte_BOM(byte[] buffer)
	{
		return buffer[0] == 0	 && buffer[1] == 0 && buffer[2] == -2 && buffer[3] == -1  // U+FEFF    00 00 FE FF   (UCS-4, big-endian)
        || buffer[0] == -1  && buffer[1] == -2  && buffer[2] == 0 && buffer[3] == 0;  // U+FEFF    FF FE 00 00   (UCS-4, little-endian)
	}
    
    /**
     * Only the single-byte read is overridden, so bulk reads go through InputStream's default loop
     * over this method.
     */
    public int read() throws IOException 
    {
        return this.in.read();
    }

    public int available() throws IOException 
    {
        return this.in.available();
    }

    public void close() throws IOException 
    {
        in.close();
    }
}
