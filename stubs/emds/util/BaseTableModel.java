/*
 * Plain stand-in of the engine: a Swing table model whose columns are defined by name and class;
 * a subclass gives the rows, and an edited cell goes to changeRowValue.
 */
package emds.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class BaseTableModel extends AbstractTableModel
{
  private static final long serialVersionUID = 1L;
  private final List<String> columnNames = new ArrayList<String>();
  private final List<Class<?>> columnClasses = new ArrayList<Class<?>>();

  public void addColumnDefinition(String name, Class<?> columnClass)
  {
    columnNames.add(name);
    columnClasses.add(columnClass);
  }

  @Override
  public int getColumnCount()
  {
    return columnNames.size();
  }

  @Override
  public String getColumnName(int column)
  {
    return columnNames.get(column);
  }

  @Override
  public Class<?> getColumnClass(int column)
  {
    return columnClasses.get(column);
  }

  /**
   * Hands the edited value to changeRowValue; an edit that adds a row refreshes the whole table.
   */
  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex)
  {
    int rowCount = getRowCount();
    changeRowValue(rowIndex, columnIndex, value);
    if (getRowCount() != rowCount)
      fireTableDataChanged();
    else
      fireTableCellUpdated(rowIndex, columnIndex);
  }

  protected abstract void changeRowValue(int rowIndex, int columnIndex, Object value);

  public void fireCompleteChanged()
  {
    fireTableDataChanged();
  }

  public void fireRowCreated(int rowIndex)
  {
    fireTableRowsInserted(rowIndex, rowIndex);
  }

  public void fireRowDeleted(int rowIndex)
  {
    fireTableRowsDeleted(rowIndex, rowIndex);
  }
}
