/*
 * Turns element events into fixed length text lines written straight to the writer, tracking
 * nesting in depth. Depth 1 is the root and each depth-2 element is one line. Each depth-3
 * element, or simple element at depth 2, fills the var whose name matches its local name. Opening
 * a line resets every var to its default; closing it writes the vars in list order, then the line
 * end.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.common.QualityOfService;
import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.message.BaseMessageFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.mapping.type.BasicNamespaceContext;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class FixedLengthMessageConstructor implements MessageConstructor {

  /**
   * Finds a var by element local name; names missing from the map are ignored.
   */
  private Map<String, SimpleVar> varmap;

  /**
   * Fixes the order in which the fields of a line are written.
   */
  private List<SimpleVar> varlist;

  private Writer output;

  private String lineEnd;

  /**
   * Current element nesting; createElement and closeElement calls must stay paired so depth
   * returns to the same level.
   */
  private int depth = 0;

  /**
   * The var of the open field element, or null between fields or for an unknown name.
   */
  private SimpleVar simpleVar;

  public FixedLengthMessageConstructor(Map<String, SimpleVar> varmap, List<SimpleVar> varlist, Writer output, String lineEnd) {
    this.varmap = varmap;
    this.varlist = varlist;
    this.output = output;
    this.lineEnd = lineEnd;
  }


  @Override
  public String getBuilderName() {
    return getClass().getCanonicalName();
  }

  @Override
  public void initializeMessageBuilder(BaseMessageFactory messageFactory, String messageIdentfifier, QName msgType, Map<String, String> props, QualityOfService qos, Date dueDate) throws EpiBaseException {

  }

  @Override
  public void setMessageType(QName messageType) throws EpiBaseException {
  }


  @Override
  public void setNamespaceContext(BasicNamespaceContext namespaces) {
  }

  @Override
  public Message getMessage() throws EpiBaseException {
    return null;
  }


  @Override
  public void createElement(QName qname, String keyName) {
    String localName = qname.getLocalPart();
    switch (++depth) {
      case 2:
        for (SimpleVar var : varlist) {
          var.resetValue();
        }
        break;
      case 3:
        simpleVar = varmap.get(localName);
        break;
    }
  }

  @Override
  public void closeElement() throws EpiBaseException {
    // Post-decrement switches on the closing element's depth, so closing a line at 2 writes it and
    // leaves depth at 1.
    switch (depth--) {
      case 2:
        for (SimpleVar var : varlist) {
          var.writeValue(output);
        }
        try {
          output.write(this.lineEnd);
        } catch (IOException e) {
          throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_write_lineend"), false);
        }
        break;
      case 3:
        simpleVar = null;
        break;
    }
  }

  @Override
  public void setAttribute(String attributeName, Object contentValue) {
  }

  @Override
  public void setAttribute(QName attributeName, Object contentValue) {
  }

  @Override
  public void addContent(Object contentValue) {
    if (depth == 3 && simpleVar != null) {
      simpleVar.setVarValue(contentValue);
    }
  }

  @Override
  public void addSimpleElement(QName qname, Object contentValue) {
    // A field sent as a simple element belongs directly to the open line and does not change
    // depth.
    if (depth == 2) {
      String localName = qname.getLocalPart();
      SimpleVar localVar = varmap.get(localName);
      if (localVar != null) {
        localVar.setVarValue(contentValue);
      }
    }
  }

  @Override
  public void close() throws EpiBaseException {
    try {
      output.close();
    } catch (IOException e) {
      throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_close_message_constructor"), e, false);
    }

  }

}
