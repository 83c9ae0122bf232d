/*
 * Holds one parenthesized list of a parsed description file; it is itself an expression, so lists
 * nest. Its helpers read elements by position, test the leading name and find named sublists.
 */
package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;

public class SscList extends ArrayList<SscExpr> implements SscExpr {
    static final long serialVersionUID = 0L;

    /**
     * Returns the text of a name, string or number at pos; a nested list or a position past the
     * end throws a TechnicalException.
     */
    public String getStringAt(int pos) throws EpiBaseException {
        if (size() > pos) {
            SscExpr element = get(pos);
            if (element instanceof SscList)
                throw new TechnicalException(
                        LocalizedStringRepository.get("exception.element_at_position_{0}_has_no_string_value",
                        new Object[] { pos }),
                        false);
            return element.getStringValue();
        }
        throw new TechnicalException(
                LocalizedStringRepository.get("exception.list_has_no_element_at_position_{0}",
                new Object[] { pos }),
                false);
    }

    /**
     * True only when the first element is a name equal to the argument; an empty list or a first
     * element of another kind gives false.
     */
    public boolean isNamed(String name) {
        if (isEmpty())
            return false;
        SscExpr first = get(0);
        if (first instanceof SscName) {
            SscName sscName = (SscName)first;
            if (sscName.hasValue(name))
                return true;
        }
        return false;
    }

    /**
     * Checks only direct child lists, not deeper ones, and returns the first one whose leading
     * name matches, or null.
     */
    public SscList lookup(String key) {
        for (SscExpr element : this) {
            if (element instanceof SscList) {
                SscList elementList = (SscList)element;
                if (elementList.isNamed(key))
                    return elementList;
            }
        }
        return null;
    }

    /**
     * A list has no single text value, so asking for one always throws.
     */
    public String getStringValue() throws EpiBaseException {
        throw new TechnicalException(
            LocalizedStringRepository.get("exception.list_has_no_string_value"),
            false);
    }

    @Override
    public String toString() {
        // Renders elements comma-separated in parentheses; for example a list holding the name a
        // and the number 3 prints as (a, 3).
        StringBuilder builder = new StringBuilder();
        builder.append('(');
        if (! isEmpty()) {
            builder.append(get(0));
            for (int idx=1; idx < size(); idx++) {
                builder.append(", ");
                builder.append(get(idx));
            }
        }
        builder.append(')');
        return builder.toString();
    }

}
