/*
 * Manual test driver that decodes an XSD message type from a fixed folder, builds its parser with
 * cardinality checks, dumps the parser description to a text file and parses a sample input into
 * an XML document. The header and root element are written to the SimpleDocumentWriter before
 * parse, and readTerminator runs after it.
 */
package emds.epi.impl.adapter.stream.format;

import emds.mapping.type.AbstractDecoder;
import emds.mapping.type.MappingTypeDecoder;
import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;
import emds.util.SimpleDocumentWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class ParseTester {

	/**
	 * The cast holds because buildParser returns a RootParser, which ParserBuilder also passes
	 * wherever an AbstractParser parent is expected.
	 */
	private static void writeDescription(Parser parser, File docFile) throws IOException {
		FileWriter writer = new FileWriter(docFile);
		((AbstractParser) parser).writeDescription(0, writer);
		writer.close();
	}

	public final static void main(String[] args) {
		File directory = new File("D:/Orchestra/Scenarios/OTDTest");

		String msgTypeFileName = "Formatted3Type.xsd";
		// Strips the four-char extension: "Formatted3Type.xsd" gives "Formatted3Type" and so the
		// description file "Formatted3TypeParserDesc.txt".
		String baseTypeName = msgTypeFileName.substring(0, msgTypeFileName.length() - 4);

		File file = new File(directory, msgTypeFileName);
		try {
			InputStream in = new FileInputStream(file);
			XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
			XMLStreamReader xmlStreamReader = factory.createXMLStreamReader(in);

			AbstractDecoder decoder = new MappingTypeDecoder(xmlStreamReader, false);
			RootElementDef typeTree = decoder.decode();
			xmlStreamReader.close();
			in.close();
			File descrFile = new File(directory, baseTypeName + "ParserDesc.txt");
			Parser parser = ParserBuilder.buildParser(typeTree, true);
			writeDescription(parser, descrFile);

			String filename = "Testdaten/Formatted3.txt";
			// The same stripping gives "Testdaten/Formatted3", so the result goes to
			// Testdaten/Formatted3.xml.
			String baseName = filename.substring(0, filename.length() - 4);

			file = new File(directory, filename);
			QName rootName = typeTree.getName();

			// Input is read and output written as ISO-8859-1.
			String inEncoding = "ISO-8859-1";

			int bufsize = 1024;
			InputStream inStream = new FileInputStream(file);
			ParseReader reader =
					new StreamParseReader(new InputStreamReader(inStream, inEncoding), bufsize);
			File outFile = new File(directory, baseName + ".xml");
			FileOutputStream out = new FileOutputStream(outFile);
			String outEncoding = "ISO-8859-1";
			SimpleDocumentWriter constructor = new SimpleDocumentWriter(out, outEncoding);
			constructor.setMessageType(rootName);
			constructor.writeHeader(outEncoding, "1.0");
			constructor.writeRoot();
			parser.parse(reader, constructor);
			parser.readTerminator(reader);
			constructor.close();
			out.close();
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
