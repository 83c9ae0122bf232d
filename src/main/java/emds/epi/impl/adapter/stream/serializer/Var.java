/*
 * Field variable contract: reset to a default, load from a structured node, write itself, expose
 * its node info.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.mapping.data.StructuredNode;

import java.io.Writer;

public interface Var {
  void resetValue();

  void setValue(StructuredNode node) throws EpiBaseException;

  void writeValue(Writer output) throws EpiBaseException;

  NodeInfo getNodeInfo();
}
