/*
 * Reads Monk structure descriptions, which are parenthesized expression files, and turns them into
 * an element definition tree. parseTypeDescription reads the root file and follows each load
 * directive recursively into a cache keyed by the directive's path text. It then keeps the root
 * file's definition list and its delimiter list. buildTypeTree then encodes the delimiters and
 * escape pairs as app info on the root and walks the node descriptions recursively through
 * initChildren and initNode. Group references in those descriptions are resolved from the same
 * cache, so parseTypeDescription must run before buildTypeTree. The base directory can be changed
 * during file lookup.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageFormat;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.DelimiterMode;
import emds.epi.graph.dialogs.typegen.DelimiterType;
import emds.epi.graph.dialogs.typegen.Delimiters;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.CharacterClass;
import emds.util.FileHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.egate.ImportHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

/**
 * SscDescParser reads Monk files, specifying an external structure of foreign format.
 */
public class SscDescParser {

    /**
     * Receives parsing details at FINE level, such as ignored delimiter options and match
     * patterns.
     */
    protected static Logger logger = Logger.getLogger("emds.runtime.deserializer.default");
    /**
     * A node description is a list whose element 0 is the node name; the constants below give the
     * fixed positions after it.
     */
    private static final int STYPE = 1;     //postion of structure type in node descriptions
    private static final int MIN_OCC = 2;   //position of minOccurs in non-primitive node descriptions
    private static final int MAX_OCC = 3;   //position of maxOccurs in non-primitive node descriptions
    private static final int MATCH = 4;     //position of match pattern in general node descriptions
    /**
     * Shares position 4 with MATCH: for a group reference (structure type starting with G) that
     * slot holds the file path instead of a pattern.
     */
    private static final int REF_PATH = 4;  //position of imported file path in reference node descriptions
    private static final int DEF_NAME = 5;  //position of definition name in reference node descriptions
    private static final int FIELD_LEN = 7; //position of field length in non-primitive node descriptions
    /**
     * Everything from this position on must be a child description list.
     */
    private static final int FIRST_CHILD = 8;   //position of first child in non-primitive node descriptions

    /**
     * Static and built lazily by parseTypeDescription, then shared by all instances; readList
     * depends on them, so no file can be read before the first parseTypeDescription call.
     */
    private static CharacterClass nameStartChars;
    private static CharacterClass nameChars;

    private String targetNamespace;
    /**
     * Replaced by parseTypeDescription with the parsed top-level lists of the root file.
     */
    private SscList parsedRootFile;
    private SscList rootStruct;
    private String typeName;
    /**
     * Stays null when the root file has no top-level list with a direct quote sublist;
     * buildTypeTree then adds no delimiter or escape info.
     */
    private SscList delimiterList = null;
    private HashMap<File, SscList> parsedFiles = new HashMap<File, SscList>();
    /**
     * Keyed by the exact path text of a load directive; getParsedfile only finds group references
     * whose path text matches a load directive exactly.
     */
    private HashMap<String, SscList> parsedPaths = new HashMap<String, SscList>();
    private File basedir;
    private File templates;

    public SscDescParser() {
        parsedRootFile = new SscList();
    }

    /**
     * Construct a new SscDescParser with a base directory
     * for resolving relative file paths specified by Monk load directives.
     * @param basedir the base directory address.
     */
    public SscDescParser(File basedir) {
        this();
        setBaseDir(basedir);
    }

    /**
     * Set a new base directory.
     * @param newdir the new absolute base directory address.
     */
    public void setBaseDir(File newdir) {
        // Clears the templates directory when it equals the new base, so getFile does not probe
        // the same directory twice.
        if (newdir.equals(templates))
            templates = null;
        basedir = newdir;
    }

    /**
     * Set a templates address
     * @param newdir the absolute templates directory address.
     */
    public void setTemplatesDir(File newdir) {
        // Mirror of setBaseDir: a templates directory equal to the base is stored as null.
        if (basedir != null  &&  basedir.equals(newdir))
            newdir = null;      //templates is same as basedir
        templates = newdir;
    }

    private void log(String message) {
        logger.fine(message);
    }

    /**
     * Parse the file at the given relative path, which is assumed
     * to be interpreted with respect to the established base directory.
     * @param relativePath path relative to base directory.
     * @throws EpiBaseException if there's a problem with the Monk file
     */
    public void parseTypeDescription(String relativePath) throws EpiBaseException {
        // The character classes are built only on the first call by any instance. Letters and '$'
        // may start a name; later characters may be letters, digits and the listed punctuation.
        if (nameChars == null) {
            nameStartChars = CharacterClass.parseCharacterRange("A-Za-z");
            CharacterClass nameCharClass = CharacterClass.parseCharacterRange("0-9_\\-/&");
            nameCharClass.or(nameStartChars);
            nameStartChars.add('$');
            nameChars = nameCharClass;
        }
        File sscFile = new File(basedir, relativePath);
        // The root file is read without consulting the cache and is not stored in parsedPaths,
        // only in parsedFiles.
        parsedRootFile = parseSscFile(sscFile);
        parsedFiles.put(sscFile, parsedRootFile);
        resolveReferences(sscFile, parsedRootFile);
        SscList definitionList = null;
        // Top-level lists with a direct quote sublist are taken as the delimiter list, and every
        // other top-level list as the definition list; for each kind the last such list in the
        // file is kept.
        for (SscExpr element : parsedRootFile) {
            if (element instanceof SscList) {
                SscList elementList = (SscList)element;
                if (elementList.lookup("quote") == null)
                    definitionList = elementList;
                else
                    delimiterList = elementList;
            }
        }
        rootStruct = getRootStruct(definitionList);
        // The type name is element 0 of the quoted root structure.
        typeName = rootStruct.getStringAt(0);
    }

    /**
     * Build the Orchestra definition tree, which is an XMLElementDef whose
     * minOccurs, maxOccurs attributes correspond with those the top-level element.
     */
    public RootElementDef buildTypeTree() throws EpiBaseException {
        RootElementDef rootDef = new RootElementDef(targetNamespace, true, false);
        rootDef.setElementFormQualified(true);
        // rootStruct and typeName come from parseTypeDescription, which must have run first.
        rootDef.init(typeName, "r0");
        if (delimiterList != null) {
            SscList quoted = delimiterList.lookup("quote");
            // Element 0 of the quote wrapper is the name quote itself; element 1 is the quoted
            // list of delimiter entries.
            SscList dels = (SscList)quoted.get(1);
            String encodedDelimiters = encodeDelimiters(dels);
            String encodedReplacements = encodeReplacements(dels);
            if (encodedDelimiters != null)
                rootDef.setOrchestraAppInfo("defineDelimiter", encodedDelimiters);
            if (encodedReplacements != null)
                rootDef.setOrchestraAppInfo("escapePairs", encodedReplacements);
            // The default format is set only when the file declared delimiters.
            rootDef.setDefaultFormat(MessageFormat.INTERNAL);
        }
        // Child descriptions start at FIRST_CHILD of the root structure.
        initChildren(rootDef, rootStruct);
        return rootDef;
    }

    /**
     * Turns each delimiter entry into a Delimiter and serializes the whole list. Every entry must
     * be a list, since the cast fails otherwise. Its first element is the escaped representation
     * and its optional second element a type name.
     */
    private String encodeDelimiters(SscList delimiterDesc) throws EpiBaseException {
        List<Delimiter> delimiters = new ArrayList<Delimiter>();
        int level = 0;
        for (SscExpr element : delimiterDesc) {
            SscList descr = (SscList)element;
            String repr = descr.getStringAt(0); //escaped string representation
            String type = null;
            if (descr.size() > 1) {
                SscExpr opt = descr.get(1);
                if (opt instanceof SscList) {
                    log("ignore unknown delimiter option " + opt);
                } else {
                    type = opt.getStringValue();
                }
            }
            DelimiterMode optMode = DelimiterMode.Allow;
            DelimiterMode terminatorMode = DelimiterMode.Allow;
            DelimiterType delType = DelimiterType.Normal;
            // Each entry goes one level deeper, except an array entry, which is undone below and
            // so shares the previous level. For example, entries typed endofrec, none, array, none
            // get levels 1, 2, 2, 3.
            ++level;    //each delimiter in Monk file increases replacement level
            // Absent and separator types both allow but do not require a terminator; endofrec
            // forces one; an unknown type is logged and kept as a normal delimiter.
            if (type == null  ||  type.equals("separator")) {
                terminatorMode = DelimiterMode.Allow;
            } else if (type.equals("endofrec")) {
                terminatorMode = DelimiterMode.Force;
            } else if (type.equals("array")) {
                --level;
                delType = DelimiterType.Repeat;
            } else {
                log("ignore unknown delimiter option " + type);
            }
            Delimiter del = new Delimiter(level, delType, repr, 10, optMode, terminatorMode);
            delimiters.add(del);
        }
        return Delimiters.serialize(delimiters);
    }

    /**
     * Builds one serialized=internal pair per delimiter. The serialized side is a backslash
     * followed by the decoded delimiter, re-encoded and escaped; the internal side is the original
     * representation, escaped. An empty entry list gives an empty string, which buildTypeTree
     * still stores because it only skips null.
     */
    private String encodeReplacements(SscList delimiterDesc) throws EpiBaseException {
        //each pair is "escaped serialized form=escaped delimiter", pairs separated by ';'
        StringBuilder builder = new StringBuilder();
        for (SscExpr element : delimiterDesc) {
            SscList descr = (SscList)element;
            String repr = descr.getStringAt(0); //escaped string representation
            String internal = ImportHelper.decodeRepr(repr);
            if (builder.length() > 0)
                builder.append(';');
            String serialized = "\\" + internal;
            String coded = ImportHelper.encodeRepr(serialized);
            builder.append(ImportHelper.escape(coded));
            builder.append('=');
            builder.append(ImportHelper.escape(repr));
        }
        return builder.toString();
    }

    /**
     * Searches the base directory first, then the templates directory, then the owning file's
     * parent and each ancestor in turn. A hit in an ancestor also becomes the new base directory,
     * so later lookups start there. A ConfigurationException is thrown when no candidate exists.
     */
    private File getFile(File owner, String relativePath) throws EpiBaseException {
        File file = new File(basedir, relativePath);
        if (file.exists())
            return file;
        if (templates != null) {
            file = new File(templates, relativePath);
            if (file.exists())
                return file;
        }
        //maybe parent directory
        File parent = owner.getParentFile();
        while (parent != null) {
            file = new File(parent, relativePath);
            if (file.exists()) {
                basedir = parent;
                return file;
            }
            parent = parent.getParentFile();
        }
        throw new ConfigurationException(
                LocalizedStringRepository.get("exception.file_{0}_not_found",
                new Object[] { relativePath }));
    }

    /**
     * Looks only in the cache filled by resolveReferences; nothing is read from disk here.
     */
    private SscList getParsedfile(String relativePath) throws EpiBaseException {
        SscList parsed = parsedPaths.get(relativePath);
        if (parsed == null)
            throw new ConfigurationException(
                    LocalizedStringRepository.get("exception.file_{0}_not_found",
                    new Object[] { relativePath }));
        return parsed;
    }

    /**
     * Reads the whole file into memory and parses top-level lists until the end. Anything at top
     * level that does not start with '(' fails in readList's expect.
     */
    private SscList parseSscFile(File sscFile) throws EpiBaseException {
        String path = sscFile.getAbsolutePath();
        try {
            String content = FileHelper.readStringContent(sscFile);
            SscPos pos = new SscPos(content, path, 1);
            pos.skipSpace();
            SscList parsedFile = new SscList();
            while (! pos.atEnd()) {
                SscList list = readList(pos);
                parsedFile.add(list);
            }
            return parsedFile;
        } catch(IOException e) {
            // An IOException while reading is wrapped, with the absolute path in the message.
            throw new TechnicalException(
                    LocalizedStringRepository.get("exception.failed_to_read_file_{0}",
                    new Object[] { path }),
                    e,
                    false);
        }
    }

    /**
     * Depth-first walk over a file's top-level lists. For each load directive it parses the file
     * named by element 1, unless that path text is already cached.
     */
    private void resolveReferences(File sscfile, SscList list) throws EpiBaseException {
        for (SscExpr element : list) {
            if (element instanceof SscList) {
                SscList elementList = (SscList)element;
                if (elementList.isNamed("load")) {
                    String relativePath = elementList.getStringAt(1);
                    SscList parsed = parsedPaths.get(relativePath);
                    if (parsed == null) {
                        File file = getFile(sscfile, relativePath);
                        parsed = parseSscFile(file);
                        parsedFiles.put(file, parsed);
                        // Cached before recursing, so when the same path text occurs again further
                        // down it is not parsed again.
                        parsedPaths.put(relativePath, parsed);
                        resolveReferences(file, parsed);
                    }
                }
            }
        }
    }

    /**
     * Recursive descent over one parenthesized list; the caller must be positioned at '('. A
     * leading quote before a list produces the two-element list (quote, inner). A '#' followed by
     * a name is consumed and not added. A ':' prefix stays part of the name.
     */
    private static SscList readList(SscPos pos) throws SyntaxException {
        SscList result = new SscList();
        SscExpr element = null;
        pos.expect('(');
        while (! pos.at(')')) {
            if (pos.at('(')) {
                element = readList(pos);
            } else if (pos.at('\'')) {
                pos.readCharToken();    //skip the quote character
                SscList childList = readList(pos);
                SscList quoted = new SscList();
                quoted.add(new SscName("quote"));
                quoted.add(childList);
                element = quoted;
            } else if (pos.at('"')) {
                String string = pos.expectString('"', "expected string");
                element = new SscString(string);
            } else if (pos.at('#')) {
                pos.skip1();
                pos.readName();
                // Skips the add at the end of the loop, so the '#' construct leaves no element in
                // the result.
                continue;
            } else if (pos.at(':')) {
                pos.skip1();
                String name = pos.readName();
                element = new SscName(":" + name);
            } else if (pos.atName()) {
                String name = pos.readName(nameStartChars, nameChars);
                element = new SscName(name);
            } else if (pos.atNumber()) {
                int ival = pos.readInt();
                element = new SscNumber(ival);
            } else {
                // The message depends on the element read just before the bad character. For
                // example, a name followed directly by an unlisted character reports an invalid
                // name character.
                String message = "unknown character";
                if (element instanceof SscName) {
                    message = "invalid name character";
                } else if (element instanceof SscNumber) {
                    message = "invalid integral number";
                }
                pos.syntaxError(message);
            }
            result.add(element);
        }
        pos.expect(')');
        return result;
    }

    /**
     * Returns the first top-level define list whose element 1 equals defName. It needs at least
     * three elements, because getRootStruct reads position 2.
     */
    private SscList getDefinitionList(SscList list, String defName) throws EpiBaseException {
        for (SscExpr element : list) {
            if (element instanceof SscList) {
                SscList elementList = (SscList)element;
                if (elementList.isNamed("define")) {
                    String name = elementList.getStringAt(1);
                    if (! defName.equals(name))
                        continue;
                    if (elementList.size() < 3)
                        throw new ConfigurationException(
                                LocalizedStringRepository.get("exception.expected_definition_list"));
                    return elementList;
                }
            }
        }
        throw new ConfigurationException(
                LocalizedStringRepository.get("exception.missing_definition"));
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * extract part of definition list
     * @param definitionList the <code>define</code> list
     * @return list inside quote
     * @throws EpiBaseException if list has inappropriate structure
     */
    private SscList getRootStruct(SscList definitionList) throws EpiBaseException {
        // Position 2 is expected to be a list containing a quote sublist; the quoted content is
        // returned as the structure.
        SscExpr list = definitionList.get(2);
        if (list instanceof SscList) {
            SscList application = (SscList)list;
            SscList quoted = application.lookup("quote");
            return (SscList)quoted.get(1);
        }
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.expected_list_at_position_2_of_definition_{0}",
            new Object[] { definitionList.get(1) }),
            false);
    }

    /**
     * Initializes one element definition from a node description and then adds its children. The
     * name may carry a suffix after a split point computed against the parent name. For example,
     * if split returns 3 for abc_Two_Words, the local name is abc and the documentation is "Two
     * Words".
     */
    private void initNode(String parentName, XMLElementDef nodeDef, SscList nodeDescr) throws EpiBaseException {
        String name = nodeDescr.getStringAt(0);
        String localName = name;
        int splitIdx = ImportHelper.split(parentName, name);
        String description = null;
        if (splitIdx > 0) {
            localName = name.substring(0, splitIdx);
            description = name.substring(splitIdx + 1);
            description = description.replace('_', ' ');
        }
        SscExpr minExpr = nodeDescr.get(MIN_OCC);
        if (! (minExpr instanceof SscNumber))
            throw new TechnicalException(
                LocalizedStringRepository.get("exception.expected_integer_at_position_2_of_definition_of_{0}",
                new Object[] { localName }),
                false);
        // minOccurs must already be a parsed number in the description, not a name or string.
        int minOccurs = ((SscNumber)minExpr).getIntValue();
        String maxStr = nodeDescr.getStringAt(MAX_OCC);
        // INF maps to unbounded; any other value is passed on as text.
        String maxOccurs = maxStr.equals("INF") ? "unbounded" : maxStr;
        nodeDef.init(localName, null, minOccurs, maxOccurs);
        if (description != null)
            nodeDef.setDocumentation(description);
        String lenStr = nodeDescr.getStringAt(FIELD_LEN);
        // und or a negative value means the field has no fixed length.
        if (lenStr.equals("und") || lenStr.startsWith("-")) {
            //not a fixedlen field
        } else {
            // Parsing and reprinting normalizes the number, so 007 is stored as 7; non-numeric
            // text throws NumberFormatException.
            int len = Integer.parseInt(lenStr);
            nodeDef.setOrchestraAppInfo("fixedlen", Integer.toString(len));
        }
        String stype = nodeDescr.getStringAt(STYPE);
        // A group reference takes its structure from a definition in a loaded file. The recursive
        // call initializes this same nodeDef again from the referenced structure and adds its
        // children. The initChildren call at the end then adds this description's own children.
        if (stype.startsWith("G")) {
            //group reference
            String path = nodeDescr.getStringAt(REF_PATH);
            String defName = nodeDescr.getStringAt(DEF_NAME);
            SscList parsedfile = getParsedfile(path);
            SscList childDescr = getDefinitionList(parsedfile, defName);
            SscList childStruct = getRootStruct(childDescr);
            String childName = childStruct.getStringAt(0);
            assert childName.equals(localName);
            initNode(parentName, nodeDef, childStruct);
        } else {
            String match = nodeDescr.getStringAt(MATCH);
            if (match.equals("und")) {
                //no match pattern
            } else if (match.startsWith("\\^")) {    //escape mode patterns are ignored
                log("intentionally ignore match pattern [" + match + ']');
            } else {
                nodeDef.setOrchestraAppInfo("match", match);
            }
        }
        initChildren(nodeDef, nodeDescr);
    }

    /**
     * Every element from FIRST_CHILD on must be a list and becomes a child definition, numbered 0,
     * 1, 2 in order; any other element throws. A description with FIRST_CHILD or fewer elements
     * adds no children.
     */
    private void initChildren(XMLElementDef parentDef, SscList nodeDescr) throws EpiBaseException {
        String parentName = parentDef.getSimpleName();
        int listLen = nodeDescr.size();
        int pos = 0;
        for (int idx=FIRST_CHILD; idx < listLen; idx++) {    //position 8 is the first child
            SscExpr childElement = nodeDescr.get(idx);
            if (childElement instanceof SscList) {
                SscList childStruct = (SscList)childElement;
                XMLElementDef childDef = new XMLElementDef(parentDef, pos++, true);
                initNode(parentName, childDef, childStruct);
            } else {
                throw new TechnicalException(
                        LocalizedStringRepository.get("exception.expected_list_at_position_{0}_of_definition_of_{1}",
                        new Object[] { idx, parentName }),
                        false);
            }
        }
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    //Test
    public final static void main(String[] args) {
        // Manual test entry point: it parses one sample description, builds the tree and writes it
        // as an XML schema document in ISO-8859-1.
        File testdir = new File("D:/Orchestra/Doku/OTD/Monk");
        File base = new File(testdir, "common");
        String relativeFilePath = "HL7_2.2/hl7_A08_2.2.ssc";
        try {
            SscDescParser parser = new SscDescParser();
            parser.setBaseDir(base);
            parser.setTemplatesDir(new File(testdir, "templates"));
            parser.parseTypeDescription(relativeFilePath);
            RootElementDef rootDef = parser.buildTypeTree();
            String rootName = rootDef.getSimpleName();
            File outfile = new File(testdir, rootName + ".xsd");
            OutputStream output = new BufferedOutputStream(new FileOutputStream(outfile));
            XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
            XMLStreamWriter streamWriter = factory.createXMLStreamWriter(output, "ISO-8859-1");
            rootDef.writeXMLMessageDocument("ISO-8859-1", streamWriter, false);
            streamWriter.flush();
            output.close();
            System.out.println("done");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
