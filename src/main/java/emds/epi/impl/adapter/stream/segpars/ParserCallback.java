package emds.epi.impl.adapter.stream.segpars;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.message.PositionalMessageConstructor;

import java.util.List;
import java.util.Map;

/**
 * The callback interface
 *
 *
 */
public interface ParserCallback {
    /**
     * Takes already inferred encoding characters, so the encoding has to be known before the
     * escape can be built.
     */
    Escape inferEscape(EncodingCharacters characters);

    /**
     * Encoding characters are inferred from the raw message text, before any splitting.
     */
    EncodingCharacters inferEncoding(String messageText);
    /**
     * @param fields
     * @return
     */
    PositionalMessageConstructor createMessageConstructor(List<String> fields, Map< String, String> headerFields,
            EncodingCharacters encodingCharacters) throws EpiBaseException;

    /**
     * @return
     */
    boolean isRootRepeating();

    /**
     * @param escape
     * @param text
     * @param fieldSeparator
     * @param escapeCharacter
     * @return
     */
    List<String> split(Escape escape,
                     String text,
                     char fieldSeparator,
                     char escapeCharacter);

    /**
     * @param level
     * @param serializeName
     * @param encodingCharacters
     * @return
     */
    boolean containsSubComponents(int level,
                                   String serializeName,
                                   EncodingCharacters encodingCharacters);

    /**
     * @param constructor
     * @param string
     * @throws EpiBaseException
     */
    void handleMesageHeader(PositionalMessageConstructor constructor,
                        String string) throws EpiBaseException;
}
