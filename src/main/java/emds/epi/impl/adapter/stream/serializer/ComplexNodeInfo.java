/*
 * Base for node descriptions made of fixed-width fields, holding a name and an ordered list of
 * column definitions. The schema-based constructor turns each child element into a FixedColumnInfo
 * whose width comes from the child's type restrictions. Subclasses decide how the field values are
 * written through writeFields.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.epi.decl.exceptions.ConfigurationException;
import emds.mapping.type.BaseContentDef;
import emds.mapping.type.NumericRestriction;
import emds.mapping.type.SimpleTypeDefInterface;
import emds.mapping.type.XMLElementDef;
import emds.util.LocalizedStringRepository;
import emds.util.type.SimpleType;
import emds.util.type.SimpleTypes;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public abstract class ComplexNodeInfo implements NodeInfo {
    protected String name;
    protected List<SimpleNodeInfo> columns;
    
    protected ComplexNodeInfo(String name) {
        this.name = name;
        columns = new ArrayList<SimpleNodeInfo>();
    }
    
    /**
     * Every child definition must be an XMLElementDef, and a child of any other kind fails the
     * cast. Children whose type gives no width are left out, and a ConfigurationException is
     * thrown when no child has one.
     */
    protected ComplexNodeInfo(XMLElementDef elementDef) throws ConfigurationException {
        name = elementDef.getDisplayName();
        columns = new ArrayList<SimpleNodeInfo>(elementDef.getChildDefCount());
        for (BaseContentDef childDef : elementDef.getChildDefs()) {
            XMLElementDef fieldDef = (XMLElementDef) childDef;
            String fieldName = fieldDef.getDisplayName();
            SimpleTypeDefInterface fieldType = fieldDef.getContentType();
            SimpleType simpleType = fieldType.getBaseType();
            SimpleNodeInfo column; 
            // Integer subtypes take their width from totalDigits and are aligned right and filled
            // with '0'; for example, totalDigits 5 gives a column 5 wide. An integer field without
            // totalDigits is skipped.
            if (simpleType.isSubtype(SimpleTypes.INTEGER)) {
                NumericRestriction totalDigitsRestr = (NumericRestriction) fieldType.lookupRestriction("totalDigits"); 
                if (totalDigitsRestr == null) continue;
                int totalDigits = totalDigitsRestr.getValue();
                column = new FixedColumnInfo(fieldName, totalDigits, true, '0');
            } else { 
                // For other types an exact length wins over maxLength, and the column is aligned
                // left and filled with spaces.
                NumericRestriction lengthRestr = (NumericRestriction) fieldType.lookupRestriction("length");
                if (lengthRestr == null) {
                    lengthRestr = (NumericRestriction) fieldType.lookupRestriction("maxLength");
                }
                if (lengthRestr == null) continue;
                int length = lengthRestr.getValue();
                column = new FixedColumnInfo(fieldName, length, false, ' ');
            }
            columns.add(column);
        }
        if (columns.isEmpty()) {
            throw new ConfigurationException(LocalizedStringRepository.get("exception.missing_length_info_for_{0}", new Object[]{name}));
        }
    }
    
    public List<SimpleNodeInfo> getColumns() {
        return columns;
    }

    /**
     * A complex node has no single value, so both its default value and its value type are null.
     */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public SimpleType getValueType() {
        return null;
    }
    
    /**
     * Called by ComplexVar with one SimpleVar per column, in the same order as the column list.
     */
    public abstract void writeFields(Writer output, List<SimpleVar> vars) throws IOException;
    
}
