package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.Message;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleTypes;

import java.io.PrintStream;
import java.util.Map;

public abstract class  LeveledWriter {

    protected EncodingCharacters characters = null;
    protected Escape escape = new Escape();
    protected WriterCallback writerCallback = null;
    /**
     * Set per message by the subclass. True means the callback already wrote the header, so the
     * header segment in the data must be skipped.
     */
    protected boolean headerIsWritten;

    /**
     * Constructor for the class
     *
     *  @param characters encoding characters to use
     */
    public LeveledWriter(EncodingCharacters characters, WriterCallback writerCallback) {
        this.characters = characters;
        this.writerCallback =writerCallback;
    }

    public void setEscape(Escape esc) {
        this.escape = esc;
    }

    /**
     * enable escaping for segment fields, data types etc.
     */
    protected void enableEscaping(boolean enableIt) {
        escape.enableEscaping(enableIt);
    }

    /**
     *
     * Appends all the flat content of the field as a simple string to the passed builder
     *
     * @param result the builder receiving the content of this field
     * @param field the field to flatten
     */
    protected void getFlatContent(StringBuilder result, StructuredNode field) throws Exception{
        // Leaf values are appended depth-first, with the flattening separator before each child
        // only when the builder is already non-empty. Example: children "a","b" give "a#b" for
        // separator '#'. Leaves "", "b" give just "b" with no leading separator. A missing value
        // becomes "".
        NodeIterator nodeIterator = field.getChildren();
        if (nodeIterator.hasNext()) {
            while (nodeIterator.hasNext()) {
                StructuredNode node = nodeIterator.next();
                if (result.length() > 0) {
                    result.append(characters.getFlatteningSeperator());
                }
                getFlatContent(result, node);
            }
        } else {
            result.append(field.getNodeValue(SimpleTypes.STRING, ""));
        }
    }


    /**
     * @throws EpiBaseException
     *
     */
    public abstract void serializeMessage(Message msgOut, PrintStream writer, Map<String, Object> requestProperties)
            throws EpiBaseException;

}
