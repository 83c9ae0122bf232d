/*
 * Turns a PDF input stream into a message whose root element is pdf in the urn:emds:pdf namespace,
 * filled with the text iText extracts page by page. configure must supply a PDFDeSerializerConfig
 * first, since the per-page choice and the XML 1.0 character cleanup are both read from it during
 * parsing. Text either goes into one content element per page, holding a page number and a text
 * child, or is concatenated into a single content element. The state and encoding queries return
 * null.
 */
package emds.epi.impl.adapter.stream;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.SimpleTextExtractionStrategy;
import com.itextpdf.text.pdf.parser.TextExtractionStrategy;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.data.AdapterDetailInfo;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.util.XMLHelper;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class PDFDeSerializer implements MessageDeSerializer {
	private final static String pdfNamespace = "urn:emds:pdf";	
	private PDFDeSerializerConfig config;
	private QName content = new QName(pdfNamespace, "content");
	private QName text = new QName(pdfNamespace, "text");
	private QName page = new QName(pdfNamespace, "page");
	
	@Override
	public void configure(String processScenarioID,  MessageSerializationConfig config) {
		this.config = (PDFDeSerializerConfig) config;
	}

	public Message createMessageFromStream(InputStream in, Map<String, String> mapParams, boolean optimizeForMassData) throws EpiBaseException {
		// The message builder comes from the registry's MessageStore; the finally block closes it
		// after getMessage has produced the result, and also when parsing fails.
		MessageStore factory = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);		
		MessageConstructor msgBuilder = null;
		PdfReader pdfReader = null;
		PdfReaderContentParser pdfParser = null;
		StringBuffer buf = null;
		try {
			//
			// create message builder using the pdf namespace name as root element - the content
			//						
			msgBuilder = factory.getMessageBuilder(new QName(pdfNamespace, "pdf"), mapParams, MessageConstructor.class, optimizeForMassData);
			// set namespace context to message builder
			BasicNamespaceContext context = new BasicNamespaceContext(pdfNamespace);
			msgBuilder.setNamespaceContext(context);
			// initialize pdf parser
			pdfReader = new PdfReader(in);				
			pdfParser = new PdfReaderContentParser(pdfReader);
			buf = new StringBuffer();
			//
			// process all pages of the pdf
			//
			int numberOfPages = pdfReader.getNumberOfPages();
			// iText numbers pages from 1, so the loop runs from 1 to numberOfPages inclusive; a
			// three-page file yields three content elements in per-page mode.
			for (int i = 1; i <= numberOfPages; i++) {
				TextExtractionStrategy strategy = pdfParser.processContent(i, new SimpleTextExtractionStrategy());
				if (this.config.isCreateOneElementPerPage()) {
					// put page data into a separate element
					msgBuilder.createElement(this.content, null);					
					msgBuilder.addSimpleElement(this.page, i);
					String extracted = strategy.getResultantText();
					msgBuilder.addSimpleElement(this.text, adjustXMLString(extracted));
					msgBuilder.closeElement();
				} else {
					// collect the text of all pages
					buf.append(strategy.getResultantText());
				}
			}
			// In collected mode the page texts are joined with no separator between pages.
			if (!this.config.isCreateOneElementPerPage()) {
				// now create a single content element for the whole pdf file
				msgBuilder.createElement(this.content, null);
				msgBuilder.addSimpleElement(this.text, adjustXMLString(buf));
				msgBuilder.closeElement();
			}
			// return the finished message
			return msgBuilder.getMessage();
		} catch (Exception e) {
			// Any failure, from the PDF reader or from the builder, is logged and rethrown as a
			// TechnicalException with a localized message.
			LogHelper.logError("Failed to read pdf message from stream", e);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_read_pdf_message"), e, true);
		} finally {
			// always close message builder!!!
			if (msgBuilder != null) { msgBuilder.close(); }
		}
	}
	
	/**
	 * conditional making valid xml 1.0 characters
	 */
	public String adjustXMLString(String string) {
		// The string is copied into a StringBuffer only when cleanup is on; otherwise the text is
		// returned untouched.
		if (this.config.isAdjustToXML10Characters()) {
			return adjustXMLString(new StringBuffer(string));
		}
		return string;
	}
	
	/**
	 * conditional making valid xml 1.0 characters
	 */
	public String adjustXMLString(StringBuffer buffer) {
		// Each char that XMLHelper.isValidXMLChar rejects is replaced in place by a space, so
		// length and positions are kept; the buffer passed in is itself modified.
		if (this.config.isAdjustToXML10Characters()) {
			int cnt = buffer.length();
			for (int idx = 0; idx < cnt; idx++) {
				char ch = buffer.charAt(idx);
				if (!XMLHelper.isValidXMLChar(ch)) {
					// replace invalid character
					buffer.setCharAt(idx, ' ');
				}
			}						
		}
		return buffer.toString();
	}

	@Override
	public List<AdapterDetailInfo> getState() throws EpiBaseException {
		// No adapter state is tracked, so null is returned instead of a list.
		return null;
	}

	@Override
	public void resetState() throws EpiBaseException {}

	@Override
	public String inferEncoding(InputStream stream) {
		return null;
	}
}
