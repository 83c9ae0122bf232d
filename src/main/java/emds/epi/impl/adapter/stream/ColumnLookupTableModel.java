/*
 * Table model with two string columns, a header name and an element name, kept in two parallel
 * lists indexed by row. addRow appends to both lists and fires a row event, and clear empties
 * both. Only the header column is editable, and edits replace the header name in place.
 */
package emds.epi.impl.adapter.stream;

import emds.util.BaseTableModel;
import emds.util.LocalizedStringRepository;

import java.util.ArrayList;
import java.util.List;

public class ColumnLookupTableModel extends BaseTableModel {
    
    /**
     * headerNames and elementNames always have the same size; row i is the pair at index i.
     */
    private List<String> headerNames;
    private List<String> elementNames;
    
    public ColumnLookupTableModel() {
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.column_name"), String.class);
        addColumnDefinition(LocalizedStringRepository.get("tableColumn.element_name"), String.class);
        headerNames = new ArrayList<>();
        elementNames = new ArrayList<>();
    }
    
    public void clear() {
        headerNames.clear();
        elementNames.clear();
        super.fireCompleteChanged();
    }
    
    public void addRow(String headerName, String elementName) {
        // The size before appending is the index the new row gets.
        int rowIndex = headerNames.size();
        headerNames.add(headerName);
        elementNames.add(elementName);
        super.fireRowCreated(rowIndex);
    }
    
    /**
     * Returns the live list, so changes made through it fire no table events.
     */
    public List<String> getHeaderNames() {
        return headerNames;
    }
    
    public List<String> getElementNames() {
        return elementNames;
    }

    @Override
    public int getRowCount() {
        return headerNames.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Any column index other than 0 yields the element name.
        return (columnIndex == 0) ? headerNames.get(rowIndex) : elementNames.get(rowIndex);
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
       return (columnIndex == 0);
    }

    @Override
    protected void changeRowValue(int rowIndex, int columnIndex, Object aValue) {
        // The edited value must be a String or the cast throws.
        String strVal = (String) aValue;
        headerNames.set(rowIndex,strVal);
    }
}
