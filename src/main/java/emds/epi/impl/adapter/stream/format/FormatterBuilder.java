package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.graph.dialogs.typegen.Delimiter;
import emds.epi.graph.dialogs.typegen.DelimiterType;
import emds.epi.graph.dialogs.typegen.Delimiters;
import emds.epi.graph.dialogs.typegen.Replacement;
import emds.epi.graph.dialogs.typegen.SchemaNodePropertyType;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.RootElementDef;
import emds.mapping.type.XMLElementDef;
import emds.util.CharacterClass;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The builder to create serializer objects.
 * 
 */
public class FormatterBuilder extends FormatHelper {

	/** Behaviour when text exceeds the fixed field length; 0 if not configured */
	private final int exceedBehaviour;

	/**
	 * Constructor.
	 *
	 * @param config  the configuration
	 */
	public FormatterBuilder(DefaultSerializerConfig config) {
		// Any configured value other than "TRUNCATE" selects THROW_ERROR. When nothing is
		// configured the behaviour stays 0, which makes fixed formatters write overlong values in
		// full.
		String exceedBehaviour = config.getFixedLengthExceedBehaviour();
		if(exceedBehaviour != null) {
			if(exceedBehaviour.equals("TRUNCATE")) {
				this.exceedBehaviour = FixedFormatter.TRUNCATE;
			} else {
				this.exceedBehaviour = FixedFormatter.THROW_ERROR;
			}
		} else {
			this.exceedBehaviour = 0;
		}
	}
	
	/**
	 * Provides all characters that can be escaped.
	 *
	 * @param escapes escape definitions
	 * @return all escapable characters.
	 */
	private static CharacterClass getSpecial(List<Replacement> escapes) {
		CharacterClass special = new CharacterClass();
		for(Replacement repl:escapes) {
			// Only the first character of each internal value is collected.
			char first = repl.getInternal().charAt(0);
			special.add(first);
		}
		return special;
	}

	/**
	 * Build the formatter tree by the given configuration.
	 *
	 * @param rootTypeTree message type
	 * @return the top level formatter.
	 * @throws EpiBaseException 
	 */
	public Formatter buildFormatter(RootElementDef rootTypeTree) throws EpiBaseException {
		// Read the delimiters
		String definedDelimiter = rootTypeTree.lookupOrchestraAppInfo("defineDelimiter");
		// Delimiters defined on the root apply to the whole tree unless an element defines its
		// own.
		Delimiters delimiters = new Delimiters(definedDelimiter);

		// prepare escapes
		String encodedEscapes = rootTypeTree.lookupOrchestraAppInfo("escapePairs");
		List<Replacement> replacements = null;
		// Escape pairs on the root replace the escapes derived from the delimiters rather than
		// extending them.
		if(encodedEscapes == null) {
			replacements = delimiters.getEscapeReplacements();
		} else {
			replacements = Replacement.decodeEscapes(encodedEscapes);
		}
		CharacterClass escapeChars = getSpecial(replacements); // collect escapable characters

		return buildFormatter(0, delimiters, escapeChars, replacements, rootTypeTree);
	}

	/**
	 * Builds the formatter for the given element definition and its children.
	 *
	 * @param parentLevel parent level delimiter level
	 * @param delimiters the delimiters
	 * @param escapeChars escaped characters set
	 * @param escapes replacement definitions
	 * @param elementDef definition of the node
	 * @return the formatter for the node.
	 */
	private Formatter buildFormatter(int parentLevel, Delimiters delimiters,
			CharacterClass escapeChars,
			List<Replacement> escapes,
			XMLElementDef elementDef) {

		// check for annotations on pipeline
		String formatType = elementDef.lookupOrchestraAppInfo("formatType");
		boolean isGroup = "group".equals(formatType);
		// A group shares its parent's delimiter level; any other element goes one level deeper.
		// Starting from 0, a non-group root takes level 1 and its fields level 2, while a group in
		// between adds no level.
		int level = isGroup ? parentLevel : parentLevel + 1;
		
		// check for definition of a new delimiter, which is applicable to all sub fields.	
		String serialized = elementDef.lookupOrchestraAppInfo("defineDelimiter");
		// A new delimiter definition applies to this element and its whole subtree, and the
		// delimiter level starts again at 0.
		if(serialized != null) {
			delimiters = new Delimiters(serialized);
			CharacterClass special = getSpecial(delimiters.getEscapeReplacements());
			special.or(escapeChars);
			escapeChars = special;
			escapes = new ArrayList<Replacement>(escapes);
			escapes.addAll(delimiters.getEscapeReplacements());
			level = 0;
		}

		// check for definition of new escapes
		String encodedEscapes = elementDef.lookupOrchestraAppInfo("escapePairs");
		// Locally declared escapes are placed ahead of the inherited ones, so they are tried
		// first. The inherited list itself is left unchanged.
		if(encodedEscapes != null) { // extend escapable characters
			List<Replacement> newEscapes = Replacement.decodeEscapes(encodedEscapes);
			CharacterClass special = getSpecial(newEscapes);
			newEscapes.addAll(escapes);
			special.or(escapeChars);
			escapeChars = special;			
			escapes = newEscapes;
		}

		String match = elementDef.lookupOrchestraAppInfo("match");

		// A group gets neither a repeat symbol nor a delimiter wrapper; only its match is kept.
		if(isGroup) {
			return buildChildrenFormatter(level, true, null, match, null, delimiters, escapeChars, escapes, elementDef);
		}

		String repeatSymbol = null;
		// Both the repeat and the normal delimiter are looked up at this element's level, and
		// either may be absent.
		Delimiter del = delimiters.get(level, DelimiterType.Repeat);
		if (del != null) {
			repeatSymbol = del.getChars();
		}
		del = delimiters.get(level, DelimiterType.Normal);

		if(elementDef.isSimple()) {
			QName nodeName = elementDef.getName();
			int minOccurs = getMinOccurs(elementDef);
			int maxOccurs = getMaxOccurs(elementDef);
			SimpleType valueType = elementDef.getValueType();
			Object defaultValue = elementDef.getDefaultValue();
			String formatPattern = elementDef.lookupOrchestraAppInfo(SchemaNodePropertyType.PROP_FORMAT_PATTERN.getName());
			String fixed = elementDef.lookupOrchestraAppInfo("fixedlen");
			Formatter fieldFormatter = null;
			if(fixed != null) {
				// The fixedlen value must be a decimal integer; otherwise parseInt throws
				// NumberFormatException.
				int fieldWidth = Integer.parseInt(fixed);
				String alignment = elementDef.lookupOrchestraAppInfo("alignment");
				// default fill character is a space
				String fillStr = elementDef.lookupOrchestraAppInfo("fillchar");
				char fillchar = ' ';
				// Only the first character of fillchar is used; an absent or empty value keeps the
				// space.
				if(fillStr != null && fillStr.length() > 0) {
					fillchar = fillStr.charAt(0);
				}
				// Any alignment other than "right" means left alignment.
				boolean alignRight = "right".equals(alignment);

				fieldFormatter = new FixedFormatter(nodeName, minOccurs, maxOccurs,
						repeatSymbol, match, valueType, formatPattern, defaultValue,
						fieldWidth, fillchar, alignRight, exceedBehaviour);
			} else {
				fieldFormatter = new PlainFormatter(nodeName, minOccurs, maxOccurs,
						repeatSymbol, match, valueType, formatPattern, defaultValue,
						escapeChars, escapes);
			}
			// The delimiter wrapper is outermost, so it surrounds the complete field output.
			if(del != null) {
				fieldFormatter = new DelimitedFormatter(fieldFormatter, del);
			}
			return fieldFormatter;

		} else {
			ChildrenFormatter childrenFormatter = buildChildrenFormatter(level, false, repeatSymbol, match, del, delimiters, escapeChars, escapes, elementDef);
			Formatter result = childrenFormatter;
			if(del != null) {
				result = new DelimitedFormatter(result, del);
			}
			return result;
		}

	}

	/**
	 * Builds a children formatter
	 *
	 * @param parentLevel parent level
	 * @param isGroup <tt>true</tt> do not wrap in an another children formatter.
	 * @param repeatSymbol repeat symbol of the children group
	 * @param match match of the group symbol
	 * @param del children delimiter 
	 * @param delimiters delimiter definitions
	 * @param escapeCharacters escape character list
	 * @param escapes escape definitions
	 * @param elementDef type of the element
	 * @return the new child formatter
	 */
	private ChildrenFormatter buildChildrenFormatter(int parentLevel, boolean isGroup,
			String repeatSymbol, String match, Delimiter del,
			Delimiters delimiters, CharacterClass escapeCharacters, List<Replacement> escapes,
			XMLElementDef elementDef) {

		QName nodeName = elementDef.getName();
		int minOccurs = getMinOccurs(elementDef);
		int maxOccurs = getMaxOccurs(elementDef);			
		List<BaseContentDef> childDefs = elementDef.getChildDefs();

		// create the group
		ChildrenFormatter result = new ChildrenFormatter(nodeName, isGroup, minOccurs, maxOccurs, repeatSymbol, match);
		// create the child types
		for(BaseContentDef child:childDefs) {
			// Only element definitions produce child formatters; other content definitions are
			// skipped.
			if(child instanceof XMLElementDef) {
				XMLElementDef childDef = (XMLElementDef)child;
				Formatter childFormatter = buildFormatter(parentLevel, delimiters, escapeCharacters, escapes, childDef);
				result.add(childFormatter);
			}
		}
		
		return result;
	}
	
}
