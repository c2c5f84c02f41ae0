/*
 * A named column that points back to its Grid. Grid.addColumn only appends to the grid's list and
 * never sets this reference, so callers link both sides themselves.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A column of a grid of the clients.
 */
public class GridColumn extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String name;
	private Grid grid;
	/**
	 * Set by a field initializer, so a column from either constructor starts with 'X' until
	 * setDbFlag changes it.
	 */
	private char dbFlag = 'X';

	public GridColumn() {
	}

	public GridColumn(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
