/*
 * Table model that keeps rows as a raw List of row Lists beside a list of column names and an
 * optional list of column classes. Each mutating method changes the data list in place and then
 * fires the matching AbstractTableModel event so attached tables and sorters refresh. The lists
 * are stored as given, so the caller's lists change with the model. A null data list reads as zero
 * rows, and the add methods replace it with a new ArrayList.
 */
package sse.ngts.common.swing.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class JEzTableModel extends AbstractTableModel {
	
	private static final long serialVersionUID = 6317675177501111381L;
	
	/**
	 * Each element is expected to be a List of cell values in column order; getValueAt rejects
	 * other types.
	 */
	private List data;

	private List columnNames;

	private List columnClazzs;

	public JEzTableModel(List data, List columnNames) {
		this(data, columnNames, null);
	}

	public JEzTableModel(List data, List columnNames, List columnClazzs) {
		this.data = data;
		this.columnNames = columnNames;
		this.columnClazzs = columnClazzs;
	}

	public List<Object> getRow(int rowIndex) {
		if (getData() == null) {
			return null;
		}
		// Only the upper bound is checked here; a negative index fails in List.get.
		if (rowIndex >= getData().size()) {
			throw new IndexOutOfBoundsException("The rowIndex is out of bounds. "
					+ "Your rowIndex is :" + rowIndex + " , and the row size is :" + getData().size());
		}
		return (List) getData().get(rowIndex);
	}

	public List getRows(int[] rowIndexs) {
		if (getData() == null) {
			return null;
		}
		// This compares the count of indexes with the row count; each index itself is checked by
		// getRow.
		if (rowIndexs.length > getData().size()) {
			throw new IndexOutOfBoundsException("The rowIndesx is out of bounds. "
					+ "Your rowIndex.length is :" + rowIndexs.length + " , and the row size is :" + getData().size());
		}
		List rtnList = new ArrayList<>(rowIndexs.length);
		for (int i = 0; i < rowIndexs.length; i++) {
			rtnList.add(getRow(rowIndexs[i]));
		}
		return rtnList;
	}

	public boolean removeRow(int rowIndex) {
		if (getData() == null) {
			return false;
		}
		if (rowIndex >= getData().size()) {
			throw new IndexOutOfBoundsException("The rowIndex is out of bounds. "
					+ "Your rowIndex is :" + rowIndex + " , and the row size is :" + getData().size());
		}
		getData().remove(rowIndex);
		fireTableRowsDeleted(rowIndex, rowIndex);
		return true;
	}

	public boolean removeRows(int[] rowIndexs) {
		if (getData() == null) {
			return false;
		}
		if (rowIndexs.length > getData().size()) {
			throw new IndexOutOfBoundsException("The rowIndesx is out of bounds. "
					+ "Your rowIndex.length is :" + rowIndexs.length + " , and the row size is :" + getData().size());
		}
		// remove from the highest index down so earlier removals don't shift later ones
		int[] sortedIndexs = rowIndexs.clone();
		// Sorting a clone leaves the caller's array untouched. For {3, 1} rows 3 then 1 are
		// removed; a duplicate such as {2, 2} removes two different rows.
		Arrays.sort(sortedIndexs);
		for (int i = sortedIndexs.length - 1; i >= 0; i--) {
			removeRow(sortedIndexs[i]);
		}
		return true;
	}

	public boolean addRow(List row) {
		if (row == null) {
			return false;
		}
		// Longer rows are accepted; cells past the column count are kept but not shown as columns.
		if (row.size() < getColumnCount()) {
			throw new IllegalArgumentException("The Row Object's size is less than columns count!");
		}
		if (getData() == null) {
			setData(new ArrayList<>());
		}
		if (row.size() < getColumnCount()) {
			throw new IllegalArgumentException("The row size is less than the table column count!");
		}
		getData().add(row);
		fireTableRowsInserted(getData().size() - 1, getData().size() - 1);
		return true;
	}

	/**
	 * Each row goes through addRow, firing one event per row; a short row throws midway and leaves
	 * earlier rows added.
	 */
	public boolean addRows(List<List> rows) {
		if (rows == null) {
			return false;
		}
		if (getData() == null) {
			setData(new ArrayList<>());
		}
		for (List rowObj : rows) {
			addRow(rowObj);
		}
		return true;
	}

	public boolean insertRow(int row, List rowData) {
		if (rowData == null) {
			return false;
		}
		if (getData() == null) {
			setData(new ArrayList<>());
		}
		// A row equal to the size appends at the end.
		if (row > getData().size()) {
			throw new IllegalArgumentException("The row is index out of bounds!");
		}
		if (rowData.size() < getColumnCount()) {
			throw new IllegalArgumentException("The row size is less than the table column count!");
		}
		getData().add(row, rowData);
		fireTableRowsInserted(row, row);
		return true;
	}

	public void removeAllElement() {
		// The list is cleared in place, so a caller holding it sees it empty; the event fires even
		// when data is null.
		if (data != null) {
			data.clear();
		}
		fireTableDataChanged();
	}

	@SuppressWarnings("unchecked")
	public int getColumnCount() {
		if (columnNames == null) {
			return 0;
		}
		return columnNames.size();
	}

	public int getRowCount() {
		if (data == null) {
			return 0;
		}
		return data.size();
	}

	@SuppressWarnings("unchecked")
	public Object getValueAt(int rowIndex, int columnIndex) {
		// With no rows any index yields null instead of throwing.
		if (data == null || data.size() == 0) {
			return null;
		}
		if (rowIndex >= data.size()) {
			throw new IndexOutOfBoundsException("The rowIndex is out of bounds. "
					+ "Your rowIndex is :" + rowIndex + " , and the row size is :" + data.size());
		}
		if (data.get(rowIndex) == null) {
			return null;
		}
		if (!(data.get(rowIndex) instanceof List)) {
			throw new IllegalArgumentException("The row of table is not a List Object, it is " + data.get(rowIndex).getClass());
		}
		List row = (List) data.get(rowIndex);
		// An empty row yields null, while a shorter non-empty row throws.
		if (row.size() == 0) {
			return null;
		}
		if (columnIndex >= row.size()) {
			throw new IndexOutOfBoundsException("The columnIndex is out of bounds. "
					+ "Your columnIndex is :" + columnIndex + " , and the columns size is :" + row.size());
		}
		return row.get(columnIndex);
	}

	/**
	 * No cell is editable from the table; values change only through setValueAt or the row
	 * methods.
	 */
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@SuppressWarnings("unchecked")
	public Class getColumnClass(int columnIndex) {
		// With no declared classes, the type comes from the cell in row 0. A null cell gives
		// Object.class. Declared classes must have one entry per column.
		if (columnClazzs == null || columnClazzs.size() == 0) {
			if (data == null || data.size() == 0) {
				return Object.class;
			}
			List row = (List) data.get(0);
			if (row == null || row.size() == 0) {
				return Object.class;
			} else {
				return row.get(columnIndex) == null ? Object.class : row.get(columnIndex).getClass();
			}
		} else {
			return (Class) columnClazzs.get(columnIndex);
		}
	}

	@SuppressWarnings("unchecked")
	public String getColumnName(int column) {
		// Without names every header is empty.
		if (columnNames == null || columnNames.size() == 0) {
			return "";
		}
		return columnNames.get(column).toString();
	}

	@SuppressWarnings("unchecked")
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		// Only an empty table is guarded; rowIndex and columnIndex go straight to List.get and
		// List.set, so the row list must support set.
		if (data == null || data.size() == 0) {
			return;
		}
		List row = (List) data.get(rowIndex);
		row.set(columnIndex, aValue);
		fireTableCellUpdated(rowIndex, columnIndex);
	}

	@SuppressWarnings("rawtypes")
	public List getColumnNames() {
		return columnNames;
	}

	@SuppressWarnings("rawtypes")
	public void setColumnNames(List columnNames) {
		this.columnNames = columnNames;
	}

	@SuppressWarnings("rawtypes")
	public List getData() {
		return data;
	}

	@SuppressWarnings("rawtypes")
	public void setData(List data) {
		this.data = data;
	}

	@SuppressWarnings("rawtypes")
	public List getColumnClazzs() {
		return columnClazzs;
	}

	@SuppressWarnings("rawtypes")
	public void setColumnClazzs(List columnClazzs) {
		this.columnClazzs = columnClazzs;
	}

}
