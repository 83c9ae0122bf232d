/*
 * Parses a line-based XDT stream into a message whose structure follows a message type's content
 * tree. configure must run first: it stores the config and root definition and derives the
 * expected file version. createMessageFromStream reads lines through a token manager with one line
 * of lookahead. It builds an intermediate tree of SimpleElement and ComplexElement nodes, then
 * replays that tree into a MessageConstructor. In each line, characters 3 to 7 are the field code
 * and everything from 7 on is the content. Definitions carry app info entries xdtsnr, xdtobj and
 * xdtfk, which link them to set numbers, object codes and field codes.
 */
package emds.epi.impl.adapter.stream.xdt;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.server.baseservices.PersistenceService;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;
import emds.util.type.XMLGregorianFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class XDTMessageDeSerializer implements MessageDeSerializer
{
    private XDTDeSerializerConfig config;
    /**
     * root and version stay null until configure runs, so createMessageFromStream cannot be used
     * before it.
     */
    private RootElementDef root;
    private String version;    
    private final XMLGregorianFormat dateParser;
    private final XMLGregorianFormat timeParser;

    /**
     * TokenManager-Objekt das sich um das zeilenweise Einlesen aus dem Stream kuemmert
     * und das Zurueckspacken von Lines ermoeglicht
     *
     */
    private class XDTTokenManager
    {
        private LineNumberReader reader;
        private String currentLine;
        
        
        public XDTTokenManager(InputStream in) throws UnsupportedEncodingException
        {
            // Decodes bytes with the configured charset's Java name. An unknown name raises
            // UnsupportedEncodingException, which createMessageFromStream turns into a
            // TechnicalException.
            reader = new LineNumberReader(new InputStreamReader(in, config.getCharset().getCSName()));
        }
        
        
        /**
         * Returns the same buffered line on repeated calls until consumeLine clears it; null means
         * the stream has ended.
         */
        public String getLine() throws IOException, ConfigurationException
        {
            if (currentLine == null)
            {
                currentLine = reader.readLine();
                
                // Guarantees that every non-null line has at least seven characters, so callers
                // can safely take substring(3, 7) and substring(7). For example, "xxx1234ab" gives
                // field code 1234 and content ab.
                if ((currentLine != null) && (currentLine.length() < 7))
                {
                    throw new ConfigurationException(String.format(LocalizedStringRepository.get("xdt.invalid_data_at_line_%d"), reader.getLineNumber()));                 
                }
            }
            
            return currentLine;
        }
        
        
        public void consumeLine()
        {
            currentLine = null;
        }
        
        
        /**
         * Changes only when getLine fetches a new line, so parse compares values of it to find out
         * whether a pass consumed anything.
         */
        public int getLineNumber()
        {
            return reader.getLineNumber();
        }
    }
    

    
    
    
    public XDTMessageDeSerializer()
    {
        // Holds a default config until configure replaces it together with the root definition.
        this.config = new XDTDeSerializerConfig();
        // Dates are read as eight digits (day, month, four-digit year), and times as six digits
        // (hours, minutes, seconds), with no separators.
        this.dateParser = new XMLGregorianFormat("ddMMyyyy", SimpleTypes.DATE);
        this.timeParser = new XMLGregorianFormat("HHmmss", SimpleTypes.TIME);
    }
    
    
    @Override
    public Message createMessageFromStream(InputStream extStream, Map<String, String> props, boolean optimizeForMassData) throws EpiBaseException
    {
        MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        QName rootName = root.getName();
        MessageConstructor constructor = msgStore.getMessageBuilder(rootName, props, MessageConstructor.class, optimizeForMassData);
        
        String namespace = rootName.getNamespaceURI();
        
        // A namespace context is set only when the root name carries a namespace URI.
        if (!namespace.equals(""))
        {
            BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
            constructor.setNamespaceContext(namespaces);
        }
        
        try
        {
            // The whole stream is first matched into an intermediate tree, and nothing is written
            // to the constructor until that match succeeds.
            XDTTokenManager tokMgr = new XDTTokenManager(extStream);
            ComplexElement rootElem = new ComplexElement(root);
            parse(rootElem, tokMgr, root);
            
            // A line left over means no definition could place it. If it is a set header (code
            // 8000), the error also names the set number that no definition matched.
            String line = tokMgr.getLine();
            
            if (line != null)
            {
                String message = LocalizedStringRepository.get("xdt.couldnt_deserialize_stream_completely");
                
                if ("8000".equals(line.substring(3, 7)))
                {
                    message += " " + String.format(LocalizedStringRepository.get("xdt.could_not_find_set_type_%s"), line.substring(7));
                }
                
                throw new ConfigurationException(message);
            }
            
            // Replays the tree in the order it was read; each ComplexElement leaves itself out if
            // it has nothing to build.
            for (Aux aux : rootElem)
            {
                aux.build(constructor);
            }
            
            return constructor.getMessage();
        }
        catch (EpiBaseException e)
        {
            // Configuration and technical errors from parsing pass through unchanged.
            throw e;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("xdt.unsupported_character_set"), e, false);
        }
        catch (IOException e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("xdt.failed_to_parse_xdt-stream"), e, true);
        }
        finally
        {
            // The constructor is closed whether parsing succeeds or fails.
            ResourceHelper.close(constructor);
        }
    }
    
    
    /**
     * Matches the child definitions of current against the stream in their declared order and
     * appends what it reads to parent. An absent child is not an error: lines that no definition
     * claims stay buffered in the token manager, and createMessageFromStream reports them
     * afterwards.
     */
    private void parse(ComplexElement parent, XDTTokenManager tokMgr, XMLElementDef current) throws IOException, EpiBaseException
    {
        // ueber alle Childs des momentanen XML-Elements iterieren
        for (BaseContentDef bcd : current.getChildDefs())
        {
            XMLElementDef child = (XMLElementDef)bcd;

            // mehrfache Elemente wiederholen, solange dabei Zeilen verbraucht werden
            int line;
            do
            {
                // Records the position before this pass. If a pass over a multiple child consumes
                // no line, the do-while stops instead of looping on a line it cannot match.
                line = tokMgr.getLineNumber();

                // wenns eine Menge(isset) ist, dann den Erwartungen entsprechend Content (SimpleContent oder Faecherung) auflesen und jeweils der Menge in parent (MSG) angehaengen
                if (isSet(child))
                {
                    Set<XMLElementDef> childrenSet = new HashSet<XMLElementDef>();
                    
                    String lookahead;
                    // childrenSet only ever holds child, so a single set is read at most once. A
                    // multiple set keeps going until the stream ends or a header with another set
                    // number appears.
                    while ((lookahead = tokMgr.getLine()) != null && (!childrenSet.contains(child) || child.isMultiple()))
                    {
                        childrenSet.add(child);
                        
                        if (lookahead.length() < 7)
                        {
                            throw new ConfigurationException(LocalizedStringRepository.get("xdt.invalid_data_minimum_line_length_is_7"));
                        }

                        // Each line reaching this point must be a set header. With a multiple set,
                        // this includes the line that follows an instance's body, so a non-header
                        // line there is rejected.
                        if (!"8000".equals(lookahead.substring(3, 7)))
                        {
                            throw new ConfigurationException(String.format(LocalizedStringRepository.get("xdt.invalid_data_at_line_%d_missing_field_type_%s_in_message_type"), tokMgr.getLineNumber(), lookahead.substring(3, 7)));
                        }
    
                        // The header's content is the set number, which is compared with the
                        // definition's xdtsnr entry.
                        String snr = lookahead.substring(7);
    
                        // huepfe weiter, wenn es keine Fortsetzung mehr zu geben scheint
                        if (!child.lookupOrchestraAppInfo("xdtsnr").equals(snr))
                        {
                            break;
                        }
    
                        ComplexElement elem = new ComplexElement(child);
    
                        // The header line has not been consumed; it is the first lookahead that
                        // the body parser sees.
                        if (config.isCheckSequence())
                        {
                            parseElementCheckSequence(elem, tokMgr, child);
                        }
                        else
                        {
                            parseElement(elem, tokMgr, child);
                        }
                        
                        parent.add(elem);
                    }                    
                }
                // wenns ein Einzelelement ist, dann ComplexElement-Container ueber Rekursion aufbauen (und an parent haengen wenn (!) enthaltene Childs gefuellt)
                else
                {
                    ComplexElement elem = new ComplexElement(child);
                    parse(elem, tokMgr, child);
                    
                    if (elem.hasChildsToBuild())
                    {
                        parent.add(elem);
                    }
                }
            }
            while (child.isMultiple() && (line != tokMgr.getLineNumber()));
        }
    }
    
    
    /**
     * Strict reader: walks the child definitions of current in their declared order and accepts a
     * line only if it matches the definition at the current position. A definition without a
     * matching line is skipped without consuming anything. Simple fields match on xdtfk. Objects
     * open with a code 8200 line whose content equals xdtobj. Groupings are recognised by their
     * first child's field code. Each level returns at end of stream or at a set header, leaving
     * that line for parse.
     */
    private void parseElementCheckSequence(ComplexElement parent, XDTTokenManager tokMgr, XMLElementDef current) throws ConfigurationException, IOException, TechnicalException
    {
        // Tiefensuche entlang Node-Tree nach Feldern und Objekten im richtigen und "voellig kanonischen" Wortlaut
        String lookahead = tokMgr.getLine();
        
        // ueber alle Children des part-Elements iterieren
        for (BaseContentDef tmp : current.getChildDefs())
        {
            XMLElementDef child = (XMLElementDef)tmp;
            
            // wenns ein SimpleContentType ist, dann auf Feldbezeichnung, wenn ok, dann Inhalt einsammeln
            if (child.isSimple())
            {
                // If the code differs from this field's xdtfk, the field counts as absent and the
                // same line is offered to the next definition.
                if (lookahead.substring(3, 7).equals(child.lookupOrchestraAppInfo("xdtfk")))
                {
                    // The version is checked before the line is consumed, so a mismatching version
                    // header stops parsing on that line.
                    ensureFileVersion(lookahead);
                    
                    do
                    {
                        tokMgr.consumeLine();
                        
                        SimpleElement elem = new SimpleElement(child, lookahead.substring(7), child.getContentType().getBaseType().getTypename());
                        
                        parent.add(elem);
                        lookahead = tokMgr.getLine();
                    }
                    while (child.isMultiple() && (lookahead != null) && lookahead.substring(3, 7).equals(child.lookupOrchestraAppInfo("xdtfk")));
                }
            }
            // wenns ein Objekt ist, dann austarieren bis der korrekte Objektanfang gefunden ist
            else if (isObject(child))
            {
                do
                {
                    // The object's 8200 line is not consumed here; the recursive call receives it
                    // as its first lookahead.
                    if ("8200".equals(lookahead.substring(3, 7)) && lookahead.substring(7).equals(child.lookupOrchestraAppInfo("xdtobj")))
                    {
                        ComplexElement elem = new ComplexElement(child);
                        parent.add(elem);
                        parseElementCheckSequence(elem, tokMgr, child);
                        lookahead = tokMgr.getLine();
                    }
                }
                while (child.isMultiple() && (lookahead != null) && ("8200".equals(lookahead.substring(3, 7))) && child.lookupOrchestraAppInfo("xdtobj").equals(lookahead.substring(7)));
            }
            // wenns eine Faecherung ist, dann auf aktuelles Line-Datum austarieren
            else
            {
                // Only the first child's field code is consulted, and get(0) requires the grouping
                // to have at least one child definition.
                XMLElementDef firstChild = (XMLElementDef)child.getChildDefs().get(0);
                
                if (firstChild.lookupOrchestraAppInfo("xdtfk").equals(lookahead.substring(3, 7)))
                {
                    do
                    {
                        ComplexElement elem = new ComplexElement(child);
                        parent.add(elem);
                        parseElementCheckSequence(elem, tokMgr, child);
                        lookahead = tokMgr.getLine();
                    }
                    while (child.isMultiple() && (lookahead != null) && (firstChild.lookupOrchestraAppInfo("xdtfk").equals(lookahead.substring(3, 7))));
                }
            }
            
            // Refreshes the lookahead after whatever the branch consumed. End of stream or a set
            // header ends this level even when definitions remain, so nested calls unwind back to
            // parse.
            lookahead = tokMgr.getLine();
            if ((lookahead == null) || "8000".equals(lookahead.substring(3, 7)))
            {
                break;
            }
        }
    }
    
    
    /**
     * Lenient reader: looks up each line's field code among current's children through
     * lookupField, so fields can arrive in any order. A complex child recurses with the same line
     * as its lookahead. The loop ends at the first code that no child or first grandchild claims,
     * at end of stream, or at a set header.
     */
    private void parseElement(ComplexElement parent, XDTTokenManager tokMgr, XMLElementDef current) throws IOException, EpiBaseException
    {
        // der zweite Parser; verlaesst sich auf Tree-Search for XDT-Codes statt auf genaue Sequenz
        String lookahead = tokMgr.getLine();
        
        XMLElementDef child = null;
        Set<XMLElementDef> childSet = new HashSet<XMLElementDef>();
        
        while ((child = lookupField(current, lookahead.substring(3, 7))) != null)
        {
            ensureFileVersion(lookahead);
            
            // This is how repeated groupings split. When a non-multiple field reappears, the inner
            // call returns. If that field is the first field of a grouping, the outer call finds
            // the grouping through lookupField and starts a new instance of it when the grouping
            // is multiple.
            if (childSet.contains(child) && !child.isMultiple())
            {
                break;
            }
            
            childSet.add(child);
            
            if (child.isSimple())
            {
                tokMgr.consumeLine();

                SimpleElement elem = new SimpleElement(child, lookahead.substring(7), child.getContentType().getBaseType().getTypename());
                parent.add(elem);
            }
            else
            {
                ComplexElement elem = new ComplexElement(child);
                parent.add(elem);
                parseElement(elem, tokMgr, child);
            }

            lookahead = tokMgr.getLine();
            
            if ((lookahead == null) || "8000".equals(lookahead.substring(3, 7)))
            {
                break;
            }
        }
    }
    
    
    private boolean isObject(XMLElementDef elem)
    {
        // An object is any element with an xdtobj app info entry, and a set is any element with an
        // xdtsnr entry.
        return (elem.getOrchestraAppInfo("xdtobj") != null);
    }
    
    
    private boolean isSet(XMLElementDef elem)
    {
        return (elem.getOrchestraAppInfo("xdtsnr") != null);
    }
    
    
    private boolean isCorrectVersion(String lookahead)
    {
        // For code 9218 the first three characters of the expected version are dropped before
        // comparing. For example, an expected version abc123 must appear in the line as 123; other
        // codes compare the whole version.
        if ("9218".equals(lookahead.substring(3, 7)))
        {
            return version.substring(3).equals(lookahead.substring(7));            
        }
        else
        {
            return version.equals(lookahead.substring(7));
        }
    }
    
    
    /**
     * Filled lazily by lookupField, with one row per parent definition, and kept for the life of
     * this deserializer.
     */
    private Map<XMLElementDef, Map<String, XMLElementDef>> fieldCache = new HashMap<XMLElementDef, Map<String, XMLElementDef>>();
    
    /**
     * Finds the child of current whose XDT field code (or the field code
     * of its first child) equals key. The mapping of field codes to child
     * elements is cached per current XMLElementDef.
     * 
     * @param current
     * @param key
     * @return
     */
    private XMLElementDef lookupField(XMLElementDef current, String key)
    {
        Map<String, XMLElementDef> localRow;
        
        if (fieldCache.containsKey(current))
        {
            localRow = fieldCache.get(current);
        }
        else
        {
            localRow = new HashMap<String, XMLElementDef>();
            
            for (BaseContentDef child : current.getChildDefs())
            {
                XMLElementDef elem = (XMLElementDef)child;
                
                String fieldCode = elem.lookupOrchestraAppInfo("xdtfk");
                if (fieldCode != null)
                {
                    // If two children share a field code, the later one overwrites the earlier in
                    // the row.
                    localRow.put(fieldCode, elem);
                }
                else
                {
                    // we pass to your attention that we don't recurse into
                    // the grandchild's but just take their field code
                    if (elem.getChildDefCount() != 0)
                    {
                        XMLElementDef childElem = (XMLElementDef)elem.getChildDefs().get(0);
                        fieldCode = childElem.lookupOrchestraAppInfo("xdtfk");
                        
                        if (fieldCode != null)
                        {
                            localRow.put(fieldCode, elem);
                        }
                    }
                }
            }
            
            fieldCache.put(current, localRow);
        }
        
        // Returns null when no child claims the key, which ends parseElement's loop.
        return localRow.get(key);
    }
    
    
    private void ensureFileVersion(String line) throws ConfigurationException
    {
        String fieldType = line.substring(3, 7);
        
        // Only lines with code 9212 or 9218 are checked, and only when version checking is
        // enabled; every other line passes.
        if (config.isCheckVersion()
         && (fieldType.equals("9212") || fieldType.equals("9218"))
         && !isCorrectVersion(line))
        {
            throw new ConfigurationException
            (String.format
             (LocalizedStringRepository.get("xdt.file_version_%s_doesnt_match_message_type_version_%s")
             , line.substring(7), version));
        }
    }
    

    @Override
    public void resetState() throws EpiBaseException
    {
    }
    
    
    @Override
    public List<AdapterDetailInfo> getState() throws EpiBaseException
    {
        // Returns null rather than an empty list, because there is no detail info to report.
        return null;
    }
    
    
    /**
     * A node of the intermediate tree. build emits the node into the constructor, so the whole
     * stream can be matched before anything is written.
     */
    private interface Aux
    {
        void build(MessageConstructor builder) throws EpiBaseException;
    }
    
    
    private class SimpleElement implements Aux
    {
        XMLElementDef elem = null;
        Object content = null;

        /**
         * Stores content exactly as given, with no type conversion.
         */
        public SimpleElement(XMLElementDef elem, Object content) throws TechnicalException
        {
            setElement(elem);
            setContent(content);
        }
        
        
        // converts the raw field content according to the element's base type
        public SimpleElement(XMLElementDef elem, String content, String type) throws TechnicalException
        {
            setElement(elem);
            
            // A decimal without a point is stored as an Integer, for example 42 becomes 42, while
            // 4.2 becomes a Float. Text outside int range makes Integer.parseInt throw
            // NumberFormatException.
            if ("integer".equals(type) || ("decimal".equals(type) && !content.contains(".")))
            {
                setContent(Integer.parseInt(content));
            }
            else if ("decimal".equals(type))
            {
                setContent(Float.parseFloat(content));
            }
            else if ("date".equals(type))
            {
                // An all-zero date is stored as null content instead of being parsed.
                if (content.equals("00000000"))
                {
                    setContent(null);
                }
                else
                {
                    try
                    {
                        XMLGregorianCalendar cal = dateParser.parse(content);
                        setContent(cal);
                    }
                    catch (Exception e)
                    {
                        throw new TechnicalException("failed to parse date", e, false);
                    }
                }
            }
            else if ("time".equals(type))
            {
                try
                {
                    XMLGregorianCalendar cal = timeParser.parse(content);
                    setContent(cal);
                }
                catch (Exception e)
                {
                    throw new TechnicalException("failed to parse time", e, false);
                }                    
            }
            else
            {
                // Any other type name keeps the raw string.
                setContent(content);
            }
        }
        
        
        @Override
        public void build(MessageConstructor builder) throws EpiBaseException
        {
            builder.addSimpleElement(elem.getName(), content);
        }
        

        public XMLElementDef getElement()
        {
            return elem;
        }

        
        public void setElement(XMLElementDef elem) throws TechnicalException
        {
            if (elem == null)
            {
                throw new TechnicalException(LocalizedStringRepository.get("xdt.element_cant_be_null"), false);
            }
            
            this.elem = elem;
        }
        
        
        public Object getContent()
        {
            return content;
        }
     
        
        public void setContent(Object content) throws TechnicalException
        {
            this.content = content;
        }
    }
    
    
    
    /**
     * Holds ordered child nodes together with the definition that names them; the order of add
     * calls is the order of output.
     */
    private class ComplexElement extends ArrayList<Aux> implements Aux
    {
        XMLElementDef elem = null;
        
        public ComplexElement(XMLElementDef elem) throws TechnicalException
        {
            setElement(elem);
        }
        
                
        @Override
        public void build(MessageConstructor builder) throws EpiBaseException
        {
            // empty containers are not written to the message
            if (hasChildsToBuild())
            {
                builder.createElement(elem.getName(), null);
                for (Aux aux : this)
                {
                    aux.build(builder);
                }
                builder.closeElement();
            }
        }
        
        
        /**
         * Returns true only if some descendant at any depth is a SimpleElement, so a grouping that
         * holds only empty groupings counts as empty.
         */
        private boolean hasChildsToBuild()
        {
            for (Aux aux : this)
            {
                if (aux instanceof ComplexElement)
                {
                    if (((ComplexElement)aux).hasChildsToBuild())
                    {
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            }
            
            return false;
        }
        

        public XMLElementDef getElement()
        {
            return elem;
        }
        
        
        public void setElement(XMLElementDef elem) throws TechnicalException
        {
            if (elem == null)
            {
                throw new TechnicalException(LocalizedStringRepository.get("xdt.element_cant_be_null"), false);
            }

            this.elem = elem;
        }        
    }

    /**
     * Loads the message type named by the config's reference from the process scenario and passes
     * its content tree to the two-argument configure.
     */
    @Override
    public void configure(String procScenID, MessageSerializationConfig configuration) throws EpiBaseException
    {
        XDTDeSerializerConfig deserConfig = (XDTDeSerializerConfig)configuration;
        PersistenceService persServ = ServiceRegistry.getServiceInstance("PersistenceService", PersistenceService.class);
        ProcessScenarioReader scenReader = persServ.getProcessScenarioReader(procScenID);
        MessageType type = scenReader.load(deserConfig.getMsgTypeRef());
        RootElementDef rootElement = type.getContentTree(scenReader);
        configure(deserConfig, rootElement);
    }
    
    
    public void configure(XDTDeSerializerConfig configuration, RootElementDef rootElement)
    {
        this.config = configuration;
        this.root = rootElement;
        
        // the expected version header is the last segment of the message type's target namespace
        String[] splitNS = root.getTargetNamespace().split("/");
        // String.split drops trailing empty segments, so a namespace ending in /x/v2/ also yields
        // v2, and a namespace with no slash is used whole.
        version = splitNS[splitNS.length - 1];
    }
    

    /**
     * Does not inspect the stream and returns null.
     */
    @Override
    public String inferEncoding(InputStream extStream)
    {
        return null;
    }
}
