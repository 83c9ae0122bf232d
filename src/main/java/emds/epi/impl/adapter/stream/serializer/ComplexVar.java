/*
 * Holds the current field values of one record type while it is written. It creates a SimpleVar
 * for every column of its ComplexNodeInfo and keeps them in column order for writing and in a map
 * by column name for lookup. The ordered list is handed to the node info's writeFields. Callers
 * reset the values, fill them from a record or by name, then write.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.util.LocalizedStringRepository;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ComplexVar implements Var {
    protected ComplexNodeInfo info;
    /**
     * If two columns share a name, the list keeps both but the map points only at the later one,
     * so only that one can be filled by name.
     */
    List<SimpleVar> varlist;
    Map<String, SimpleVar> varmap;
    
    public ComplexVar(ComplexNodeInfo info) {
        this.info = info;
        varmap = new HashMap<String, SimpleVar>();
        varlist = new ArrayList<SimpleVar>();
        for (SimpleNodeInfo column : info.getColumns()) {
            SimpleVar var = new SimpleVar(column);
            varmap.put(column.getName(), var);
            varlist.add(var);
        }
    }
    
    public final ComplexNodeInfo getNodeInfo() {
        return info;
    }
    
    /**
     * Needed before each record because the same vars are reused; without it, a field missing from
     * the next record would keep the earlier value.
     */
    public void resetValue() {
        for (SimpleVar var : varlist) {
            var.resetValue();
        }
    }
    
    /**
     * Children are matched by the local part of their element name, and children with no matching
     * column are ignored. A null record leaves the values unchanged. Any failure, including one
     * from a SimpleVar, is wrapped in a TechnicalException.
     */
    public void setValue(StructuredNode record) throws EpiBaseException {
        if (record == null) return;
        try {
            NodeIterator nodes = record.getChildren();
            while (nodes.hasNext()) {
                StructuredNode node = nodes.next();
                String localName = node.getName().getLocalPart();
                setFieldValue(localName, node);
            }
            nodes.close();
        } catch (Exception e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_set_value_of_field"), e, false);
        }
    }

    public final SimpleVar getSimpleVar(String localName) {
        return varmap.get(localName);
    }
    
    public final void setFieldValue(String localName, StructuredNode node) 
    throws EpiBaseException {
        SimpleVar simpleVar = getSimpleVar(localName);
        if (simpleVar != null) {
            simpleVar.setValue(node);
        }
    }
    
    /**
     * An IOException from the node info becomes a TechnicalException that names the node.
     */
    public void writeValue(Writer output) throws EpiBaseException {
        try {
            info.writeFields(output, varlist);
        } catch (IOException e) {
            throw new TechnicalException(LocalizedStringRepository.get("exception.couldn't_write_{0}", new Object[]{info.getName()}), false);
        }
    }
}
