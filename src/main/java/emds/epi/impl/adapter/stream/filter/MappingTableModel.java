/*
 * Lists byte replacements as table rows sorted by byte value, in three columns: the byte as a
 * character, its hex code and the replacement text. Only the replacement column can be edited. The
 * single `mappings` list backs every row lookup, edit, insert and removal, so row indexes always
 * match list positions. `addNewReplacement` keeps the list sorted, which is what makes its
 * returned row index line up with the sorted order.
 */
package emds.epi.impl.adapter.stream.filter;

import emds.util.BaseTableModel;

import java.util.ArrayList;
import java.util.List;

public class MappingTableModel extends BaseTableModel {

  private List<ByteReplacement> mappings;
  
  public MappingTableModel() {
    addColumnDefinition("Character", String.class);
    addColumnDefinition("Hex code", String.class);
    addColumnDefinition("Replacement", String.class);
    mappings = new ArrayList<ByteReplacement>();
  }

  /**
   * Buckets the given entries into 256 slots indexed by byte value, then collects the non-empty
   * slots in ascending order. Every byte value must lie in 0..255 or the array store fails. With
   * duplicates, the later entry wins.
   */
  public void init(List<ByteReplacement> mappings) {
    // order the replacements by their byte value
    ByteReplacement[] all = new ByteReplacement[256];
    for(ByteReplacement repl : mappings) {
      int index = repl.getByteValue();
      all[index] = repl;
    }
    for(ByteReplacement repl : all)
      if (repl != null) this.mappings.add(repl);
  }
  
  public List<ByteReplacement> getMappings() {
    return mappings;
  }
  
  public ByteReplacement getReplacement(int index) {
    return mappings.get(index);
  }

  @Override
  public int getRowCount() {
    return mappings.size();
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    ByteReplacement repl = mappings.get(rowIndex);
    switch(columnIndex) {
      case 0:
      {
        // The byte value is cast straight to a char, so 0xE4 shows as the Latin-1 character at
        // that code point.
        char c = (char)repl.getByteValue();
        char[] chars = new char[1];
        chars[0] = c;
        return new String(chars);
      }
      case 1:
      {
        int code = repl.getByteValue();
        // Not zero-padded: 0xE4 gives "e4" and 0x0A gives "a".
        return Integer.toHexString(code);
      }
      case 2: return repl.repl;  
    }
    return null;
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return (columnIndex == 2);
  }
      
  protected void changeRowValue(int rowIndex, int columnIndex, Object columnValue) {
    ByteReplacement repl = mappings.get(rowIndex);
    repl.repl = (String)columnValue;
  }

  /**
   * Scans for the first row whose byte is at or above the new one. An equal byte replaces that row
   * and refreshes only its replacement cell. Otherwise the entry is inserted there, or appended
   * when none is larger. For rows 0xC4 and 0xE4, a new 0xD6 is inserted at row 1, and a new 0xE4
   * replaces row 1.
   */
  public int addNewReplacement(ByteReplacement newRepl) {
    int rowIndex = 0;
    int newBval = newRepl.getByteValue();
    boolean found = false;
    for(ByteReplacement repl : mappings) {
      int bval = repl.getByteValue();
      if (bval >= newBval) {
        found = (bval == newBval);
        break;
      }
      ++rowIndex;
    }
    if (found) {
      mappings.set(rowIndex, newRepl);
      super.fireTableCellUpdated(rowIndex, 2);
    }
    else {
      mappings.add(rowIndex, newRepl);
      fireRowCreated(rowIndex);
    }
    return rowIndex;
  }
  
  public void remove(int rowIndex) {
    mappings.remove(rowIndex);
    fireRowDeleted(rowIndex);
  }
}
