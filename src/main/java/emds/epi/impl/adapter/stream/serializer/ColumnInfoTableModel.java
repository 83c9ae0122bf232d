/*
 * Presents a list of fixed-width column definitions as an editable table with five columns:
 * position, name, width, right alignment and fill character. The model works directly on the list
 * passed to its constructor, so edits, inserts and removals appear in the caller's list. One extra
 * empty row always follows the last definition, and editing any cell of that row appends a new
 * definition built from defaults plus the edited value. Each list element is read as a
 * FixedColumnInfo.
 */
package emds.epi.impl.adapter.stream.serializer;

import emds.util.BaseTableModel;

import java.util.List;

public class ColumnInfoTableModel extends BaseTableModel {
    
    private List<SimpleNodeInfo> columns;
    
    public ColumnInfoTableModel(List<SimpleNodeInfo> columns) {
        this.columns = columns;
        addColumnDefinition("Position", Integer.class);
        addColumnDefinition("Name", String.class);
        addColumnDefinition("Width", Integer.class);
        addColumnDefinition("Align right", Boolean.class);
        addColumnDefinition("Fill char", String.class);
    }
    
    public List<SimpleNodeInfo> getColumnInfos() {
        return columns;
    }

    @Override
    public int getRowCount() {
        // The row after the last definition is the entry row for new columns, so an empty list
        // still shows one row.
        return columns.size()+1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Cells of the entry row stay blank until something is typed there.
        if(rowIndex >= columns.size()) {
            return null;
        } else {
            FixedColumnInfo info = (FixedColumnInfo) columns.get(rowIndex);
            switch (columnIndex) {
                case 0: return rowIndex;
                case 1: return info.name;
                case 2: return info.cwidth;
                case 3: return info.isAlignRight();
                case 4: return info.fillChar+"";
            }
            return null;            
        }
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Position comes from the row index, so it is the only read-only column; the entry row is
        // editable in all other columns.
        return (columnIndex > 0);
    }
    
    /**
     * Inserts at the given index and notifies listeners, so the rows below move down by one.
     */
    public void addNewColumn(int index, String fieldName, int width, boolean alignRight, char fillChar) {
        FixedColumnInfo info = new FixedColumnInfo(fieldName, width, alignRight, fillChar);
        columns.add(index, info);
        fireRowCreated(index);
    }
    
    public void removeColumn(int index) {
        columns.remove(index);
        fireRowDeleted(index);
    }

    /**
     * Starts from defaults and replaces only the value the user typed. For example, typing 8 into
     * the width cell gives a column named col that is 8 wide, left aligned and filled with spaces.
     * rowIndex is not used, and the new definition is always appended at the end.
     */
    protected void addNewRow(int rowIndex, int columnIndex, Object aValue) {
        String newName = "col";
        int width = 20;
        boolean align = false;
        char fillChar = ' ';
        switch (columnIndex) {
            case 1: newName = (String) aValue; break;
            case 2: width = (Integer) aValue; break;
            case 3: align = (Boolean) aValue; break;
            // Only the first character is kept; an empty string keeps the space.
            case 4: if (!((String) aValue).isEmpty()) fillChar = ((String) aValue).charAt(0); break;
            default:
        }
        FixedColumnInfo info = new FixedColumnInfo(newName, width, align, fillChar);
        columns.add(info);
    }

    protected void changeRowValue(int rowIndex, int columnIndex, Object aValue) {
        // A row index equal to the list size means the entry row was edited.
        if (rowIndex == columns.size()) {
            addNewRow(rowIndex, columnIndex, aValue);
        } else {
            FixedColumnInfo info = (FixedColumnInfo) columns.get(rowIndex);
            switch (columnIndex) {
                case 1: {
                    String newName = (String) aValue;
                    info.name = newName;
                    break;
                }
                case 2: {
                    Integer width = (Integer) aValue;
                    info.cwidth = width;
                    break;
                }
                case 3: {
                    Boolean align = (Boolean) aValue;
                    info.setAlignRight(align);
                    break;
                }
                case 4: {
                    // An empty cell gives a space, as a new row has.
                    char fillChar = ((String) aValue).isEmpty() ? ' ' : ((String) aValue).charAt(0);
                    info.setFillChar(fillChar);
                    break;
                }
                default:
            }
        }
    }    
}
