/*
 * Reads HCM messages from a byte stream and turns each into a Message. Each message starts with a
 * fixed 97-byte head. Its marker, format and version fields are checked, and its eigner and
 * message type pick the content tree unless configure fixed one tree for all messages.
 * HCMMessageBuilder then reads segments up to END and the closing line delimiter.
 * readMessagesFromStream repeats this while input is available, calling the stream steps around
 * each message, and createMessageFromStream reads exactly one. The valid and error counters
 * persist until resetState, and currentLine carries the line number from one message to the next.
 */
package emds.epi.impl.adapter.hcm;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.SyntaxException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.MessageType;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ExtendedMessageDeSerializer;
import emds.epi.decl.server.communicationengine.InboundStreamStep;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.mapping.type.BasicNamespaceContext;
import emds.mapping.type.RootElementDef;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.namespace.QName;

/**
 * Read HCM data from an InputStream.
 */
public class HCMDeserializer extends AbstractHCMHandler implements ExtendedMessageDeSerializer {

	/**
	 * Size of the message head in bytes; readMessageHead reads exactly this many before parsing.
	 */
	public static final int HEAD_LEN = 97;

	private int validMessages;
	private int errors;
	/**
	 * Line at which the next message starts: reset to 1 per stream by readMessagesFromStream and
	 * advanced by buildMessage from the builder.
	 */
	private int currentLine = 1;
	/**
	 * Line delimiter encoded in the configured default encoding and passed to each
	 * HCMMessageBuilder.
	 */
	private byte[] newline;
	private boolean writeEmptyValues;

	/**
	 * Must run before any reading. A configured message type fixes the tree once and skips schema
	 * loading; without one, schemas are indexed so each message head can choose its own type.
	 */
	@Override
	public void configure(String scenarioID, MessageSerializationConfig configuration) throws EpiBaseException {
		HCMDeserializerConfig config = (HCMDeserializerConfig)configuration;
		newline = toBytes(config.getDefaultEncoding(), config.getLineDelimiter());
		writeEmptyValues = config.isWriteEmptyValues();
		Reference<MessageType> msgTypeRef = config.getMsgTypeRef();
		if (msgTypeRef == null) {
			loadHCMSchemas(scenarioID);
		} else {
			typeTree = super.getTypeDef(msgTypeRef);
		}
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		AdapterDetailList details = new AdapterDetailList();
		details.addAdapterDetail("Info", "Valid messages", validMessages);
		details.addAdapterDetail("Info", "Errors", errors);
		return details.getData();
	}

	@Override
	public void resetState() throws EpiBaseException {
		validMessages = 0;
		errors = 0;
	}

	/**
	 * This method extracts field value and compares it with an expected value.
	 * If the values are different the entire deserialization is aborted with
	 * an exception.
	 * 
	 * @param bytes
	 *            byte array with the values
	 * @param offset
	 *            the offset into the array
	 * @param length
	 *            the length of the field value in bytes
	 * @param expected
	 *            the expected field value (String)
	 * @throws EpiBaseException
	 */
	private static void expect(byte[] bytes, int offset, int length, String expected) throws EpiBaseException {
		// Decodes with the platform default charset and trims, so padding spaces around the
		// expected text are accepted.
		String value = new String(bytes, offset, length);
		if (!expected.equals(value.trim()))
		{
			throw new ConfigurationException(LocalizedStringRepository.get("exception.expected_{0}_at_input_stream",expected));
		}
	}

	/**
	 * This method reads the next HCM message head from the input stream.
	 * 
	 * @param input
	 *            the input stream
	 * @return a MessageInfo object containing information on the message
	 * @throws IOException
	 * @throws EpiBaseException
	 */
	public MessageInfo readMessageHead(InputStream input) throws IOException, EpiBaseException
	{
		byte[] bytes = new byte[HEAD_LEN];
		int length = 0;
		int rest = HEAD_LEN;
		int count = 0;
		// InputStream.read may return fewer bytes than requested, so reading repeats until the
		// head is complete or read returns no bytes.
		while (rest > 0 && (length = input.read(bytes, count, rest)) > 0)
		{
			count += length;
			rest -= length;
		}
		// A stream that ends inside a head, or is already empty, yields null rather than an error.
		if (rest > 0)
		{
			return null;
		}
		// Layout checked and read: bytes 0-2 HEA, 4-11 SAP-HCM, 12-14 1.2, 15-16 eigner, 17-19
		// MSGTYPNR, 20-27 message type, 83-88 MSGLENGTH.
		expect(bytes, 0, 3, "HEA");
		// Expect "SAP-HCM"
		expect(bytes, 4, 8, "SAP-HCM");
		// Expect "1.2"
		expect(bytes, 12, 3, "1.2");
		String eigner = new String(bytes, 15, 2, StandardCharsets.ISO_8859_1);
		int msgtypnr = parseInt(bytes, 17, 3, "MSGTYPNR", true);
		String messagetyp = new String(bytes, 20, 8, StandardCharsets.ISO_8859_1);
		// A blank length field is allowed and parses as 0.
		int msglength = parseInt(bytes, 83, 6, "MSGLENGTH", false);
		messagetyp = messagetyp.trim();
		return new MessageInfo(bytes, eigner, msgtypnr, messagetyp, msglength);
	}

	/**
	 * Skips leading spaces, then adds digits up to the first non-digit: "  42 " gives 42 and "7x9"
	 * gives 7. A blank field gives 0, unless isRequired, which makes a SyntaxException report
	 * currentLine and the 1-based column offset+1.
	 */
	private int parseInt(byte[] bytes, int offset, int len, String fieldName, boolean isRequired) throws SyntaxException  {
		String text = new String(bytes, offset, len);
		int tlen = text.length();
		int pos = 0;
		int value = 0;
		while (pos < tlen && text.charAt(pos) == ' ') {
			pos++;
		}
		if (isRequired && pos == tlen) {
			throw new SyntaxException("missing value for field "+fieldName,currentLine,offset+1);
		}
		while (pos < tlen) {
			char c = text.charAt(pos++);
			if (!Character.isDigit(c)) {
				break;
			}
			value = value * 10 + (c-'0');
		}
		return value;
	}

	/**
	 * Steps wrap the stream in list order, so the stream returned by the last step is the one
	 * read. Each message is preceded by onPreProcessing, which receives null control properties,
	 * and followed by onPostProcessing, which receives null when the head was incomplete. Any
	 * failure counts one error, notifies every step's onError and aborts the whole list.
	 */
	@Override
	public List<Message> readMessagesFromStream(InputStream inStream, List<InboundStreamStep> steps, Map<String, String> props, boolean optimizeForMassData) throws EpiBaseException {
		Map<String,Object> controlProps = null;
		List<Message> result = new ArrayList<>();
		InputStream input = inStream;
		currentLine = 1;
		for(InboundStreamStep step : steps) {
			input = step.getInputStream(input);
		}
		try {
			while (input.available() > 0) {
				for(InboundStreamStep step : steps) {
					step.onPreProcessing(controlProps);
				}
				Message msg = null;
				MessageInfo msgInfo = readMessageHead(input);
				if (msgInfo != null) {
					msg = buildMessage(msgInfo,input,props, optimizeForMassData);
					result.add(msg);
				}
				for(InboundStreamStep step : steps) {
					step.onPostProcessing(msg);
				}
			}
		} catch(EpiBaseException e) {
			errors++;
			for(InboundStreamStep step : steps) {
				step.onError(e);
			}
			throw e;
		} catch(IOException e) {
			errors++;
			for(InboundStreamStep step : steps) {
				step.onError(e);
			}
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_hcm_input"),e,true);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private Message buildMessage(MessageInfo msgInfo, InputStream input, Map<String,String> props, boolean optimizeForMassData) throws IOException, EpiBaseException {
		// A tree fixed by configure takes precedence; otherwise the head's messagetyp and eigner
		// select it.
		RootElementDef rootDef = typeTree == null ? getTypeDef(msgInfo.messagetyp,msgInfo.eigner) : typeTree;
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		QName typeName = rootDef.getName();
		MessageConstructor constructor = msgStore.getMessageBuilder(typeName, props, MessageConstructor.class, optimizeForMassData);
		String namespace = typeName.getNamespaceURI();
		// Only a non-empty namespace gets a namespace context; QName reports an empty string, not
		// null, when it has no namespace.
		if(!namespace.equals("")) {
			BasicNamespaceContext namespaces = new BasicNamespaceContext(namespace);
			constructor.setNamespaceContext(namespaces);
		}
		// Records the message's starting line in the caller's props, which must therefore be
		// modifiable.
		props.put("LINENR", Integer.toString(currentLine));
		// The builder reads the same stream, now positioned right after the 97 head bytes.
		HCMMessageBuilder messageBuilder = new HCMMessageBuilder(rootDef, input, currentLine, HEAD_LEN, newline, writeEmptyValues,constructor);
		logger.log(Level.CONFIG,"read HCM message "+msgInfo.messagetyp+" at line "+currentLine);
		messageBuilder.buildHead(msgInfo.bytes);
		String segpos = messageBuilder.getPos();
		String segnam = messageBuilder.readSegmentName();
		// Segments are read until the name END, and the message must then end with the line
		// delimiter.
		while (!"END".equals(segnam)) {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE,"read HCM segment "+segnam+" at "+segpos);
			}
			messageBuilder.buildSegment(segnam);
			segpos = messageBuilder.getPos();
			segnam = messageBuilder.readSegmentName();
		}
		messageBuilder.expectNewline();
		// Carries the line count forward so the next message starts at the correct line.
		currentLine = messageBuilder.getCurrentLine();
		Message result = constructor.getMessage();
		constructor.close();
		validMessages++;
		return result;
	}

	/**
	 * Reads a single message; a missing or incomplete head is reported as an absent HEA. Only IO
	 * failures increment the error counter here.
	 */
	@Override
	public Message createMessageFromStream(InputStream input, Map<String, String> props, boolean optimizeForMassData) throws EpiBaseException {
		try
		{
			MessageInfo msgInfo = readMessageHead(input);
			if (msgInfo == null) {
				throw new ConfigurationException(LocalizedStringRepository.get("exception.expected_{0}_at_input_stream","HEA"));
			}
			return buildMessage(msgInfo,input,props,optimizeForMassData);
		} catch(IOException e) {
			errors++;
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_input"),e,true);
		}
	}

	/**
	 * Always reports no inferred encoding.
	 */
	@Override
	public String inferEncoding(InputStream extStream) throws IOException {
		return null;
	}

}
