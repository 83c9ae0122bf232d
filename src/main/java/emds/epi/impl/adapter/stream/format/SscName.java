/*
 * A name token from a description file; it is kept as text, including any leading ':' added by the
 * reader.
 */
package emds.epi.impl.adapter.stream.format;

/**
 * a name or identifier
 */
public class SscName implements SscExpr {
    private String name;

    public SscName(String name) {
        this.name = name;
    }

    /**
     * Exact, case-sensitive comparison.
     */
    public boolean hasValue(String value) {
        return name.equals(value);
    }

    public String getStringValue() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
