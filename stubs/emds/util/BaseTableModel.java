/*
 * Plain stand-in of the engine: a Swing table model whose columns are defined by name and class;
 * an edited cell goes to changeRowValue.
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

  @Override
  public void setValueAt(Object value, int row, int column)
  {
    changeRowValue(row, column, value);
    fireTableCellUpdated(row, column);
  }

  protected abstract void changeRowValue(int row, int column, Object value);

  public void fireCompleteChanged()
  {
    fireTableDataChanged();
  }

  public void fireRowCreated(int row)
  {
    fireTableRowsInserted(row, row);
  }

  public void fireRowDeleted(int row)
  {
    fireTableRowsDeleted(row, row);
  }
}
