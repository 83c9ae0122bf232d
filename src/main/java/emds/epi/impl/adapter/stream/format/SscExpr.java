package emds.epi.impl.adapter.stream.format;

import emds.epi.decl.exceptions.EpiBaseException;

/**
 * an element of a parsed Monk structure
 */
public interface SscExpr {

    /**
     * Lists have no string value and throw. Names and numbers return their text.
     */
    String getStringValue() throws EpiBaseException;
}
