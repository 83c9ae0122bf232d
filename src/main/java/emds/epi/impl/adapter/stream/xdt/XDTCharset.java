/*
 * Lists the character sets an XDT stream can be read in. Each constant pairs a number with the
 * Java charset name, and toString and getCSName both return that name.
 */
package emds.epi.impl.adapter.stream.xdt;

public enum XDTCharset
{
    ASCII(1, "US-ASCII"),
    IBM437(2, "IBM-437"),
    LATIN1(3, "ISO-8859-1"),
    LATIN9(4, "ISO-8859-15");
    
    int nr;
    String charset;
    
    XDTCharset(int nr, String charset)
    {
        this.nr = nr;
        this.charset = charset;
    }
    
    
    public String toString()
    {
        return charset;
    }
    
    
    public int getNr()
    {
        return nr;
    }
    
    
    // additional getName method, to not clash with enums predefined string-getter
    public String getCSName()
    {
        return charset;
    }
}
