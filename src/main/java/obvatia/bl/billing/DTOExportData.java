/*
 * Holds tabular export data: a list of column names and a list of rows, each row an Object array.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.List;

/**
 * Rows of an export with their column names.
 */
public class DTOExportData implements Serializable {

	private List<String> columnNames;
	/**
	 * Nothing here checks that a row has as many entries as columnNames.
	 */
	private List<Object[]> rows;

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public void setRows(List<Object[]> rows) {
		this.rows = rows;
	}

}
