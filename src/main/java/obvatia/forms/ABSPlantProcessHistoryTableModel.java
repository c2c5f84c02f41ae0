/*
 * Swing table model that holds one Object[] per plant process, keyed by execution id; the add,
 * update and remove methods find the row by a linear search, change the list and fire the matching
 * table event so that attached JTables repaint.
 */
package obvatia.forms;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The processes page's table: the plant processes that run or ran on the server, by execution id
 * (column 0), with plant, process, start, end and status (0 ready, 1 running, 2 done, 3 failed).
 */
public class ABSPlantProcessHistoryTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Id", "Plant", "Process", "Start", "End", "Status" };
	private static final String[] STATUS = { "Ready", "Running", "Done", "Failed" };

	/**
	 * Each array holds, in column order, the id, plant, process, start, end and status text;
	 * because the field is transient, the rows are left out of serialization.
	 */
	private final transient List<Object[]> rows = new ArrayList<>();

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// Matches the values that are stored: a boxed long in column 0, timestamps in columns 3
		// and 4, and strings in the rest.
		return column == 0 ? Long.class : column == 3 || column == 4 ? Timestamp.class : String.class;
	}

	@Override
	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}

	private static String status(int status) {
		// Codes outside the array are shown as their number, so 7 becomes "7" and -1 becomes "-1".
		return status >= 0 && status < STATUS.length ? STATUS[status] : String.valueOf(status);
	}

	private int indexOf(long executionId) {
		for (int i = 0; i < rows.size(); i++) {
			// Linear scan that returns the first match; callers take -1 to mean the id is absent.
			if (((Long) rows.get(i)[0]) == executionId) return i;
		}
		return -1;
	}

	public synchronized void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp,
			Timestamp endTimestamp, int status) {
		// Works as an upsert: an existing id has its whole row replaced and fires an update event,
		// while a new id is appended and fires an insert event at the last index.
		int i = indexOf(executionId);
		Object[] row = { executionId, plant, plantProcessDescription, startTimestamp, endTimestamp, status(status) };
		if (i >= 0) {
			rows.set(i, row);
			fireTableRowsUpdated(i, i);
		} else {
			rows.add(row);
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}
	}

	public synchronized void updatePlantProcess(long executionId, Timestamp endTimestamp, int status) {
		int i = indexOf(executionId);
		// Unknown ids are ignored.
		if (i < 0) return;
		// Changes the stored array in place and keeps the plant, process and start already there.
		rows.get(i)[4] = endTimestamp;
		rows.get(i)[5] = status(status);
		fireTableRowsUpdated(i, i);
	}

	public synchronized void removePlantProcess(long executionId) {
		int i = indexOf(executionId);
		if (i < 0) return;
		rows.remove(i);
		fireTableRowsDeleted(i, i);
	}

	public synchronized void removeAllProcesses() {
		rows.clear();
		fireTableDataChanged();
	}
}
