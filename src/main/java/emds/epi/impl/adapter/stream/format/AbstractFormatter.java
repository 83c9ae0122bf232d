/*
 * Base formatter that counts how often its node occurs within the current parent. open enforces
 * the upper bound and writes the repeat symbol between occurrences. reset with output and parent
 * enforces the lower bound and clears the count, while the plain reset only clears it.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;

/**
 * Base of the formatters. open counts an occurrence and writes the repeat symbol before a
 * repetition; reset(output, parent) concludes the node within its parent, refusing a missing
 * mandatory node, and starts the count anew.
 */
public abstract class AbstractFormatter implements Formatter {

	protected QName nodeName;
	protected int minOccurs;
	/**
	 * Negative means unbounded; writeDescription shows it as "*".
	 */
	protected int maxOccurs;
	protected String repeatSymbol;
	protected String match;
	/**
	 * Occurrences opened since the last reset; isRequired compares it with minOccurs.
	 */
	protected int invocations;

	public AbstractFormatter(QName nodeName, int minOccurs, int maxOccurs, String repeatSymbol, String match) {
		this.nodeName = nodeName;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.repeatSymbol = repeatSymbol;
		this.match = match;
	}

	@Override
	public String getSimpleName() {
		return nodeName.getLocalPart();
	}

	@Override
	public QName getNodeName() {
		return nodeName;
	}

	/**
	 * The path of the node from the root, e.g. "/order/line"; "/" without node.
	 */
	public String getNodePath(StructuredNode node) {
		StringBuilder path = new StringBuilder();
		try {
			// Walks up to the root, inserting each name at the front, so a node line under order
			// gives "/order/line".
			for (; node != null; node = node.getParent()) {
				path.insert(0, node.getName().getLocalPart()).insert(0, '/');
			}
		} catch (Exception e) {
			// If a name can't be read, a leading "..." marks the path as cut short.
			path.insert(0, "...");
		}
		return path.length() == 0 ? "/" : path.toString();
	}

	@Override
	public void open(Writer output, StructuredNode parentNode) throws Exception {
		// With maxOccurs 2, the third open finds invocations at 2 and fails; a negative maxOccurs
		// never fails here.
		if (maxOccurs >= 0 && invocations >= maxOccurs) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.too_many_occurrences_of_{0}_at_{1}", getSimpleName(), getNodePath(parentNode)));
		}
		// The symbol goes before the second and later occurrences, so it separates them.
		if (invocations > 0 && repeatSymbol != null) {
			output.write(repeatSymbol);
		}
		invocations++;
	}

	@Override
	public void reset(Writer output, StructuredNode parentNode) throws EpiBaseException {
		// With minOccurs 1 and no open, invocations 0 is below 1, so the node is reported missing
		// and the count stays as it was.
		if (isRequired()) {
			throw new ConfigurationException(LocalizedStringRepository.get(
					"exception.missing_value_for_{0}_at_{1}", getSimpleName(), getNodePath(parentNode)));
		}
		invocations = 0;
	}

	@Override
	public void reset() {
		invocations = 0;
	}

	@Override
	public int getInvocationCount() {
		return invocations;
	}

	@Override
	public boolean isRequired() {
		return invocations < minOccurs;
	}

	@Override
	public boolean hasRepeatSymbol() {
		return repeatSymbol != null;
	}

	/**
	 * Nothing to conclude: the nodes are concluded by reset.
	 */
	@Override
	public void close(Writer output, boolean lastInSequence, boolean lastInGroup) throws Exception {
	}

	@Override
	public void writeDescription(int level, Appendable appender) throws IOException {
		appender.append(getSimpleName());
		appender.append(" [");
		appender.append(Integer.toString(minOccurs));
		appender.append("..");
		appender.append(maxOccurs < 0 ? "*" : Integer.toString(maxOccurs));
		appender.append(']');
		if (match != null) {
			appender.append(" match \"").append(match).append('"');
		}
		appender.append('\n');
	}
}
