package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Formatter of a complex element or a group. A match of its own is written before the children.
 * The children of a node are formatted by the child formatters in sequence: each occurrence is
 * opened, serialized and closed (the delimiter), and a child formatter is concluded by reset once
 * the sequence has passed it, also when it had no occurrence.
 */
public class ChildrenFormatter extends AbstractFormatter {

	private final boolean isGroup;
	private final List<Formatter> childFormatters = new ArrayList<Formatter>();

	public ChildrenFormatter(QName nodeName, boolean isGroup, int minOccurs, int maxOccurs,
			String repeatSymbol, String match) {
		super(nodeName, minOccurs, maxOccurs, repeatSymbol, match);
		this.isGroup = isGroup;
	}

	public void add(Formatter formatter) {
		childFormatters.add(formatter);
	}

	@Override
	public void reset() {
		super.reset();
		for (Formatter formatter : childFormatters) {
			formatter.reset();
		}
	}

	/**
	 * The index of the child formatter of the name, starting at the given one; -1 if none.
	 */
	private int indexOf(QName name, int start) {
		for (int idx = start; idx < childFormatters.size(); idx++) {
			if (childFormatters.get(idx).getNodeName().equals(name)) {
				return idx;
			}
		}
		return -1;
	}

	@Override
	public void serialize(Writer output, StructuredNode node) throws Exception {
		if (match != null) {
			output.write(match);
		}
		List<StructuredNode> children = new ArrayList<StructuredNode>();
		NodeIterator iterator = node.getChildren();
		while (iterator.hasNext()) {
			children.add(iterator.next());
		}
		// next is the first child formatter that the sequence has not reached yet.
		int next = 0;
		Formatter current = null;
		for (int idx = 0; idx < children.size(); idx++) {
			StructuredNode child = children.get(idx);
			QName name = child.getName();
			if (current == null || !name.equals(current.getNodeName())) {
				int found = indexOf(name, next);
				if (found < 0) {
					throw new ConfigurationException(LocalizedStringRepository.get(
							"exception.element_{0}_not_expected_at_{1}", name.getLocalPart(), getNodePath(node)));
				}
				if (current != null) {
					current.reset(output, node);
				}
				for (; next < found; next++) {
					childFormatters.get(next).reset(output, node);
				}
				current = childFormatters.get(found);
				next = found + 1;
			}
			current.open(output, node);
			current.serialize(output, child);
			boolean last = idx + 1 == children.size();
			current.close(output, last, last || !children.get(idx + 1).getName().equals(name));
		}
		if (current != null) {
			current.reset(output, node);
		}
		for (; next < childFormatters.size(); next++) {
			childFormatters.get(next).reset(output, node);
		}
	}

	@Override
	public void writeDescription(int level, Appendable appender) throws IOException {
		if (isGroup) {
			appender.append("group ");
		}
		super.writeDescription(level, appender);
		for (Formatter formatter : childFormatters) {
			for (int idx = 0; idx <= level; idx++) {
				appender.append("  ");
			}
			formatter.writeDescription(level + 1, appender);
		}
	}
}
