/*
 * Pairs a byte with its replacement text; getByteValue turns the signed byte into 0 to 255, so
 * (byte)-1 gives 255.
 */
package emds.epi.impl.adapter.stream.filter;

public class ByteReplacement
{
	private byte bval;
	public String repl;
	
	public ByteReplacement(byte bval, String repl)
	{
		this.bval = bval;
		this.repl = repl;
	}
	public int getByteValue() {
		return bval & 0xff;
	}
}
