/*
 * Writes a structured message as fixed-width HCM text. Each child of the root is written as a
 * three-character segment name followed by its fields, each padded to its defined width. Segments
 * follow one another with no break, a line ends only where the block limit forces a wrap, and END
 * plus a delimiter closes the output. configure must run first, since it sets the truncation flag,
 * the delimiter bytes and the message type. serializeMessage binds the stream and resets the
 * column, and every write passes through write, which tracks the column.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.communicationengine.HeaderCallback;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.util.ResourceHelper;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.FractionDigitsRestriction;
import emds.mapping.type.NumericRestriction;
import emds.mapping.type.Restriction;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.TotalDigitsRestriction;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.QName;

public class HCMSerializer extends AbstractHCMHandler implements MessageSerializer {

	private OutputStream output;
	/**
	 * Characters written on the current line; newLine resets it, and the write methods advance it
	 * or restart it after a wrap.
	 */
	private int column;
	private boolean truncateValues;
	private byte[] newline;

	@Override
	public void configure(String scenarioId, MessageSerializationConfig config) throws EpiBaseException {
		// The config must be an HCMSerializerConfig, or the cast fails.
		HCMSerializerConfig hcmConfig = (HCMSerializerConfig) config;
		this.truncateValues = hcmConfig.isTruncateValues();
		// The delimiter text is turned into bytes using the config's default encoding.
		this.newline = toBytes(hcmConfig.getDefaultEncoding(), hcmConfig.getLineDelimiter());
		Reference<MessageType> msgTypeRef = hcmConfig.getMsgTypeRef();
		if (msgTypeRef == null) {
			loadHCMSchemas(scenarioId);
		} else {
			this.typeTree = super.getTypeDef(msgTypeRef);
		}
	}

	@Override
	public String getCharsetName() {
		return "ISO-8859-1";
	}

	@Override
	public String getContentType() {
		return "application/sap-hcm";
	}

	@Override
	public String getDefaultFileEnding() {
		return "hcm";
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {
	}

	@Override
	public boolean isBinary() {
		return false;
	}

	@Override
	public void setTargetIsCreatedNew(boolean writeIt) {
	}

	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties,
			HeaderCallback header) throws EpiBaseException {
		serializeMessage(msgOut, out, requestProperties);
	}

	/**
	 * Content must be a StructuredValue whose root namespace starts with hcmNamespacePrefix; the
	 * rest of that namespace is used to look up the type when none is configured.
	 */
	@Override
	public void serializeMessage(Message msgOut, OutputStream out, Map<String, Object> requestProperties) throws EpiBaseException {
		logger.log(Level.CONFIG, "Serializing message {0} to HCM format", msgOut.getMessageID());
		StructuredValue structValue = msgOut.getContent(StructuredValue.class);
		if (structValue == null) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.message_doesn't_support_the_hcm_serialization"), false);
		}
		try {
			StructuredNode rootNode = structValue.getRoot();
			QName typeName = rootNode.getName();
			String messageNamespace = typeName.getNamespaceURI();
			if (!messageNamespace.startsWith(hcmNamespacePrefix)) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.hcm_deserializer_expects_namespace_starting_with_{0}", new Object[] {hcmNamespacePrefix}));
			}
			// Stream and column are instance fields, set here for each message before anything is
			// written.
			this.output = out;
			this.column = 0;
			String eigner = messageNamespace.substring(hcmNamespacePrefix.length());
			serializeMessage(rootNode, eigner);
			this.output.flush();
		} catch (EpiBaseException e) {
			throw e;
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_hcm_message"), e, true);
		} catch (Exception e) {
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_hcm_message"), e, false);
		} finally {
			// The content is closed whether serialization succeeds or fails.
			ResourceHelper.close(structValue);
		}
	}

	private void serializeMessage(StructuredNode rootNode, String eigner) throws Exception {
		String msgname = rootNode.getName().getLocalPart();
		RootElementDef rootNodeDef = this.typeTree == null ? this.getTypeDef(msgname, eigner)
				: this.typeTree;
		NodeIterator children = rootNode.getChildren();
		while (children.hasNext()) {
			StructuredNode childNode = children.next();
			serializeSegment(childNode, rootNodeDef);
		}
		write("END");
		newLine();
	}

	private void newLine() throws IOException {
		this.output.write(this.newline);
		this.column = 0;
	}

	/**
	 * Each char goes through OutputStream.write(int), which keeps its low eight bits, so chars up
	 * to 255 come out as their ISO-8859-1 byte.
	 */
	private void writeN(String sval, int start, int end) throws IOException {
		while (start < end) {
			char c = sval.charAt(start++);
			this.output.write(c);
		}
	}

	/**
	 * Example with the limit at 4096: at column 4094 a five-character value writes two characters,
	 * a delimiter, then three, leaving the column at 3. The value is split at most once.
	 */
	private void write(String sval) throws IOException {
		int len = sval.length();
		// lines are wrapped after column 4096
		if (this.column + len > blocklimit) {
			int offset = blocklimit - this.column;
			writeN(sval, 0, offset);
			newLine();
			writeN(sval, offset, len);
			this.column = len - offset;
		} else {
			writeN(sval, 0, len);
			this.column += len;
		}
	}

	private void writeN(char c, int len) throws IOException {
		while (len-- > 0) {
			this.output.write(c);
		}
	}

	/**
	 * Same wrapping as write(String), but for a run of one repeated padding character.
	 */
	private void write(char c, int len) throws IOException {
		if (this.column + len > blocklimit) {
			int offset = blocklimit - this.column;
			writeN(c, offset);
			newLine();
			writeN(c, len - offset);
			this.column = len - offset;
		} else {
			writeN(c, len);
			this.column += len;
		}
	}

	private void serializeSegment(StructuredNode childNode, RootElementDef msgDef) throws Exception {
		QName nodeName = childNode.getName();
		String segmentName = nodeName.getLocalPart();
		if (segmentName.length() != 3) {
			throw new ConfigurationException(LocalizedStringRepository.get("exception.wrong_segment_name_{0}", new Object[] {segmentName}));
		}
		// The name is written before its definition is looked up.
		write(segmentName);
		XMLElementDef segmentDef = msgDef.lookupChildDef(nodeName);
		if (segmentDef == null) {
			if (msgDef.getChildDefCount() == 0) {
				throw new TechnicalException("message type " + msgDef.getName() + " has no child elements!", false);
			}
			throw new TechnicalException("no definition for segment " + nodeName + " found", false);
		}
		for (BaseContentDef child : segmentDef.getChildDefs()) {
			XMLElementDef field = (XMLElementDef) child;
			QName fieldName = field.getName();
			SimpleTypeDefInterface st = field.getContentType();
			NumericRestriction lengthRestriction = null;
			for (Restriction restr : st.getRestrictions()) {
				// Any numeric restriction except fractionDigits sets the width, and the last one
				// wins; a decimal with totalDigits 5 and fractionDigits 2 is therefore 6 wide.
				if (restr instanceof NumericRestriction && !(restr instanceof FractionDigitsRestriction)) {
					lengthRestriction = (NumericRestriction) restr;
				}
			}
			if (lengthRestriction == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_length_restriction_in_field_{0}", new Object[] {fieldName}));
			}
			SimpleType baseType = st.getBaseType();
			int fieldLength = lengthRestriction.getValue();
			if (baseType == SimpleTypes.DECIMAL && lengthRestriction instanceof TotalDigitsRestriction) {
				++fieldLength;
			}
			// A missing value is treated as empty, but the flag is kept so numeric padding can use
			// spaces instead of zeros.
			String value = childNode.getChildValue(fieldName, SimpleTypes.STRING, null);
			boolean isValueMissing = value == null;
			if (isValueMissing) {
				value = "";
			}
			int padlen = fieldLength - value.length();
			if (padlen < 0) {
				if (!this.truncateValues) {
					String msg = LocalizedStringRepository.get("exception.value_{0}_exceeds_maximal_length_{1}_of_field_{2}", new Object[] {value, Integer.valueOf(fieldLength), fieldName});
					throw new ConfigurationException(msg);
				}
				// With truncation on, only the first fieldLength characters are kept.
				value = value.substring(0, fieldLength);
				padlen = 0;
			}
			// Values of any decimal subtype are right-aligned, so 42 in width 6 becomes 000042;
			// all other types are left-aligned and padded with spaces.
			boolean isNumeric = baseType.isSubtype(SimpleTypes.DECIMAL);
			if (isNumeric) {
				char fillChar = isValueMissing ? ' ' : '0';
				write(fillChar, padlen);
			}
			write(value);
			if (!isNumeric) {
				write(' ', padlen);
			}
		}
	}
}
