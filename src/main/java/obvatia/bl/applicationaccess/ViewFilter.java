/*
 * Holds one filter of a grid view as a column reference, an int operator and a string value, plus
 * a dbFlag; all are stored as given, and nothing here applies the filter to data.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A filter (column, operator, value) of a grid view.
 */
public class ViewFilter extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private GridView gridView;
	private GridColumn gridColumn;
	/**
	 * A plain int that starts at 0; this class defines no set of operators and accepts any value.
	 */
	private int operator;
	private String value;
	private char dbFlag = 'X';

	public ViewFilter() {
	}

	public ViewFilter(long id) {
		super(id);
	}

	public GridView getGridView() {
		return gridView;
	}

	public void setGridView(GridView gridView) {
		this.gridView = gridView;
	}

	public GridColumn getGridColumn() {
		return gridColumn;
	}

	public void setGridColumn(GridColumn gridColumn) {
		this.gridColumn = gridColumn;
	}

	public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
