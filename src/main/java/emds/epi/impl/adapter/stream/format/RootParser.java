/*
 * Parses a top-level record once per initialization: it runs each child parser in declaration
 * order. Each child is parsed as many times as it succeeds, and its terminator is read after every
 * success. Reaching the record terminator in the middle of a child closes the element early.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.util.LocalizedStringRepository;

import javax.xml.namespace.QName;

public class RootParser extends ChildrenParser {

    public RootParser(QName nodeName, Delimiter delimiter, boolean allowShorterLastField) {
        // Passes null for the parent and fixed values for the other settings; only the name,
        // delimiter and allowShorterLastField vary.
        super(null, nodeName, false, 1, 1, null, null, delimiter, allowShorterLastField);
    }

    @Override
    public boolean parse(ParseReader reader, MessageConstructor constructor) throws Exception {
        // The invocation count is kept by the parent class; a second call without
        // re-initialization yields false.
        if (invocations >= 1)
            return false;
        if (atEnd(reader))
            return false;
        // Counted before the terminator check, so an empty record still uses up the single
        // invocation.
        ++invocations;
        if (atTerminator(reader))
            return true;    //lenient: already at end

        // Every child is reset before any child parses, so counts from an earlier record do not
        // carry over.
        for (Parser childParser : childParsers)
            childParser.initialize();

        for (Parser childParser : childParsers) {
            // Starts true so a child that never parses successfully is not reported as
            // unterminated below.
            boolean childTerminated = true;
            long lastPos = reader.getPosition();
            while (childParser.parse(reader, constructor)) {
                childTerminated = childParser.readTerminator(reader);
                if (! childTerminated) {
                    if (childParser.requiresTerminator())
                        reader.terminatorError(childParser);
                    // A child stopped without its own terminator but the record terminator is
                    // next. The element is closed and the rest of the children, including validity
                    // checks, are skipped.
                    if (atTerminator(reader)) {
                        constructor.closeElement();
                        log("close " + getSimpleName());
                        return true;
                    }
                    // The child succeeded but the reader did not move since the last round; this
                    // is reported as a syntax error instead of looping on the same input.
                    if (reader.getPosition() == lastPos) {
                        String errmsg = LocalizedStringRepository.get(
                                "error.no_child_element_{0}_found",
                                new Object[] { childParser.getSimpleName() });
                        reader.syntaxError(this, errmsg);
                    }
                }
                lastPos = reader.getPosition();
            }
            // Runs only after the child's parse loop ends normally, not on the early return above.
            childParser.checkValidity(reader);
            // Checks only the terminator state left by the child's last successful parse.
            if (childParser.requiresTerminator() && ! childTerminated)
                reader.terminatorError(childParser);
        }
        return true;
    }



}
