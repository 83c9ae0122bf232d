/*
 * Builds a tree of Parser objects from a schema type tree whose Orchestra app info describes a
 * delimited or fixed-width text format. The public buildParser reads the root's delimiter
 * definition and escape pairs, gathers the chars that need special treatment into a CharacterClass
 * and hands each child element to buildChildParser. That method lets any element bring its own
 * delimiters or escape pairs for its subtree. The private buildParser then makes a fixed or
 * delimited field parser for simple elements, or a ChildrenParser for complex ones whose children
 * recurse through buildChildParser. Delimiters are picked by nesting level, and each composite
 * calls setMatchFieldCount once all its children are added.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.ConfigurationException;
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
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ParserBuilder extends FormatHelper {

	/**
	 * return all the separator chars (escape chars are NOT included)
	 * 
	 * @param delimiters
	 * @return CharacterClass
	 */
	private static CharacterClass getSpecial(Delimiters delimiters) {
		// Only the first char of each delimiter is taken; null or empty delimiters add nothing.
		CharacterClass special = new CharacterClass();
		for (Delimiter del : delimiters.getOrderedList()) {
			String chars = del.getChars();
			if ((chars != null) && chars.length() > 0) {
				special.add(chars.charAt(0));
			}
		}
		return special;
	}

	/**
	 * set classes for all the escape-source-chars
	 */
	private static CharacterClass getSpecial(List<Replacement> escapes) {
		CharacterClass special = new CharacterClass();
		for (Replacement repl : escapes) {
			// As with delimiters, only the first char of the serialized form is added.
			char first = repl.getSerialized().charAt(0);
			special.add(first);
		}
		return special;
	}

	/**
	 * @param rootTypeTree
	 * @param checkCardinality
	 * @return RootParser
	 * @throws EpiBaseException
	 */
	public static RootParser buildParser(
			RootElementDef rootTypeTree, boolean checkCardinality) throws EpiBaseException {
		String serialized = rootTypeTree.lookupOrchestraAppInfo("defineDelimiter");
		// A root without a defineDelimiter entry is rejected.
		if (serialized == null) {
			throw new ConfigurationException(
					LocalizedStringRepository.get("exception.no_delimiters_defined"));
		}
		String encodedEscapes = rootTypeTree.lookupOrchestraAppInfo("escapePairs");
		Delimiters delimiters = new Delimiters(serialized);
		// set classes for all the delimiters
		CharacterClass specialCharacters = getSpecial(delimiters);
		List<Replacement> escapes = null;
		// Explicit escape pairs replace the delimiters' own escapes and add their chars to the
		// special set; without them the delimiter escapes are used and add no chars here.
		if (encodedEscapes != null) {
			escapes = Replacement.decodeEscapes(encodedEscapes);
			//		set classes for all the escape-source-chars
			CharacterClass escapeChars = getSpecial(escapes);
			specialCharacters.or(escapeChars);
		} else {
			escapes = delimiters.getEscapeReplacements();
		}
		// The root separates its children with the level-0 normal delimiter, while the children
		// themselves are built at level 1.
		Delimiter del = delimiters.get(0, DelimiterType.Normal);
		String strictFixed = rootTypeTree.lookupOrchestraAppInfo("strictFixed");
		// Only the exact string "true" turns allowShorterLastField off; a missing entry or "TRUE"
		// leaves it on.
		boolean allowShorterLastField = !("true".equals(strictFixed));
		RootParser rootParser =
				new RootParser(rootTypeTree.getName(), del, allowShorterLastField);
		rootParser.setCheckCardinality(checkCardinality);
		List<BaseContentDef> childDefs = rootTypeTree.getChildDefs();
		// Child defs that are not XMLElementDef get no parser.
		for (BaseContentDef child : childDefs) {
			if (child instanceof XMLElementDef) {
				XMLElementDef childDef = (XMLElementDef) child;
				Parser childParser =
						buildChildParser(
								1,
								rootParser,
								delimiters,
								specialCharacters,
								escapes,
								childDef);
				rootParser.add(childParser);
			}
		}

		rootParser.setMatchFieldCount();
		return rootParser;
	}

	private static Parser buildChildParser(
			int level,
			AbstractParser parent,
			Delimiters delimiters,
			CharacterClass specialCharacters,
			List<Replacement> escapes,
			XMLElementDef childDef) {
		String serialized = childDef.lookupOrchestraAppInfo("defineDelimiter");
		if (serialized != null) {
			// A child with its own delimiters restarts at level 0. Its escapes are appended to a
			// copy of the list, so they hold for its subtree only.
			level = 0;
			delimiters = new Delimiters(serialized);
			CharacterClass special = getSpecial(delimiters);
			escapes = new ArrayList<Replacement>(escapes);
			escapes.addAll(delimiters.getEscapeReplacements());
			special.or(specialCharacters);
			specialCharacters = special;
		}
		String encodedEscapes = childDef.lookupOrchestraAppInfo("escapePairs");
		// The element's own pairs come first in the new list and the inherited ones after, and
		// their chars join the inherited special set.
		if (encodedEscapes != null) {
			List<Replacement> newEscapes = Replacement.decodeEscapes(encodedEscapes);
			CharacterClass special = getSpecial(newEscapes);
			newEscapes.addAll(escapes);
			special.or(specialCharacters);
			specialCharacters = special;
			escapes = newEscapes;
		}
		return buildParser(
				level,
				parent,
				delimiters,
				specialCharacters,
				escapes,
				childDef);
	}

	/**
	 * @param level
	 * @param parent
	 * @param delimiters
	 * @param specialCharacters
	 * @param escapes
	 * @param elementDef
	 * @return Parser
	 */
	private static Parser buildParser(
			int level,
			AbstractParser parent,
			Delimiters delimiters,
			CharacterClass specialCharacters,
			List<Replacement> escapes,
			XMLElementDef elementDef) {
		QName nodeName = elementDef.getName();
		int minOccurs = getMinOccurs(elementDef);
		int maxOccurs = getMaxOccurs(elementDef);
		String match = elementDef.lookupOrchestraAppInfo("match");

		String formatType = elementDef.lookupOrchestraAppInfo("formatType");
		// Group elements get no fixedlen, repeat symbol or delimiter, so del stays null for them.
		boolean isGroup = "group".equals(formatType);
		String fixed = null;
		String repeatSymbol = null;
		Delimiter del = null;
		if (!isGroup) {
			fixed = elementDef.lookupOrchestraAppInfo("fixedlen");
			
			// The repeat delimiter of this level, if defined, supplies the repeat symbol; del is
			// then reused for the normal delimiter.
			del = delimiters.get(level, DelimiterType.Repeat);
			if (del != null) {
				repeatSymbol = del.getChars();
			}
			del = delimiters.get(level, DelimiterType.Normal);
		}
		if (elementDef.isSimple()) {
			SimpleType valueType = elementDef.getValueType();
			Object defaultValue = elementDef.getDefaultValue();
			String formatPattern = elementDef.lookupOrchestraAppInfo(
					SchemaNodePropertyType.PROP_FORMAT_PATTERN.getName());

			Parser fieldParser = null;

			// A fixedlen entry selects a fixed-width parser, e.g. "8" gives width 8; a value that
			// is not an int throws NumberFormatException.
			if (fixed != null) {
				int fieldWidth = Integer.parseInt(fixed);
				fieldParser =
						new FixedFieldParser(
								parent,
								nodeName,
								isGroup,
								minOccurs,
								maxOccurs,
								repeatSymbol,
								match,
								del,
								specialCharacters,
								escapes,
								valueType,
								formatPattern,
								defaultValue,
								fieldWidth);
			} else {
				fieldParser =
						new DelimitedFieldParser(
								parent,
								nodeName,
								isGroup,
								minOccurs,
								maxOccurs,
								repeatSymbol,
								match,
								del,
								specialCharacters,
								escapes,
								valueType,
								formatPattern,
								defaultValue);
			}
			return fieldParser;
		}
		
		String strictFixed = elementDef.lookupOrchestraAppInfo("strictFixed");
		boolean allowShorterLastField = !("true".equals(strictFixed));
		ChildrenParser result = new ChildrenParser(
				parent,
				nodeName,
				isGroup,
				minOccurs,
				maxOccurs,
				repeatSymbol,
				match, 
				del,
				allowShorterLastField);
		// Groups keep their level, so their children use the same delimiters as the group's
		// siblings; other complex elements move one level down, e.g. from 1 to 2.
		int childLevel = isGroup ? level : level + 1;
		List<BaseContentDef> childDefs = elementDef.getChildDefs();
		for (BaseContentDef child : childDefs) {
			if (child instanceof XMLElementDef) {
				XMLElementDef childDef = (XMLElementDef) child;
				Parser childParser =
						buildChildParser(
								childLevel,
								result,
								delimiters,
								specialCharacters,
								escapes,
								childDef);
				result.add(childParser);
			}
		}
		// Called after the loop so it sees every child parser.
		result.setMatchFieldCount();
		return result;
	}
}
