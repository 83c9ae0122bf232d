/*
 * An integer token from a description file; getIntValue returns the number itself, and both
 * getStringValue and toString return its decimal text.
 */
package emds.epi.impl.adapter.stream.format;

public class SscNumber implements SscExpr {
    private int value;

    public SscNumber(int value) {
        this.value = value;
    }

    public String getStringValue() {
        return Integer.toString(value);
    }

    public int getIntValue() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
