package emds.epi.impl.adapter.stream;

import emds.epi.decl.modell.StreamSplitterConfig;
import emds.epi.impl.adapter.stream.segpars.EDIUtil;

/**
 * Configuration for the EDI stream splitter. The segment separator is kept as typed text, so
 * escape sequences survive editing and are resolved only when the separator is read.
 */
public class EDISplitterConfig extends StreamSplitterConfig
{
	/**
	 * Taken from the EDIUtil default encoding. It is the initial separator text and also the
	 * fallback for an empty string in convert.
	 */
	private static char DEFAULT_SEP = EDIUtil.DEFAULT_ENCODING.getSegmentSeparator();
	private String segmentSep = "" + DEFAULT_SEP;
	private boolean skipUNBSegment;
	/**
	 * Turns the separator text into one byte. An empty string gives DEFAULT_SEP, and "\n", "\r"
	 * and "\t" give the control characters. A backslash followed by any other character gives that
	 * character, so "\+" gives '+'. Otherwise the first character is used and the rest is ignored,
	 * so "'x" gives '\''. A lone "\" gives a backslash.
	 */
	private static byte convert(String sep)
	{
		int slen = sep.length();
		char sepChar = DEFAULT_SEP;
		if(slen > 0)
		{
			char c0 = sep.charAt(0);
			if(slen > 1 && c0 == '\\')
			{
				char c1 = sep.charAt(1);
				switch(c1)
				{
					case 'n':
						sepChar = '\n';
						break;
					case 'r':
						sepChar = '\r';
						break;
					case 't':
						sepChar = '\t';
						break;
					default:
						sepChar = c1;
				}
			}
			else
				sepChar = c0;
		}
		// The cast keeps only the low 8 bits of the char.
		return (byte)sepChar;
	}
	
	/**
	 * @return das Segmenttrennzeichen; Escape-Sequenzen wie \n, \r, \t werden aufgelöst
	 */
	public byte getSegmentSeparator()
	{
		// The text is converted on every call, so a new value from setSegmentSepStr takes effect
		// on the next read.
		return convert(segmentSep);
	}
	/**
	 * diese Methode wird vom ConfigEditor benötigt.
	 * @return String
	 */
	public String getSegmentSepStr()
	{
		return segmentSep;
	}
	/**
	 * diese Methode wird vom ConfigEditor benötigt.
	 * @param separator the separator to set
	 */
	public void setSegmentSepStr(String separator)
	{
		this.segmentSep = separator;
	}
	/**
	 * @return true, wenn das UNB-Segment übersprungen werden soll
	 */
	public boolean isSkipUNBSegment()
	{
		return skipUNBSegment;
	}
	/**
	 * @param skipUNBSegment boolean
	 */
	public void setSkipUNBSegment(boolean skipUNBSegment)
	{
		this.skipUNBSegment = skipUNBSegment;
	}

}
