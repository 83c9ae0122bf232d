package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.modell.MessageSerializationConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings for FixedLengthTextSerializer: the encoding, the line end and the columns of a line in
 * output order.
 */
public class FixedLengthSerializerConfig extends MessageSerializationConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Used when no encoding is configured.
     */
    private String encoding = "ISO-8859-1";

    /**
     * Default is "\n"; the editor shows "\n" as Unix, "\r" as MacOS and anything else as Windows.
     */
    private String lineEnd = "\n";

    /**
     * The editor's table changes this list in place.
     */
    private List<SimpleNodeInfo> columns = new ArrayList<SimpleNodeInfo>();

    public String getDefaultEncoding() {
        return encoding;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getLineEnd() {
        return lineEnd;
    }

    public void setLineEnd(String lineEnd) {
        this.lineEnd = lineEnd;
    }

    public List<SimpleNodeInfo> getColumns() {
        return columns;
    }

    public void setColumns(List<SimpleNodeInfo> columns) {
        this.columns = columns;
    }

}
