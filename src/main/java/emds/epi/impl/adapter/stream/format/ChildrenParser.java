package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.util.LocalizedStringRepository;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Parser of a complex element or a group: it runs its child parsers in sequence inside the
 * element. A match of its own is the text that starts the element; the leading children with a
 * match (see setMatchFieldCount) identify it too. An element that has a match is only parsed when
 * the text ahead fits it.
 */
public class ChildrenParser extends AbstractParser {

	/** Number of characters looked ahead for a match */
	private static final int LOOK_AHEAD = 1024;

	protected List<Parser> childParsers = new ArrayList<Parser>();
	private final boolean allowShorterLastField;
	private boolean checkCardinality;
	/** Number of leading children that take part in the match */
	private int matchFieldCount;

	public ChildrenParser(AbstractParser parent, QName name, boolean isGroup, int minOccurs, int maxOccurs,
			String repeatSymbol, String match, Delimiter del, boolean allowShorterLastField) {
		super(parent, name, isGroup, minOccurs, maxOccurs, repeatSymbol, match, del);
		this.allowShorterLastField = allowShorterLastField;
	}

	public void add(Parser childParser) {
		childParsers.add(childParser);
	}

	/**
	 * Counts the leading children up to the last one with a match. The count stops after an
	 * optional child and after a complex child, since the look-ahead tests only the match fields of
	 * a complex child and can't pass over the rest of it. Call after all children are added.
	 */
	public void setMatchFieldCount() {
		matchFieldCount = 0;
		int idx = 0;
		for (Parser childParser : childParsers) {
			idx++;
			if (childParser.hasMatch()) {
				matchFieldCount = idx;
			}
			if (!childParser.isRequired() || childParser instanceof ChildrenParser) {
				break;
			}
		}
	}

	public void setCheckCardinality(boolean checkCardinality) {
		this.checkCardinality = checkCardinality;
	}

	@Override
	protected boolean checksCardinality() {
		return checkCardinality || super.checksCardinality();
	}

	@Override
	public boolean allowsShorterLastField() {
		return allowShorterLastField;
	}

	@Override
	public boolean hasMatch() {
		return match != null || matchFieldCount > 0;
	}

	@Override
	public void writeDescription(int indent, Appendable appender) throws IOException {
		super.writeDescription(indent, appender);
		writeDelimiter(appender);
		appender.append('\n');
		for (Parser childParser : childParsers) {
			((AbstractParser) childParser).writeDescription(indent + 1, appender);
		}
	}

	/**
	 * Tests the own match and the match fields of the children at the reader's position.
	 */
	@Override
	public boolean parse(boolean full, ParseReader reader) throws Exception {
		if (match != null && !consume(reader, match)) {
			return false;
		}
		int idx = 0;
		for (Parser childParser : childParsers) {
			if (idx++ == matchFieldCount) {
				break;
			}
			if (!childParser.parse(full, reader)) {
				return false;
			}
			childParser.readTerminator(reader);
		}
		return true;
	}

	/**
	 * Tests the match on a copy of the text ahead, since the child parsers set marks of their own.
	 */
	private boolean matches(ParseReader reader) throws Exception {
		char[] buffer = new char[LOOK_AHEAD];
		reader.mark(LOOK_AHEAD);
		int count = reader.read(buffer);
		reader.reset();
		ParseReader ahead = new StreamParseReader(new CharArrayReader(buffer, 0, Math.max(count, 0)), LOOK_AHEAD);
		return parse(false, ahead);
	}

	@Override
	public boolean parse(ParseReader reader, MessageConstructor constructor) throws Exception {
		// A negative maxOccurs means no upper limit.
		if (maxOccurs >= 0 && invocations >= maxOccurs) {
			return false;
		}
		if (atEnd(reader)) {
			return false;
		}
		if (repeatSymbol != null && invocations > 0) {
			if (!readRepeatSymbol(reader)) {
				return false;
			}
		} else if (hasMatch()) {
			if (!matches(reader)) {
				return false;
			}
		} else if (invocations > 0 && atTerminator(reader)) {
			return false;
		}
		++invocations;
		log("open " + getSimpleName());
		constructor.createElement(nodeName, null);
		if (match != null && !consume(reader, match)) {
			reader.syntaxError(this, match);
		}
		for (Parser childParser : childParsers) {
			childParser.initialize();
		}
		parseChildren(reader, constructor);
		constructor.closeElement();
		log("close " + getSimpleName());
		return true;
	}

	/**
	 * Runs the child parsers in sequence. A child that lacks its terminator where this element ends
	 * ends the element early: the remaining children are not parsed, but checked.
	 */
	private void parseChildren(ParseReader reader, MessageConstructor constructor) throws Exception {
		boolean ended = false;
		for (Parser childParser : childParsers) {
			boolean childTerminated = true;
			long lastPos = reader.getPosition();
			while (!ended && childParser.parse(reader, constructor)) {
				childTerminated = childParser.readTerminator(reader);
				if (!childTerminated) {
					if (childParser.requiresTerminator()) {
						reader.terminatorError(childParser);
					}
					if (atEnd(reader) || atTerminator(reader) || atRepeatSymbol(reader)) {
						ended = true;
						break;
					}
					if (reader.getPosition() == lastPos) {
						reader.syntaxError(this, LocalizedStringRepository.get(
								"error.no_child_element_{0}_found", childParser.getSimpleName()));
					}
				}
				lastPos = reader.getPosition();
			}
			childParser.checkValidity(reader);
			if (childParser.requiresTerminator() && !childTerminated) {
				reader.terminatorError(childParser);
			}
		}
	}
}
