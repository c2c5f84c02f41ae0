/*
 * Persistent link that pairs a grid with a grid view, both held as whole objects.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * The view of a grid that a user used last.
 */
public class LastUsedGridView extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both references start null, and nothing here checks that the view belongs to the grid.
	 */
	private GridView view;
	private Grid grid;

	public LastUsedGridView() {
	}

	public LastUsedGridView(long id) {
		super(id);
	}

	public GridView getView() {
		return view;
	}

	public void setView(GridView view) {
		this.view = view;
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}
}
