/*
 * Writes one node's value as flat text and escapes special characters on the way out. The node
 * value is read as the configured simple type, falling back to the default value. It is then
 * formatted with a date/time or decimal pattern, or with toString when no format was built.
 * serialize walks the resulting string and, wherever a special character starts one of the escape
 * strings, writes that escape's serialized form in its place.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.graph.dialogs.typegen.Replacement;
import emds.mapping.data.StructuredNode;
import emds.util.CharacterClass;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;
import emds.util.type.ValueFormat;
import emds.util.type.ValueFormats;
import emds.util.type.XMLGregorianFormat;

import java.io.Writer;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Element formatter for flat text values.
 */
public class PlainFormatter extends AbstractFormatter {
    /**
     * Type the node value is read as; together with the pattern it decides which ValueFormat, if
     * any, is built.
     */
    protected SimpleType valueType;
    /**
     * Stays null for STRING, for a null pattern, and for types other than DATE, DATETIME, TIME,
     * DECIMAL and DOUBLE, so getFormattedValue falls back to toString.
     */
    protected ValueFormat valueFormat;
    protected Object defaultValue;
    /**
     * Cheap first filter: search is only run at positions whose character is in this class.
     */
    protected CharacterClass specialCharacters;
    /**
     * Tried in list order by search, so when two internal strings share a prefix, the earlier
     * entry wins.
     */
    protected List<Replacement> escapes;


    public PlainFormatter(QName     nodeName,
                       int       minOccurs,
                       int       maxOccurs,
                       String    repeatSymbol,
                       String    match,
                       SimpleType valueType,
                       String    formatPattern,
                       Object    defaultValue,
                       CharacterClass specialCharacters,
                       List<Replacement> escapes) {
        super(nodeName, minOccurs, maxOccurs, repeatSymbol, match);
        this.valueType = valueType;
        // A STRING value never gets a format even when a pattern is given; the two checks below
        // exclude each other, so at most one format is built.
        if (formatPattern != null && valueType != SimpleTypes.STRING) {
            if (valueType == SimpleTypes.DATE || valueType == SimpleTypes.DATETIME || valueType == SimpleTypes.TIME) {
                valueFormat = new XMLGregorianFormat(formatPattern, valueType);
            }
            if (valueType == SimpleTypes.DECIMAL || valueType == SimpleTypes.DOUBLE) {
                valueFormat = ValueFormats.createDecimalFormat(formatPattern, valueType.getJavaClass());
            }
        }
        this.defaultValue = defaultValue;
        this.specialCharacters = specialCharacters;
        this.escapes = escapes;
    }

    /**
     * Returns the first escape whose internal string occurs in strValue starting at idx, or null.
     * The length check keeps regionMatches from running past the end.
     */
    private Replacement search(String strValue, int idx) {
        int clen = strValue.length() - idx;
        for (Replacement pair : escapes) {
            String intern = pair.getInternal();
            int slen = intern.length();
            if (slen <= clen && strValue.regionMatches(idx, intern, 0, slen))
                return pair;
        }
        return null;    //no escape matches at this position
    }

    protected String getFormattedValue(StructuredNode node) throws Exception {
        // The default value is passed in here; what the node does with it is up to StructuredNode.
        Object value = node.getNodeValue(valueType, defaultValue);
        if (valueFormat != null)
            return valueFormat.format(value);
        else
            return value.toString();
    }

    @Override
    public void serialize(Writer output, StructuredNode node) throws Exception {
        String strValue = getFormattedValue(node);
        int vlen = strValue.length();
        // Sized at twice the input length, since escapes usually lengthen the text; the builder
        // still grows when they lengthen it more.
        StringBuilder builder = new StringBuilder(vlen * 2);
        for (int idx = 0; idx < vlen ; idx++) {
            char c = strValue.charAt(idx);
            Replacement pair;
            // search only runs when the character is special. A special character with no matching
            // escape is copied unchanged by the else branch.
            if (specialCharacters.contains(c) && ((pair = search(strValue, idx)) != null)) {
                builder.append(pair.getSerialized());
                int slen = pair.getInternal().length();
                // Jumps past the rest of the matched internal string; the loop's idx++ covers its
                // first character. For example, with an escape whose internal string is "ab" and
                // value "xaby", idx goes from 1 to 2 here and then to 3, so 'b' is not copied
                // again.
                idx += (slen-1);
            } else {
                builder.append(c);
            }
        }
        output.write(builder.toString());
    }

}
