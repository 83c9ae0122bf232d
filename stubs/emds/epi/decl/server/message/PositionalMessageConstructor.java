/*
 * Plain stand-in of the engine: builds a message from the events of a positional (segment based)
 * parser. Structures and values have no names of their own but for segments: a value or a
 * structure takes the next position below the open structure, or the position of the one before
 * while repeat is set there.
 */
package emds.epi.decl.server.message;

import emds.epi.decl.exceptions.EpiBaseException;

public interface PositionalMessageConstructor
{
  /** Opens a segment. */
  void createStructure(String name) throws EpiBaseException;

  /** Opens a structure (a field or component with parts) at the next position. */
  void createStructure() throws EpiBaseException;

  void closeStructure() throws EpiBaseException;

  /** Adds a value at the next position; null is an empty value that keeps its position. */
  void addValue(String value) throws EpiBaseException;

  /** True when the value at the next position is to be added as one value, unsplit. */
  boolean forceSimpleValue();

  /** While set, each value or structure repeats the position of the one before it. */
  void setRepeat(boolean repeat);

  /** Ends the message. */
  void done() throws EpiBaseException;

  MessageConstructor getMessageConstructor();

  /** Where the constructor stands, for error messages. */
  String getParserState();
}
