package emds.epi.impl.adapter.stream.format;

/**
 * A string literal, kept in its escaped form as written between the quotes.
 */
public class SscString implements SscExpr {
    private String value;

    public SscString(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public String toString() {
        return '"' + value + '"';
    }
}
