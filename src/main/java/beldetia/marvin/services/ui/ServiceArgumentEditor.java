/*
 * Serves a list of ServiceArgument as a three-column table model and owns the JTable that shows
 * it. Rows show name, simple type name and value; an edit in the Value column goes to
 * ServiceArgument.setValue, so typed text is converted to the argument's type, or dropped if it
 * can't be. Only Value cells are editable, and only when values are editable and the row's type is
 * in the given set.
 */
package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/** A table of the arguments' names, types and values. */
public class ServiceArgumentEditor extends AbstractTableModel {
  private static final String[] COLUMNS = {"Name", "Type", "Value"};
  private final boolean valuesEditable;
  private final Set types;
  private List<ServiceArgument> arguments = new ArrayList<ServiceArgument>();
  private final JTable table = new JTable(this);

  ServiceArgumentEditor(boolean valuesEditable, Set types) {
    this.valuesEditable = valuesEditable;
    this.types = types;
  }

  public JComponent getEditor() {
    return table;
  }

  /** The arguments, with the value that the user is typing kept too. */
  public List<ServiceArgument> getServiceArguments() {
    if (table.isEditing()) {
      // Commits the cell being typed so its text reaches setValueAt before the list is returned;
      // otherwise the last edit would be lost.
      table.getCellEditor().stopCellEditing();
    }
    return arguments;
  }

  public void setServiceArguments(List arguments) {
    // Copies the given list, so the caller's later changes to it don't reach the table.
    this.arguments = new ArrayList<ServiceArgument>(arguments);
    fireTableDataChanged();
  }

  public int getRowCount() {
    return arguments.size();
  }

  public int getColumnCount() {
    return COLUMNS.length;
  }

  @Override
  public String getColumnName(int column) {
    return COLUMNS[column];
  }

  public Object getValueAt(int row, int column) {
    ServiceArgument argument = arguments.get(row);
    if (column == 0) {
      return argument.getName();
    }
    if (column == 1) {
      return argument.getType() == null ? "" : argument.getType().getSimpleName();
    }
    return argument.getValue();
  }

  @Override
  public boolean isCellEditable(int row, int column) {
    return column == 2 && valuesEditable && types.contains(arguments.get(row).getType());
  }

  @Override
  public void setValueAt(Object value, int row, int column) {
    try {
      arguments.get(row).setValue(value);
    } catch (IllegalArgumentException e) {
      // a value that isn't of the argument's type leaves the one it had
    }
    fireTableCellUpdated(row, column);
  }
}
