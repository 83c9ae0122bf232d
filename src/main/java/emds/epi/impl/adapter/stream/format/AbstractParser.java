package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.DelimiterMode;
import emds.util.LocalizedStringRepository;
import emds.util.egate.ImportHelper;

import java.io.IOException;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
 * Base node of the parser tree. The node's delimiter is its terminator: it ends the node, and so
 * do the terminators of its ancestors and the repeat symbols of its ancestors.
 */
public abstract class AbstractParser implements Parser {

	protected static Logger logger = Logger.getLogger("emds.runtime.deserializer.default");

	protected AbstractParser parent;
	protected QName nodeName;
	protected boolean isGroup;
	protected int minOccurs;
	protected int maxOccurs;
	protected String repeatSymbol;
	protected String match;
	protected int invocations;
	protected DelimiterMode optMode;

	/** Characters of the node's delimiter, <tt>null</tt> without one */
	private String terminator;
	private DelimiterMode terminatorMode;

	public AbstractParser(AbstractParser parent, QName name, boolean isGroup, int minOccurs, int maxOccurs,
			String repeatSymbol, String match, Delimiter del) {
		this.parent = parent;
		this.nodeName = name;
		this.isGroup = isGroup;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.repeatSymbol = repeatSymbol;
		this.match = match;
		if (del != null) {
			terminator = del.getChars();
			optMode = del.getOptMode();
			terminatorMode = del.getTerminatorMode();
		}
	}

	@Override
	public String getSimpleName() {
		return nodeName.getLocalPart();
	}

	@Override
	public void initialize() {
		invocations = 0;
	}

	@Override
	public boolean isRequired() {
		return minOccurs > 0;
	}

	@Override
	public boolean isMultiple() {
		return maxOccurs < 0 || maxOccurs > 1;
	}

	@Override
	public boolean requiresTerminator() {
		return terminator != null && terminatorMode == DelimiterMode.Force;
	}

	@Override
	public String getTerminatorRepr() {
		return terminator == null ? null : ImportHelper.encodeRepr(terminator);
	}

	@Override
	public boolean hasMatch() {
		return match != null;
	}

	@Override
	public boolean atEnd(ParseReader reader) throws IOException {
		return !reader.ready();
	}

	/**
	 * Tests whether the text follows, without reading it.
	 */
	protected static boolean at(ParseReader reader, String text) throws IOException {
		reader.mark(text.length());
		boolean found = read(reader, text);
		reader.reset();
		return found;
	}

	/**
	 * Reads the text if it follows; otherwise nothing is read.
	 */
	protected static boolean consume(ParseReader reader, String text) throws IOException {
		reader.mark(text.length());
		if (read(reader, text)) {
			return true;
		}
		reader.reset();
		return false;
	}

	private static boolean read(ParseReader reader, String text) throws IOException {
		for (int idx = 0; idx < text.length(); idx++) {
			if (reader.read() != text.charAt(idx)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the node's terminator if it follows.
	 *
	 * @return <tt>false</tt> without terminator or when it doesn't follow
	 */
	@Override
	public boolean readTerminator(ParseReader reader) throws IOException {
		return terminator != null && consume(reader, terminator);
	}

	/**
	 * Reads the repeat symbol if it follows.
	 */
	public boolean readRepeatSymbol(ParseReader reader) throws IOException {
		return repeatSymbol != null && consume(reader, repeatSymbol);
	}

	/**
	 * @return <tt>true</tt> at the terminator of this node or of an ancestor, or at the repeat
	 *         symbol of an ancestor
	 */
	public boolean atTerminator(ParseReader reader) throws IOException {
		for (AbstractParser node = this; node != null; node = node.parent) {
			if (node.terminator != null && at(reader, node.terminator)) {
				return true;
			}
			if (node != this && node.repeatSymbol != null && at(reader, node.repeatSymbol)) {
				return true;
			}
		}
		return false;
	}

	public boolean atRepeatSymbol(ParseReader reader) throws IOException {
		return repeatSymbol != null && at(reader, repeatSymbol);
	}

	/**
	 * Whether a fixed field may end early at the end of its parent. Only children parsers allow it.
	 */
	public boolean allowsShorterLastField() {
		return false;
	}

	/**
	 * Whether missing mandatory nodes are refused; set on the root.
	 */
	protected boolean checksCardinality() {
		return parent != null && parent.checksCardinality();
	}

	/**
	 * Refuses a mandatory node that was not found, when the root checks cardinality.
	 */
	@Override
	public void checkValidity(ParseReader reader) throws EpiBaseException {
		if (invocations < minOccurs && checksCardinality()) {
			reader.syntaxError(this, LocalizedStringRepository.get("error.mandatory_element_{0}_missing", getSimpleName()));
		}
	}

	protected void log(String message) {
		logger.finer(message);
	}

	/**
	 * Writes the node's line without its end: indentation, name, occurrences, match and repeat
	 * symbol.
	 */
	public void writeDescription(int indent, Appendable appender) throws IOException {
		for (int idx = 0; idx < indent; idx++) {
			appender.append("  ");
		}
		appender.append(getSimpleName());
		appender.append(isGroup ? " group [" : " [");
		appender.append(Integer.toString(minOccurs));
		appender.append("..");
		appender.append(maxOccurs < 0 ? "*" : Integer.toString(maxOccurs));
		appender.append(']');
		if (match != null) {
			appender.append(" match \"").append(match).append('"');
		}
		if (repeatSymbol != null) {
			appender.append(" repeated by [").append(ImportHelper.encodeRepr(repeatSymbol)).append(']');
		}
	}

	/**
	 * Writes the node's terminator, if it has one.
	 */
	public void writeDelimiter(Appendable appender) throws IOException {
		if (terminator != null) {
			appender.append(' ');
			FormatHelper.writeDelimiter(terminator, appender);
		}
	}
}
