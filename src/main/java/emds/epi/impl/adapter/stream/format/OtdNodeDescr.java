package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.util.LocalizedStringRepository;
import emds.util.egate.ImportHelper;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Describes one node of an OTD description file.
 */
public class OtdNodeDescr {
	
	private int lineNr;
	private int posNr;
	private int ownerId;
	private int typeId;
	private int typeCode;
	private final String name;
	private String localname;
	private String description;
	private int childPos;
	private char optChar;
	private char repChar;
	private String maxOccurs;
	private int minOccurs;
	private int order;
	private int len;
	private int align;
	private String match;
	private int childCount;
	/**
	 * Set only through addChild, which calls setParent.
	 */
	private OtdNodeDescr parent;
	private OtdNodeDescr[] children;

	// additional fields to annotate OTD info
	private boolean isNumeric;

	/**
	 * Ctor
	 * 
	 * @param lineNr
	 * @param posNr
	 * @param ownerId
	 * @param typeId
	 * @param typeCode
	 * @param name
	 * @param childPos
	 * @param optChar
	 * @param repChar
	 * @param maxOccurs
	 * @param minOccurs
	 * @param order
	 * @param len
	 * @param align
	 * @param match
	 * @param childCount
	 */
	public OtdNodeDescr(int lineNr,
			int posNr,
			int ownerId,
			int typeId,
			int typeCode,
			String name,
			int childPos,
			char optChar,
			char repChar,
			String maxOccurs,
			int minOccurs,
			int order,
			int len,
			int align,
			String match,
			int childCount) {
		this.lineNr = lineNr;
		this.posNr = posNr;
		this.ownerId = ownerId;
		this.typeId = typeId;
		this.typeCode = typeCode;
		this.name = name;
		this.childPos = childPos;
		this.optChar = optChar;
		this.repChar = repChar;
		this.maxOccurs = maxOccurs;
		this.minOccurs = minOccurs;
		this.order = order;
		this.len = len;
		this.align = align;
		this.match = match;
		this.childCount = childCount;
		// children stays null for childCount 0 or -1, and Arrays.asList then throws
		// NullPointerException, so callers check hasChildren before getChildren.
		if (childCount > 0) {
			this.children = new OtdNodeDescr[childCount];
		}
	}

	public int getLineNr() {
		return lineNr;
	}

	public int getNodeId() {
		return posNr;
	}

	/**
	 * @return String
	 */
	public String getName() {
		return this.name;
	}

	public void setLocalName(String name) {
		this.localname = name;
	}

	/**
	 * derived from getName, or set from the meta file
	 * 
	 * @return String
	 */
	public String getLocalName() {
		return this.localname;
	}

		/**
		 * @return String
		 */
		public String getDescription() {
			return this.description;
		}

		public boolean isNumeric() {
			return this.isNumeric;
		}
		
		public void setNumeric(boolean isNumeric) {
			this.isNumeric = isNumeric;
		}

	/**
	 * @return int
	 */
	public int getChildPos() {
		return this.childPos;
	}

	/**
	 * @return int
	 */
	public int getMinOccurs() {
		// 't' wins over an explicit min. Values below 1 become 1, so an explicit 0 without 't'
		// yields 1.
		if (this.optChar == 't') {
			return 0;
		}
		if (this.minOccurs < 1) {
			return 1;
		}
		return this.minOccurs;
	}

	/**
	 * @return String
	 */
	public String getMaxOccurs() {
		// An explicit max wins; otherwise repChar 't' gives "unbounded" and anything else gives
		// "1".
		if (this.maxOccurs != null) {
			return this.maxOccurs;
		}
		if (this.repChar == 't') {
			return "unbounded";
		}
		return "1";
	}

	/**
	 * @return int
	 */
	public int getLen() {
		return this.len;
	}

	/**
	 * @return String
	 */
	public String getMatch() {
		return this.match;
	}

	/**
	 * @return int
	 */
	public int getNodeType() {
		return this.typeCode;
	}

	public boolean isOptional() {
		return (this.optChar == 't');
	}

	public boolean canRepeat() {
		return (this.repChar == 't');
	}

	public int getAlign() {
		return this.align;
	}

	/**
	 * @return boolean
	 */
	public boolean hasChildren() {
		return this.childCount > 0;
	}

	public int getChildCount() {
		return this.childCount;
	}

	/**
	 * @return List
	 */
	public List<OtdNodeDescr> getChildren() {
		return Arrays.asList(this.children);
	}

	/**
	 * @param index
	 * @param childDescr
	 * @throws ConfigurationException
	 */
	public void addChild(int index, OtdNodeDescr childDescr)
			throws ConfigurationException {
		this.children[index] = childDescr;
		childDescr.setParent(this);
	}

	/**
	 * @param parent
	 * @throws ConfigurationException
	 */
	void setParent(OtdNodeDescr parent) throws ConfigurationException {
		// The child's ownerId must equal the parent's typeId.
		if (parent.typeId != this.ownerId) {
			throw new ConfigurationException(
					LocalizedStringRepository
							.get(
									"exception.tried_to_add_child_{0}_to_parent_{1}",
									this.typeId,
									parent.typeId));
		}
		this.parent = parent;
		// For a positive index the name splits around that char, which is dropped. E.g. index 3 in
		// "ABC_Some_text" gives local name "ABC" and description "Some text".
		int splitIdx = ImportHelper.split(parent.name, this.name);
		if (splitIdx > 0) {
			localname = name.substring(0, splitIdx);
			description = this.name.substring(splitIdx + 1);
			description = description.replace('_', ' ');
		} else {
			// parseMetaFile may later replace this through setLocalName.
			localname = name;
		}
	}

	/**
	 * @return boolean
	 */
	public boolean hasParent() throws ConfigurationException {
		// Logs a warning on every call for a node without parent.
		if (this.parent == null) {
			String errMsg =
					"expected node " + this.typeId + " to have a parent with id " + this.ownerId;
			Logger.getLogger("emds.epi").warning(errMsg);
			return false;
		}
		return true;
	}

	/**
	 * @return OtdNodeDescr
	 */
	public OtdNodeDescr getParent() {
		return this.parent;
	}
}
