/*
 * A table model whose rows are EventInfo objects, shown newest first in five columns. updateList
 * rebuilds every row from an event list through a type filter and a PBU filter, and addRow
 * prepends one event while keeping the count at the configured message size.
 */
package sse.ngts.val2legacy.ui;

import java.util.List;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import sse.ngts.val2legacy.configuration.Configuration;

public class SysInfoTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 723934999899228866L;
	private Vector<EventInfo> eventInfoVector = new Vector<EventInfo>();

	private String[] colNameOfSysInfoTbl = { "时间", "操作员代码", "PBU", "代码", "描述" };

	public SysInfoTableModel() {
	}

	public boolean isCellEditable(int row, int col) {
		return false;
	}

	/**
	 * A null, empty or all-PBU value turns off the operator-prefix filter, and a false viewAll
	 * drops events of type 'M'. Because each match is prepended, the rows end up in the reverse
	 * order of eventList.
	 */
	public void updateList(List<EventInfo> eventList, boolean viewAll, String pbu) {

		String filter = null;
		if (pbu == null || (pbu.length() == 0) || pbu.equals("所有PBU")) {
			filter = "所有PBU";
		} else {
			filter = pbu;
		}

		synchronized (eventInfoVector) {
			eventInfoVector.clear();
			for (EventInfo ei : eventList) {
				if (!viewAll && (ei.getType() == 'M'))
					continue;

				if (!ei.getOperator().startsWith(filter) && !filter.equals("所有PBU"))
					continue;

				eventInfoVector.add(0, ei);
			}
		}
		fireTableDataChanged();
	}

	public void addRow(EventInfo eventinfo) {
		eventInfoVector.add(0, eventinfo);
		// Going one row over the limit removes only the oldest row, and that removal fires the
		// change event.
		if (eventInfoVector.size() > Configuration.getInstance().getMessageSize()) {
			removeLastRow();
		} else {
			fireTableDataChanged();
		}
	}

	public EventInfo getRow(int row) {
		return eventInfoVector.elementAt(row);
	}

	public Object getValueAt(int row, int column) {
		// Returns the same EventInfo whatever the column.
		return eventInfoVector.elementAt(row);
	}

	public int getRowCount() {
		return eventInfoVector.size();
	}

	public int getColumnCount() {
		return 5;
	}

	public void removeLastRow() {
		eventInfoVector.remove(eventInfoVector.size() - 1);
		fireTableDataChanged();
	}

	public String getColumnName(int column) {
		return colNameOfSysInfoTbl[column];
	}
}
