/*
 * Supplies the HL7-specific choices a segment writer asks for while turning a structured node tree
 * into delimited text. inferEncoding must run first: it reads the field separator and encoding
 * characters from a leading MSH node, configures the shared Escape, and fills the per-level tables
 * later returned by getDisabledLiteralMapForLevel. The remaining callbacks classify nodes,
 * deciding which names are segments and which MSH fields are skipped or left unescaped. No header
 * is written, so MSH is serialized like any other segment.
 */
package emds.epi.impl.adapter.stream.segpars;

import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.type.SimpleTypes;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of the writer callback interface. This implementation doesn't
 * write any header segment.
 */
public class HL7Writer extends WriterBase implements WriterCallback {

    /**
     * Maps an MSH node path to a dotted position, for example MSH.12/VID.2/CE.3 to MSH.12.2.3; the
     * MSG and CM_MSG variants of MSH.9 resolve to the same positions.
     */
    private static Map<String, String> resolverMap = new HashMap<String, String>();
    /**
     * Gives symbolic names to the MSH paths for message type, event, structure and version; a
     * field and its first component can share one, as MSH.12 and MSH.12/VID.1 do.
     */
    private static Map<String, String> specialNamesMap = new HashMap<String, String>();

    static {
        resolverMap.put("MSH.1", "MSH.1");
        resolverMap.put("MSH.10", "MSH.10");
        resolverMap.put("MSH.11", "MSH.11");
        resolverMap.put("MSH.11/PT.1", "MSH.11.1");
        resolverMap.put("MSH.11/PT.2", "MSH.11.2");
        resolverMap.put("MSH.12", "MSH.12");
        resolverMap.put("MSH.12/VID.1", "MSH.12.1");
        resolverMap.put("MSH.12/VID.2/CE.1", "MSH.12.2.1");
        resolverMap.put("MSH.12/VID.2/CE.2", "MSH.12.2.2");
        resolverMap.put("MSH.12/VID.2/CE.3", "MSH.12.2.3");
        resolverMap.put("MSH.12/VID.2/CE.4", "MSH.12.2.4");
        resolverMap.put("MSH.12/VID.2/CE.5", "MSH.12.2.5");
        resolverMap.put("MSH.12/VID.2/CE.6", "MSH.12.2.6");
        resolverMap.put("MSH.12/VID.3/CE.1", "MSH.12.3.1");
        resolverMap.put("MSH.12/VID.3/CE.2", "MSH.12.3.2");
        resolverMap.put("MSH.12/VID.3/CE.3", "MSH.12.3.3");
        resolverMap.put("MSH.12/VID.3/CE.4", "MSH.12.3.4");
        resolverMap.put("MSH.12/VID.3/CE.5", "MSH.12.3.5");
        resolverMap.put("MSH.12/VID.3/CE.6", "MSH.12.3.6");
        resolverMap.put("MSH.13", "MSH.13");
        resolverMap.put("MSH.14", "MSH.14");
        resolverMap.put("MSH.15", "MSH.15");
        resolverMap.put("MSH.16", "MSH.16");
        resolverMap.put("MSH.17", "MSH.17");
        resolverMap.put("MSH.18", "MSH.18");
        resolverMap.put("MSH.19/CE.1", "MSH.19.1");
        resolverMap.put("MSH.19/CE.2", "MSH.19.2");
        resolverMap.put("MSH.19/CE.3", "MSH.19.3");
        resolverMap.put("MSH.19/CE.4", "MSH.19.4");
        resolverMap.put("MSH.19/CE.5", "MSH.19.5");
        resolverMap.put("MSH.19/CE.6", "MSH.19.6");
        resolverMap.put("MSH.2", "MSH.2");
        resolverMap.put("MSH.20", "MSH.20");
        resolverMap.put("MSH.21", "MSH.21");
        resolverMap.put("MSH.21/EI.1", "MSH.21.1");
        resolverMap.put("MSH.21/EI.2", "MSH.21.2");
        resolverMap.put("MSH.21/EI.3", "MSH.21.3");
        resolverMap.put("MSH.21/EI.4", "MSH.21.4");
        resolverMap.put("MSH.3", "MSH.3");
        resolverMap.put("MSH.3/HD.1", "MSH.3.1");
        resolverMap.put("MSH.3/HD.2", "MSH.3.2");
        resolverMap.put("MSH.3/HD.3", "MSH.3.3");
        resolverMap.put("MSH.4", "MSH.4");
        resolverMap.put("MSH.4/HD.1", "MSH.4.1");
        resolverMap.put("MSH.4/HD.2", "MSH.4.2");
        resolverMap.put("MSH.4/HD.3", "MSH.4.3");
        resolverMap.put("MSH.5", "MSH.5");
        resolverMap.put("MSH.5/HD.1", "MSH.5.1");
        resolverMap.put("MSH.5/HD.2", "MSH.5.2");
        resolverMap.put("MSH.5/HD.3", "MSH.5.3");
        resolverMap.put("MSH.6", "MSH.6");
        resolverMap.put("MSH.6/HD.1", "MSH.6.1");
        resolverMap.put("MSH.6/HD.2", "MSH.6.2");
        resolverMap.put("MSH.6/HD.3", "MSH.6.3");
        resolverMap.put("MSH.7", "MSH.7");
        resolverMap.put("MSH.7/TS.1", "MSH.7.1");
        resolverMap.put("MSH.7/TS.2", "MSH.7.2");
        resolverMap.put("MSH.8", "MSH.8");
        resolverMap.put("MSH.9", "MSH.9");
        resolverMap.put("MSH.9/CM_MSG.1", "MSH.9.1");
        resolverMap.put("MSH.9/CM_MSG.2", "MSH.9.2");
        resolverMap.put("MSH.9/MSG.1", "MSH.9.1");
        resolverMap.put("MSH.9/MSG.2", "MSH.9.2");
        resolverMap.put("MSH.9/MSG.3", "MSH.9.3");

        specialNamesMap.put("MSH.9", "MSH.TYPE");
        specialNamesMap.put("MSH.9/CM_MSG.1", "MSH.TYPE");
        specialNamesMap.put("MSH.9/CM_MSG.2", "MSH.EVENT");
        specialNamesMap.put("MSH.9/MSG.1", "MSH.TYPE");
        specialNamesMap.put("MSH.9/MSG.2", "MSH.EVENT");
        specialNamesMap.put("MSH.9/MSG.3", "MSH.STRUCT");
        specialNamesMap.put("MSH.12", "MSH.VERSION");
        specialNamesMap.put("MSH.12/VID.1", "MSH.VERSION");
    }

    private boolean checkSegLen;
    private boolean checkSegChars;
    private int segLenLimit;
    private boolean dontEscapeDelimiters;
    /**
     * Indexed by delimiter level 0 to 2 and refilled by each inferEncoding call; slot 0 is always
     * null, and slots 1 and 2 are set only when dontEscapeDelimiters was on at that call.
     */
    private char[][] disableDelimiterEscaping = new char[3][];
    private List<String> patternsToIgnore;

    public HL7Writer() {
        super(resolverMap, specialNamesMap);
        patternsToIgnore = HL7Util.getDefaultPatternsToIgnore();
    }

    /**
     * Takes effect at the next inferEncoding call, which builds the tables; turning it off
     * afterwards makes getDisabledLiteralMapForLevel return null at once.
     */
    public void setDontEscapeDelimiters(boolean dontEscapeDelimiters) {
        this.dontEscapeDelimiters = dontEscapeDelimiters;
    }

    public void setSegmentNameCheck(boolean checkSegLen, int limit, boolean checkSegChars) {
        this.checkSegLen = checkSegLen;
        this.segLenLimit = limit;
        this.checkSegChars = checkSegChars;
    }

    @Override
    public String getMessageSegmentName() {
        return "MSH";
    }

    /**
     * Replaces the HL7Util defaults; the list reaches Escape at the next inferEncoding call.
     */
    public void setSequencesToIgnore(List<String> patterns) {
        this.patternsToIgnore = patterns;
    }

    @Override
    public EncodingCharacters inferEncoding(StructuredNode rootNode, Escape escape) throws Exception {
        // Defaults stay in force unless the root's first child is MSH with a non-empty MSH.1 and
        // an MSH.2 of exactly four characters; both are read in the root's namespace, defaulting
        // to empty.
        EncodingCharacters encoding = new EncodingCharacters(HL7Util.DEFAULT_ENCODING);
        NodeIterator children = rootNode.getChildren();
        if (children.hasNext()) {
            StructuredNode mshNode = children.next();
            if ("MSH".equals(mshNode.getName().getLocalPart())) {
                String fieldSeparator = mshNode.getChildValue(new QName(rootNode.getName().getNamespaceURI(),
                        "MSH.1"), SimpleTypes.STRING, "");
                String encodingChars = mshNode.getChildValue(new QName(rootNode.getName().getNamespaceURI(),
                        "MSH.2"), SimpleTypes.STRING, "");
                if (fieldSeparator != null && !fieldSeparator.isEmpty()
                        && encodingChars != null && encodingChars.length() == 4) {
                    char componentSeparator = encodingChars.charAt(0);
                    char repetionSeparator = encodingChars.charAt(1);
                    char escapeCharacter = encodingChars.charAt(2);
                    char subComponentSeparator = encodingChars.charAt(3);
                    // Level separators are kept as one string ordered field, component,
                    // sub-component: MSH.1 "|" with MSH.2 "^~\&" gives "|^&", repetition separator
                    // '~' and escape character '\'.
                    encoding.setComponentSeperators(fieldSeparator + componentSeparator
                            + subComponentSeparator);
                    encoding.setEscapeCharacter(escapeCharacter);
                    encoding.setRepetitionSeparator(repetionSeparator);
                }
            }
        }
        // Escape is configured from the final encoding, inferred or default, before its escape
        // character is read back for the ignore patterns.
        HL7Util.inferEscape(escape, encoding);
        char escChar = encoding.getEscapeCharacter();
        escape.setPatternsToIgnore(escChar, patternsToIgnore);
        // prepare the per-level maps of delimiters that are not escaped
        disableDelimiterEscaping[0] = null;
        if (dontEscapeDelimiters) {
            disableDelimiterEscaping[1] = escape.prepareBitMapOfDisabledChars(1, encoding.getLevel());
            disableDelimiterEscaping[2] = escape.prepareBitMapOfDisabledChars(2, encoding.getLevel());
        } else {
            disableDelimiterEscaping[1] = null;
            disableDelimiterEscaping[2] = null;
        }
        return encoding;
    }

    @Override
    public boolean isSegment(StructuredNode node) {
        // Z-prefixed names count when checkSegChars is on, names no longer than segLenLimit count
        // when checkSegLen is on, and otherwise only three-character names count. With checkSegLen
        // and a limit of 4, "AB" and "ZABC" are segments; "PID.3" needs a limit of at least 5.
        String segmentName = node.getName().getLocalPart();
        if (checkSegChars && segmentName.startsWith("Z")) {
            return true;
        }
        if (checkSegLen && segmentName.length() <= segLenLimit) {
            return true;
        }
        return segmentName.length() == 3;
    }

    @Override
    public String getSegmentName(StructuredNode node) {
        return node.getName().getLocalPart();
    }

    @Override
    public boolean ignoreNode(StructuredNode node) {
        // The writer prints the field separator right after the segment name, which is where MSH.1
        // appears, so writing the MSH.1 node too would double it.
        return node.getName().getLocalPart().equals("MSH.1");
    }

    @Override
    public boolean escape(StructuredNode node) {
        // MSH.2 holds the delimiter characters themselves and is written without escaping; every
        // other node is escaped.
        return !node.getName().getLocalPart().equals("MSH.2");
    }

    @Override
    public boolean writeHeader(PrintStream writer, StructuredNode rootNode, EncodingCharacters encoding) {
        // False means nothing precedes the segments, so the writer serializes every segment, MSH
        // included.
        return false;
    }

    @Override
    public boolean isHeaderSegment(StructuredNode node) {
        return false;
    }

    @Override
    public char[] getDisabledLiteralMapForLevel(int level, EncodingCharacters encoding, Escape escape) {
        // Null when the option is off or the level is outside 0 to 2; level 0 is null too.
        if (!dontEscapeDelimiters) {
            return null;
        }
        if (level >= disableDelimiterEscaping.length) {
            return null;
        }
        return disableDelimiterEscaping[level];
    }
}
