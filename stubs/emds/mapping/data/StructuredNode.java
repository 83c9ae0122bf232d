/*
 * Plain stand-in of the engine: a node of a message's content tree. Values are converted to the
 * asked simple type; an absent value gives the default.
 */
package emds.mapping.data;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.util.type.SimpleType;

import java.util.Collection;

import javax.xml.namespace.QName;

public interface StructuredNode
{
  StructuredNode getParent() throws Exception;

  QName getName();

  boolean hasChildren();

  NodeIterator getChildren() throws EpiBaseException;

  NodeIterator selectChildren(QName name) throws EpiBaseException;

  /**
   * The siblings after this node that have the name.
   */
  NodeIterator selectNextSiblings(QName name) throws EpiBaseException;

  <T> T getNodeValue(SimpleType<T> valueType, T defaultValue) throws Exception;

  <T> T getChildValue(QName name, SimpleType<T> valueType, T defaultValue) throws Exception;

  Collection<QName> getAttributeNames() throws EpiBaseException;

  <T> T getAttrValue(QName name, SimpleType<T> valueType, T defaultValue) throws Exception;
}
