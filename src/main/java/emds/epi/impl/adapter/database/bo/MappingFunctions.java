package emds.epi.impl.adapter.database.bo;

/**
 * String functions for mapping values.
 */
public class MappingFunctions {

	/**
	 * Removes trailing blanks, e.g. "ab  " gives "ab"; null stays null.
	 *
	 * @param value the text
	 * @return the text without trailing blanks
	 */
	public static String rtrim(String value) {
		if (value == null) {
			return null;
		}
		int end = value.length();
		while (end > 0 && value.charAt(end - 1) == ' ') {
			end--;
		}
		return value.substring(0, end);
	}
}
