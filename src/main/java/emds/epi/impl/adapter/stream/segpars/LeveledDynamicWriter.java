/*
 * Turns a message's structured node tree into delimited HL7 text on a PrintStream, asking the
 * WriterCallback for every format choice. serializeMessage lets the callback infer the encoding,
 * configure the inherited escape and optionally write a header, then walks the tree.
 * serializeSegmentList descends through groups to segments, serializeSegment writes fields with
 * field and repetition separators, and serializeComponent recurses into components down to the
 * deepest delimiter level.
 */
package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleTypes;

import java.io.PrintStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class LeveledDynamicWriter extends LeveledWriter {

        private static Logger logger = Logger.getLogger("emds.runtime.adapter.hl7");
        
        /**
         * The encoding given here is replaced by the callback's inferred encoding at the start of
         * serializeMessage.
         */
        public LeveledDynamicWriter(EncodingCharacters characters, WriterCallback writerCallback) {
                super(characters, writerCallback);
        }
        
        /**
         * Writes a certain field or subfield into the stream
         * @param writer the stream to write
         * @param field the field node
         * @param level the level of the field (1,2,3...)
         * @throws Exception
         */
        public void serializeComponent(PrintStream writer, StructuredNode field, int level) throws Exception {
                // At the deepest level the subtree is not split further: getFlatContent joins its
                // content into one string, which is escaped once.
                if (level >= characters.getMaxLevel()) {
                        // at latest possible level
                        StringBuilder data = new StringBuilder();
                        getFlatContent(data, field);
                        writer.print(escape.escape(data.toString()));
                } else {
                        NodeIterator nodes = field.getChildren();
                        if (nodes.hasNext()) {
                                // it has children - so there may be no data directly lying in this
                                // node (in XML)
                                boolean innernode = false;
                                while (nodes.hasNext()) {
                                        StructuredNode childNode = nodes.next();
                                        if (innernode) {
                                                // Separators go only between siblings and use the
                                                // parent's level: a level-1 field with children ADT
                                                // and A01 writes ADT, the level-1 separator, then
                                                // A01, each child at level 2.
                                                writer.append(characters.getLevelSeparator(level));
                                        }
                                        
                                        serializeComponent(writer, childNode, level + 1);
                                        innernode = true;
                                }
                        } else {
                                // no children -> then it can only contain data directly (the value of this node)
                                writer.print(escape.escape(field.getNodeValue(SimpleTypes.STRING,"")));
                                
                        }
                }
        }

        /**
         * Goes through all fields of a segment and writes all children into the stream
         * @param writer 
         * @param segment
         * @throws Exception
         */
        public void serializeSegment(PrintStream writer, StructuredNode segment) throws Exception {
                NodeIterator nodes = segment.getChildren();
                // lastNode lets a field with the same name as the one just written count as a
                // repetition, joined with the repetition separator; only adjacent nodes count, so
                // PID.3, PID.3, PID.5 gives one repetition separator and then a field separator.
                QName lastNode = null;
                boolean innernode = false;
                
                // segment name
                writer.print(writerCallback.getSegmentName(segment));
                // In an MSH segment this separator stands for MSH.1, which is why the callback may
                // skip that node.
                writer.print(characters.getLevelSeparator(0));

                // fields within segment
                while (nodes.hasNext()) {
                        StructuredNode childNode = nodes.next();

                        // Skipped nodes leave lastNode and innernode unchanged, so they add no
                        // separator.
                        if (writerCallback.ignoreNode(childNode)) {
                                continue;
                        }

                        // The first written field needs no separator since one follows the segment
                        // name; a field absent from the tree leaves no empty slot.
                        if (innernode) {
                                if (lastNode != null && lastNode.equals(childNode.getName())) {
                                        writer.print(characters.getRepetitionSeparator());
                                } else {
                                        writer.print(characters.getLevelSeparator(0));
                                }
                        }
                        
                        
                        // Escaping is chosen per field and switched off afterwards, so a segment
                        // always ends with escaping disabled.
                        enableEscaping(writerCallback.escape(childNode));
                        serializeComponent(writer, childNode, 1);
                        enableEscaping(false);
                        
                        lastNode = childNode.getName();
                        innernode = true;
                }
                
                // segment separator(s) at the end
                writer.print(characters.getSegmentSeparator());
                // '\0' means no second separator is configured.
                if (characters.getAdditionalSegmentSeparator() != '\0') {
                        writer.print(characters.getAdditionalSegmentSeparator());
                }
        }

        /**
         * Walks depth-first, writing nodes the callback calls segments and recursing into all
         * others as groups; escaping is turned back on after each segment.
         */
        private void serializeSegmentList(PrintStream writer, StructuredNode node) throws Exception {
                NodeIterator nodes = node.getChildren();

                while (nodes.hasNext()) {
                        StructuredNode childNode = nodes.next();
                        if (writerCallback.isSegment(childNode)) {
                                // After a callback-written header, the first header segment found
                                // is skipped and the flag cleared, so later header segments are
                                // written normally.
                                if (!headerIsWritten) {
                                        serializeSegment(writer, childNode);
                                        enableEscaping(true);
                                } else if (writerCallback.isHeaderSegment(childNode)) {
                                        // header already written by the callback: skip this header segment
                                        headerIsWritten = false;
                                } else {
                                        serializeSegment(writer, childNode);
                                        enableEscaping(true);
                                }
                        } else {
                                serializeSegmentList(writer, childNode);
                        }
                }
        }
        
        @Override
        public void serializeMessage(Message msgOut, PrintStream writer, Map<String, Object> requestProperties) throws EpiBaseException {
                logger.log(Level.FINE, "Serializing message {0} to hl7 format", msgOut.getMessageID());
                StructuredValue structValue = msgOut.getContent(StructuredValue.class);
                if (structValue == null) {
                    throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_the_hl7_serialization"), false);
                }
                try {
                    StructuredNode rootNode = structValue.getRoot();
                    // Runs first because it sets the separators used below and configures escape
                    // before any text is written.
                    this.characters = writerCallback.inferEncoding(rootNode, escape);
                    this.headerIsWritten = writerCallback.writeHeader(writer, rootNode, characters);
                    if (!headerIsWritten) {
                            enableEscaping(false);
                    }
                    serializeSegmentList(writer, rootNode);
                } catch (Exception e) {
                    // Framework exceptions pass through; others are wrapped in a
                    // TechnicalException that keeps the cause.
                    if (e instanceof EpiBaseException) {
                        throw (EpiBaseException)e;
                    }
                    throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_hl7_message"), e, false);
                } finally {
                    ResourceHelper.close(structValue);
                }
                // Reached only on success: an exception leaves the method before the flush, though
                // the finally block still closes the value.
                writer.flush();
        }

}
