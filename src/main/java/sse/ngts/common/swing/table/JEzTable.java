/*
 * A JTable bound to a JEzTableModel. Every constructor and replaceTableModel run init, which
 * installs a row sorter over the model, puts one shared EzTableCellRenderer on every column,
 * attaches a JEzTableSearchable, and applies the JEzTableUtil copy key and tooltip setup. It also
 * sets fixed spacing and selection colours and stops header reordering. Selected view rows are
 * mapped back to model indexes before rows are read from the model.
 */
package sse.ngts.common.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import sse.ngts.common.swing.searchable.JEzTableSearchable;

public class JEzTable extends JTable {

	private static final long serialVersionUID = -1395048931735328658L;

	private EzTableCellRenderer cellRenderer;

	private JEzTableSearchable tableSearchable;

	public JEzTable(JEzTableModel dm, TableColumnModel cm, ListSelectionModel sm) {
		super(dm, cm, sm);
		init();
	}

	public JEzTable(JEzTableModel dm, TableColumnModel cm) {
		super(dm, cm);
		init();
	}

	public JEzTable(JEzTableModel dm) {
		super(dm);
		init();
	}
	
	public void replaceTableModel(TableModel dm) {
		// The new model must be a JEzTableModel, because init builds its sorter through the
		// casting getModel; init then also creates a fresh sorter and searchable for it.
		setModel(dm);
		init();
	}

	private void init() {
		setRowSorting(true);

		cellRenderer = new EzTableCellRenderer();
		fireCellRender();

		tableSearchable = new JEzTableSearchable(this);

		JEzTableUtil.setDefaultKeyAction(this);
		JEzTableUtil.setToolTipCellRenderer(this);

		// Subclasses override getTableAutoResizeMode to change this; the default AUTO_RESIZE_OFF
		// keeps each column at its preferred width.
		setAutoResizeMode(getTableAutoResizeMode());

		setIntercellSpacing(new Dimension(2, 2));
		setSelectionForeground(Color.BLUE);
		setSelectionBackground(Color.CYAN);
		getTableHeader().setReorderingAllowed(false);
	}

	@SuppressWarnings("rawtypes")
	public List<Object> getSelectRow() {
		if (getSelectedRow() >= 0 && getSelectedRow() < getRowCount()) {
			// Under sorting the view index differs from the model index, e.g. view row 0 may be
			// model row 4 after a descending sort.
			int modelIndex = convertRowIndexToModel(getSelectedRow());
			return getModel().getRow(modelIndex);
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public List<List<Object>> getSelectRows() {
		// No selection yields null, not an empty list.
		if (getSelectedRows().length == 0) {
			return null;
		}
		List<List<Object>> rtnList = new ArrayList<>(getSelectedRows().length);
		for (int i = 0; i < getSelectedRows().length; i++) {
			int modelIndex = convertRowIndexToModel(getSelectedRows()[i]);
			List<Object> row = getModel().getRow(modelIndex);
			rtnList.add(row);
		}
		return rtnList;
	}

	protected int getTableAutoResizeMode() {
		return AUTO_RESIZE_OFF;
	}

	private void fireCellRender() {
		for (int i = 0; i < getColumnCount(); i++) {
			// Columns are found by name, so with duplicate names getColumn returns the first match
			// each time.
			getColumn(getColumnName(i)).setCellRenderer(cellRenderer);
		}
	}

	public static Container getParent(Component comp, Class<?> parentClass) {
		for (Container c = comp.getParent(); c != null; c = c.getParent()) {
			// Matches the exact class only; a subclass of parentClass is passed over.
			if (c.getClass() == parentClass) {
				return c;
			}
		}
		return null;
	}

	public EzTableCellRenderer getCellRenderer() {
		return cellRenderer;
	}

	public void setCellRenderer(EzTableCellRenderer cellRenderer) {
		this.cellRenderer = cellRenderer;
		fireCellRender();
	}
	
	public JEzTableSearchable getTableSearchable() {
		return tableSearchable;
	}

	public JEzTableModel getModel() {
		return (JEzTableModel) super.getModel();
	}

	public void setRowSorting(boolean isRowSorting) {
		if (isRowSorting) {
			setRowSorter(new TableRowSorter<>(getModel()));
		} else {
			setRowSorter(null);
		}

	}

	public boolean isRowSorting() {
		if (getRowSorter() != null) {
			return true;
		} else {
			return false;
		}
	}
}
