/*
 * Holds a grid's name, its ordered list of GridColumn objects and a reference to its default
 * GridView. Columns are appended by addColumn and found again by a linear scan in
 * getGridColumnByName.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid (table) of the clients, with its columns and default view.
 */
public class Grid extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private List<GridColumn> gridColumns = new ArrayList<>();
	private GridView defaultGridView;

	public Grid() {
	}

	public Grid(long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the stored list itself, so changes the caller makes show up in this grid.
	 */
	public List<GridColumn> getGridColumns() {
		return gridColumns;
	}

	public void setGridColumns(List<GridColumn> gridColumns) {
		this.gridColumns = gridColumns;
	}

	public GridView getDefaultGridView() {
		return defaultGridView;
	}

	public void setDefaultGridView(GridView defaultGridView) {
		this.defaultGridView = defaultGridView;
	}

	public void addColumn(GridColumn column) {
		gridColumns.add(column);
	}

	/** The column with the name, or null. */
	public GridColumn getGridColumnByName(String name) {
		// Returns the first match in list order and skips columns whose name is null. A null
		// argument never matches, so the result is null. Example: for columns named "a", null,
		// "a", a search for "a" returns the first one.
		for (GridColumn column : gridColumns) {
			if (column.getName() != null && column.getName().equals(name)) {
				return column;
			}
		}
		return null;
	}
}
