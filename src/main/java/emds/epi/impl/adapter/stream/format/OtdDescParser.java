/*
 * Converts an OTD description file and its meta file into a RootElementDef type tree.
 * parseDescFile reads one node per line into nodes, then links children to their parents and files
 * every parentless node under its name in roots. parseMetaFile must run after it, because it looks
 * nodes up by position and overwrites their local names. buildTypeTree takes one root by name, and
 * addContent recursively turns its subtree into XMLElementDef children with cardinality,
 * documentation, match, fixed length and group entries.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageFormat;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.FileHelper;
import emds.util.LocalizedStringRepository;
import emds.util.OrchestraFactoryLoader;
import emds.util.SourcePos;
import emds.util.type.SimpleTypes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class OtdDescParser {

	/**
	 * add(posNr, ...) keeps list index and posNr equal only while desc lines arrive as 0, 1, 2 and
	 * so on; the child and meta lookups by position rely on that.
	 */
	private ArrayList<OtdNodeDescr> nodes = new ArrayList<OtdNodeDescr>();
	/**
	 * Parentless nodes by name; a later root with the same name replaces an earlier one, and
	 * parseDescFile never empties this map.
	 */
	private Map<String, OtdNodeDescr> roots = new HashMap<String, OtdNodeDescr>();

	/**
	 * Copies the root names and sorts them alphabetically; the array is empty before any desc file
	 * has been parsed.
	 */
	public String[] getRootNames() {
		Set<String> keySet = roots.keySet();
		String[] result = new String[keySet.size()];
		int idx = 0;
		for (String key : keySet) {
			result[idx++] = key;
		}
		Arrays.sort(result);
		return result;
	}

	/**
	 * Reads the meta file and sets the local names of the nodes read by
	 * {@link #parseDescFile(String)}. Only lines starting with '@' are evaluated.
	 */
	public void parseMetaFile(String content) throws EpiBaseException {
		SourcePos pos = new SourcePos(content, 1);
		while (!pos.atEnd()) {
			if (pos.at('@')) {
				pos.expect('@');
				int posNr = pos.readInt();
				// Drops the text up to the next blank, the blank itself, one more char and
				// everything through the next '+', leaving pos at the start of the name.
				pos.readUntil(' ');
				pos.skip1();
				pos.read1();
				pos.readUntil('+');
				pos.skip1();
				String name = pos.readUntil('+');
				// the name ends with a blank or tab; '+' chars before belong to the name
				char last = name.charAt(name.length() - 1);
				// A piece that does not end in blank or tab stopped at a '+' inside the name, so
				// the '+' and the next piece are appended: for "a+b +x" the first piece is "a",
				// then "a+b " ends the loop and is trimmed to "a+b".
				while ((last != ' ') && (last != '\t')) {
					name = name + pos.read1();
					name = name + pos.readUntil('+');
					last = name.charAt(name.length() - 1);
				}
				name = name.substring(0, name.length() - 1);
				pos.skip1();
				String javaName = pos.readName();
				OtdNodeDescr nodeDescr = this.nodes.get(posNr);
				String nodeName = nodeDescr.getName();
				if (!nodeName.equals(name)) {
					throw new ConfigurationException(
							LocalizedStringRepository
									.get(
											"exception.node_at_pos_{0}_should_have_name_{1}_but_is_named_{2}",
											posNr,
											nodeName,
											name));
				}
				// Overrides the local name that setParent derived from the node name; addContent
				// uses it as the element name.
				nodeDescr.setLocalName(javaName);
			}
			// Every line is consumed through its newline, so lines without '@' are ignored.
			pos.readUntil('\n');
			pos.skip1();
		}
	}

	/**
	 * Reads the node descriptions of the desc file, links the children to their
	 * parents and registers all nodes without parent as roots. If the first line
	 * is a comment containing "min", each line carries an additional min field.
	 * 
	 * @throws EpiBaseException
	 */
	public void parseDescFile(String content) throws EpiBaseException {
		nodes.clear();
		ArrayList<String> childIdxLists = new ArrayList<String>();
		int cnt = 0;
		SourcePos pos = new SourcePos(content, 1);
		boolean readMinField = false;
		if (pos.at('#')) {
			String headline = pos.readUntil('\n');
			readMinField = headline.contains("min");
			pos.skip1();
		}
		while (!pos.atEnd()) {
			if (pos.at('#')) {
				pos.readUntil('\n');
				pos.skip1();
				continue;
			}
			int posNr = pos.readInt();
			int ownerId = pos.readInt();
			int typeId = pos.readInt();
			int typeCode = pos.readInt();
			String name = pos.expectString('"', "element name");
			int childPos = pos.readInt();
			char optChar = pos.readCharToken();
			char repChar = pos.readCharToken();
			String maxOccurs = null;
			// '-' leaves maxOccurs null, so getMaxOccurs returns "unbounded" when repChar is 't'
			// and "1" otherwise.
			if (pos.at('-')) {
				pos.readCharToken(); // also discard the minus char
			} else {
				int iMaxOccurs = pos.readInt();
				maxOccurs = Integer.toString(iMaxOccurs);
			}
			// An explicit min field overrides this default, but getMinOccurs still returns 0 for
			// optChar 't' and raises values below 1 to 1, so min 0 with optChar 'f' yields 1.
			int minOccurs = 1;
			if (optChar == 't') {
				minOccurs = 0;
			}
			if (readMinField) {
				minOccurs = pos.readInt();
			}
			int order = pos.readInt();
			int len = pos.readInt();
			int align = pos.readInt();
			String match = null;
			if (pos.at('-')) {
				pos.readCharToken(); // also discard the minus char
			} else {
				match = pos.expectString('"', "match value");
			}
			// -1 for '-' makes hasChildren false and allocates no children array.
			int childCount = -1;
			if (pos.at('-')) {
				pos.readCharToken(); // also discard the minus char
			} else {
				childCount = pos.readInt();
			}
			// The rest of the line lists the child position numbers; they are parsed in a later
			// pass, once every node exists.
			String rest = pos.readUntil('\n');
			int lineNr = pos.getLine();
			if (!pos.atEnd()) {
				pos.skip1();
			}
			OtdNodeDescr descr = new OtdNodeDescr(
					lineNr,
					posNr,
					ownerId,
					typeId,
					typeCode,
					name,
					childPos,
					optChar,
					repChar,
					maxOccurs,
					minOccurs,
					order,
					len,
					align,
					match,
					childCount);
			this.nodes.add(posNr, descr);
			cnt++;
			childIdxLists.add(rest);
		}

		// Second pass: for each parent, reads childCount position numbers from its saved rest
		// text, e.g. " 5 6" with a count of 2, and puts each child into the slot given by the
		// child's own childPos; setParent throws if the child's ownerId differs from the parent's
		// typeId.
		for (int idx = 0; idx < cnt; idx++) {
			OtdNodeDescr nodeDescr = this.nodes.get(idx);
			if (nodeDescr.hasChildren()) {
				String childIdxStr = childIdxLists.get(idx);
				pos = new SourcePos(childIdxStr, nodeDescr.getLineNr());
				int childCount = nodeDescr.getChildCount();
				for (int childIdx = 0; childIdx < childCount; childIdx++) {
					int childPos = pos.readInt();
					OtdNodeDescr childDescr = this.nodes.get(childPos);
					nodeDescr.addChild(childDescr.getChildPos(), childDescr);
				}
			}
		}

		// Third pass: every node left without a parent becomes a root; hasParent also logs a
		// warning for each of them.
		for (int idx = 0; idx < cnt; idx++) {
			OtdNodeDescr nodeDescr = this.nodes.get(idx);
			if (!nodeDescr.hasParent()) {
				String rootName = nodeDescr.getName();
				this.roots.put(rootName, nodeDescr);
			}
		}
	}

	public RootElementDef buildTypeTree(String targetNamespace, String typeName)
			throws EpiBaseException {
		// typeName must be one of getRootNames(); otherwise rootDescr is null and the next lines
		// fail.
		OtdNodeDescr rootDescr = this.roots.get(typeName);
		RootElementDef rootDef = new RootElementDef(targetNamespace, true, false);
		rootDef.setElementFormQualified(true);
		// The root is named by its full name, and its id comes from the position number, e.g. node
		// 0 gives "e0".
		rootDef.init(rootDescr.getName(), "e" + rootDescr.getNodeId());
		if (rootDescr.hasChildren()) {
			addContent(rootDef, rootDescr);
		}
		return rootDef;
	}

	private static void addContent(XMLElementDef parent, OtdNodeDescr descr)
			throws EpiBaseException {
		for (OtdNodeDescr childDescr : descr.getChildren()) {
			int pos = childDescr.getChildPos();
			String localName = childDescr.getLocalName();
			int nodeType = childDescr.getNodeType();
			String id = "e" + childDescr.getNodeId();
			int minOccurs = childDescr.getMinOccurs();
			String maxOccurs = childDescr.getMaxOccurs();
			XMLElementDef childDef = new XMLElementDef(parent, pos, true);
			childDef.init(localName, id, minOccurs, maxOccurs);

			String description = childDescr.getDescription();
			if (description != null) {
				childDef.setDocumentation(description);
			}
			String match = childDescr.getMatch();
			if (match != null) {
				childDef.setOrchestraAppInfo("match", match);
			}

			// Type code 3 with a positive length gets a fixedlen entry, which ParserBuilder turns
			// into a FixedFieldParser of that width; code 4 gets formatType group, which
			// ParserBuilder builds without delimiters of its own; other codes get neither.
			switch (nodeType) {

			case 3: {
				int len = childDescr.getLen();
				if (len > 0) {
					childDef.setOrchestraAppInfo("fixedlen", Integer.toString(len));
				}
				break;
			}

			case 4: {
				childDef.setOrchestraAppInfo("formatType", "group");
				break;
			}
			}

			if (childDescr.hasChildren()) {
				addContent(childDef, childDescr);
			} else {
				if (childDescr.isNumeric()) {
					childDef.setValueType(SimpleTypes.INT);
				}
			}
		}
	}

	/**
	 * Sample driver: reads otd.desc and otd.meta from a fixed example folder, builds the ORU_R01
	 * tree and writes it as ORU_R01.xsd in ISO-8859-1.
	 */
	public final static void main(String[] args) {
		File directory = new File("D:/Orchestra/Doku/OTD/Beispiele/Beispiele3");
		if (!directory.exists()) {
			System.err.println("Directory " + directory + " doesn't exist");
			return;
		}

		File subdir =
				new File(
						directory,
						"OTD ORC/Beispiel 2/Beispiel2_otd/ud1/HL7_231_ORU_R01_mit_ZRI_1451233135");
		if (!subdir.exists()) {
			System.err.println("Subdirectory " + subdir + " doesn't exist");
			return;
		}

		File descFile = new File(subdir, "otd.desc");
		File metaFile = new File(subdir, "otd.meta");
		try {
			OtdDescParser parser = new OtdDescParser();
			parser.parseDescFile(FileHelper.readStringContent(descFile, "UTF-8"));
			// Must follow parseDescFile, since the meta lines refer to nodes by position.
			parser.parseMetaFile(FileHelper.readStringContent(metaFile, "UTF-8"));
			
			String rootName = "ORU_R01";
			RootElementDef rootDef = parser.buildTypeTree("", rootName);
			rootDef.setDefaultFormat(MessageFormat.INTERNAL);
			File outfile = new File(directory, rootName + ".xsd");
			OutputStream output =
					new BufferedOutputStream(new FileOutputStream(outfile));
			XMLOutputFactory factory = OrchestraFactoryLoader.newXMLOutputFactory();
			XMLStreamWriter streamWriter =
					factory.createXMLStreamWriter(output, "ISO-8859-1");

			rootDef.writeXMLMessageDocument("ISO-8859-1", streamWriter, false);
			streamWriter.flush();
			streamWriter.close();
			output.close();
			System.out.println("done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
