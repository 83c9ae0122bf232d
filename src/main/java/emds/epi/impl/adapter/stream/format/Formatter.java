package emds.epi.impl.adapter.stream.format;

import emds.mapping.data.StructuredNode;

import java.io.IOException;
import java.io.Writer;

import javax.xml.namespace.QName;

/**
 * Interface of the format serializers.
 */
public interface Formatter {

	/**
	 * Get the simple name of the element
	 *
	 * @return simple name
	 */
	String getSimpleName();

	/**
	 * @return the qualified node name
	 */
	QName getNodeName();

	/**
	 * Flags the opening of the node.
	 * @param output output of the string
	 * @param parentNode parent node of GMDS.
	 * @throws Exception parsing exception
	 */
	void open(Writer output, StructuredNode parentNode) throws Exception;

	/**
	 * Reset the serializer and all contained elements.
	 *
	 * @param output output of the string
	 * @param parentNode parent node of GMDS.
	 * @throws Exception parsing exception
	 */
	void reset(Writer output, StructuredNode parentNode) throws Exception;

	/**
	 * Reset the serializer and all contained elements.
	 */
	void reset();

	/**
	 * Get the invocation count.
	 *
	 * @return number of invocations.
	 */
	int getInvocationCount();

	/**
	 * Test if an item is required to be serialized. This happens when there are remaining
	 * invocation to make.
	 *
	 * @return <tt>true</tt> at least one item is missing.
	 */
	boolean isRequired();

	/**
	 * Tells if this group has a defined repeat symbol.
	 *
	 * @return <tt>true</tt> if the group is repeated by the fields.
	 */
	boolean hasRepeatSymbol();

	/**
	 * Serialize the given node according to the implementation.
	 * Increments the invocation count if value was serialized.
	 *
	 * @param output output of the string
	 * @param node GMDS node to be formatted
	 * @throws Exception parsing exception
	 */
	void serialize(Writer output, StructuredNode node) throws Exception;

	/**
	 * Flags, that the current formatting is finished. Reports exceptions when mandatory formats
	 * could not be written or provided values were not consumed.
	 *
	 * @param output output of the string
	 * @param lastInSequence <tt>true</tt> if the node is the last child of its parent.
	 * @param lastInGroup <tt>true</tt> if no node of the same name follows it.
	 * @throws Exception exception on missing values for mandatory nodes or residing nodes.
	 */
	void close(Writer output, boolean lastInSequence, boolean lastInGroup) throws Exception;

	/**
	 * Write the description of the formatter.
	 *
	 * @param level hierarchy level for indentation
	 * @param appender appender for the description
	 * @throws IOException IO exception.
	 */
	void writeDescription(int level, Appendable appender) throws IOException;


}
