package emds.epi.impl.adapter.stream.format;

import emds.mapping.data.StructuredNode;
import emds.mapping.data.XMLDocument;
import emds.mapping.type.AbstractDecoder;
import emds.mapping.type.MappingTypeDecoder;
import emds.mapping.type.RootElementDef;
import emds.util.OrchestraFactoryLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Manual test of the formatter on a sample message type and document.
 */
public class FormatterTester {

	/**
	 * Write the description of the formatting tree.
	 *
	 * @param formatter top level formatter.
	 * @param docFile the target file.
	 * @throws IOException file writing errors.
	 */
	private static void writeDescription(Formatter formatter, File docFile) throws IOException {
		FileWriter writer = new FileWriter(docFile);
		formatter.writeDescription(0, writer);
		writer.close();
	}


	/**
	 * @param args unused
	 */
	public static final void main(String[] args) {
		File directory = new File("D:/Orchestra/Scenarios/OTDTest");
		String msgTypeFileName = "Formatted3Type.xsd";
		// Removing the four-character ".xsd" extension leaves the type name, which is used to name
		// the description file.
		String baseTypeName = msgTypeFileName.substring(0, msgTypeFileName.length() - 4);

		File file=new File(directory, msgTypeFileName);
		try {
			FileInputStream in = new FileInputStream(file);
			XMLInputFactory factory = OrchestraFactoryLoader.newXMLInputFactory();
			// Create xml reader
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			AbstractDecoder decoder = new MappingTypeDecoder(reader, false);
			// Decode the message type
			RootElementDef typeTree = decoder.decode();
			reader.close();
			in.close();

			DefaultSerializerConfig config = new DefaultSerializerConfig();
			// With THROW_ERROR, overlong fixed fields raise an exception instead of being
			// truncated or written in full.
			config.setFixedLengthExceedBehaviour("THROW_ERROR");
			FormatterBuilder builder = new FormatterBuilder(config);
			Formatter formatter = builder.buildFormatter(typeTree);

			File docFile = new File(directory, baseTypeName + "FormatterDesc.txt");
			writeDescription(formatter, docFile);

			// do the formatting
			String filename = "Testdaten/Formatted3.xml";
			file = new File(directory, filename);
			QName rootName = typeTree.getName();
			in = new FileInputStream(file);
			XMLDocument xmlDocument = new XMLDocument(filename, rootName, in);
			StructuredNode rootNode = xmlDocument.getRoot();
			Writer output = new OutputStreamWriter(System.out);
			// Open, serialize and close run in this order on the same writer. close is called with
			// lastInGroup set to false.
			formatter.open(output, null);
			formatter.serialize(output, rootNode);
			formatter.close(output, true, false);
			// OutputStreamWriter buffers its output, so nothing may reach standard output until
			// this flush.
			output.flush();
			in.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

}
