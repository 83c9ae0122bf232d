/*
 * Writes a message's StructuredValue tree as AQDF text in ISO-8859-1, with CRLF line ends. A
 * header line "K0100 n" comes first, where countMerkmale gives n as the number of MERKMAL nodes
 * directly under TEIL children of the root. Each root child then goes to serializeNode, which
 * writes one "name/suffix value" line per leaf below it. The suffix is the leaf's key attribute if
 * it has attributes. Otherwise it is a running number that restarts for each group of consecutive
 * same-named root children. The instance keeps no state and ignores its configuration.
 */
package emds.epi.impl.adapter.stream;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.type.PropertyTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * serializes the structured content of a message to the AQDF text format. The output starts with a K0100 line holding
 * the number of MERKMAL elements, followed by one line per leaf node.
 *
 */
public class AQDFMessageSerializer implements MessageSerializer {

	private static String DEFAULT_FILE_ENDING = "dqf";

	/**
	 * Used for the writer, which replaces characters that ISO-8859-1 cannot encode instead of
	 * failing.
	 */
	private static String DEFAULT_CHARSET_NAME = "ISO-8859-1";

	private static String DEFAULT_CONTENT_TYPE = "text/dqf";

	/**
	 * The line separator
	 */
	private final char CRLF[] = { '\r', '\n' };

	public AQDFMessageSerializer() {
		super();
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#configure(java.lang.String,
	 *      emds.epi.decl.modell.MessageSerializationConfig)
	 */
	@Override
	public void configure(String scenarioId, MessageSerializationConfig configuration) throws EpiBaseException {
		// nothing to configure
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#serializeMessage(emds.epi.decl.server.message.Message,
	 *      java.io.OutputStream, java.util.Map)
	 */
	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties)
			throws EpiBaseException {
		serializeMessage(msgOut, out, requestProperties, null);
	}

	/**
	 * Only two levels are inspected, so MERKMAL nodes placed deeper or directly under the root are
	 * not counted. Names are compared by local part, so namespaces play no role.
	 */
	private long countMerkmale(final StructuredNode rootValue) throws Exception {
		NodeIterator teileIter = rootValue.getChildren();
		long ctr = 0;
		while (teileIter.hasNext()) {
			StructuredNode teilNode = teileIter.next();
			if (teilNode.getName().getLocalPart().equals("TEIL")) {
				NodeIterator merkmalIter = teilNode.getChildren();
				while (merkmalIter.hasNext()) {
					StructuredNode inner = merkmalIter.next();
					if (inner.getName().getLocalPart().equals("MERKMAL")) {
						ctr++;
					}
				}
			}
		}
		return ctr;
	}

	/**
	 * @see emds.epi.decl.server.communicationengine.MessageSerializer#serializeMessage(emds.epi.decl.server.message.Message,
	 *      java.io.OutputStream, java.util.Map, emds.epi.decl.server.communicationengine.HeaderCallback)
	 */
	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties,
			HeaderCallback header) throws EpiBaseException {
		// Content that cannot be viewed as StructuredValue is rejected before any byte is written.
		StructuredValue structValue = msgOut.getContent(StructuredValue.class);
		if (structValue == null) {
			throw new TechnicalException(
					LocalizedStringRepository.get("exception.message_doesnt_support_xdt_serialization"), false);
		}
		try {
			// The writer is flushed but never closed, so out stays open for the caller.
			OutputStreamWriter writer = new OutputStreamWriter(out, DEFAULT_CHARSET_NAME);
			StructuredNode rootValue = structValue.getRoot();
			// A root without children produces empty output, not even a K0100 line.
			if (rootValue.hasChildren()) {
				writer.write("K0100 ");
				// COUNT records
				writer.write(Long.toString(countMerkmale(rootValue)));
				writer.write(CRLF);
				NodeIterator setIter = rootValue.getChildren();

				// counter restarts at 1 whenever a root child's local name differs from the
				// previous one: children TEIL, TEIL, MERKMAL, TEIL get 1, 2, 1, 1.
				int counter = 1;
				String lastElement = null;
				while (setIter.hasNext()) {
					StructuredNode node = setIter.next();
					if (lastElement == null) {
						lastElement = node.getName().getLocalPart();
					}
					if (lastElement != null && !node.getName().getLocalPart().equals(lastElement)) {
						counter = 1;
						lastElement = node.getName().getLocalPart();
					}
					// The post-increment passes the current number and advances it for the next
					// sibling of the same name.
					serializeNode(writer, node, counter++);
				}
			}
			writer.flush();
			out.flush();

		} catch (Exception e) {
			// Every failure, including I/O errors and exceptions from the node API, is wrapped in
			// this one TechnicalException.
			throw new TechnicalException("failed to serialize XDT message", e, true);
		}
	}

	/**
	 * A non-leaf child recurses with subcounter, which counts only the non-leaf children at this
	 * level from 1. Leaves inside a nested node therefore carry that node's position, not the
	 * caller's counter.
	 */
	private void serializeNode(final OutputStreamWriter writer, final StructuredNode node, final int counter)
			throws IOException, Exception {
		NodeIterator nodeIterator = node.getChildren();
		int subcounter = 1;
		while (nodeIterator.hasNext()) {
			StructuredNode childNode = nodeIterator.next();
			if (!childNode.hasChildren()) {
				// Having any attribute switches the suffix from the counter to the key attribute:
				// a leaf A with key x and value v writes "A/x v".
				if (childNode.getAttributeNames().size() > 0) {
					writer.write(childNode.getName().getLocalPart());
					writer.write("/");
					writer.write(childNode.getAttrValue(new QName("key"), PropertyTypes.STRING, ""));
					writer.write(" ");
					writer.write(childNode.getNodeValue(PropertyTypes.STRING, ""));
					writer.write(CRLF);
				} else {
					// Without attributes the caller's counter is the suffix, so all plain leaves
					// of one node share it: node number 2 with leaves A=5 and B=7 writes "A/2 5"
					// and "B/2 7".
					writer.write(childNode.getName().getLocalPart());
					writer.write("/");
					writer.write(Integer.toString(counter));
					writer.write(" ");
					writer.write(childNode.getNodeValue(PropertyTypes.STRING, ""));
					writer.write(CRLF);
				}
			} else {
				serializeNode(writer, childNode, subcounter++);
			}
		}
	}

	@Override
	public String getContentType() {
		return DEFAULT_CONTENT_TYPE;
	}

	@Override
	public String getDefaultFileEnding() {
		return DEFAULT_FILE_ENDING;
	}

	@Override
	public String getCharsetName() {
		return DEFAULT_CHARSET_NAME;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public boolean isBinary() {
		return false;
	}

	@Override
	public void setTargetIsCreatedNew(final boolean writeIt) {
		// ignored
	}

}
