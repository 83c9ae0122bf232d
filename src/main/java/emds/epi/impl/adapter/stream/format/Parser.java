/*
 * Contract for one node's parser in the tree ParserBuilder builds: cardinality and match queries,
 * an atEnd check, a probing parse, a parse that emits into a MessageConstructor, terminator
 * reading and validity checks.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.MessageConstructor;

import java.io.IOException;

public interface Parser {

	String getSimpleName();

	void initialize();

	boolean isRequired();

	boolean isMultiple();

	boolean requiresTerminator();

	String getTerminatorRepr();

	boolean hasMatch();

	boolean atEnd(ParseReader reader) throws Exception;

	boolean parse(boolean required, ParseReader reader) throws Exception;

	boolean parse(ParseReader reader, MessageConstructor constructor) throws Exception;

	boolean readTerminator(ParseReader reader) throws IOException;

	void checkValidity(ParseReader reader) throws EpiBaseException;

}
