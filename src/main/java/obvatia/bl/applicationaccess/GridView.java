package obvatia.bl.applicationaccess;

import obvatia.bl.product.DescribedPersistentObject;

import java.util.List;

/**
 * A view (visible columns, filters) of a grid, the user's own or shared; described per language.
 */
public class GridView extends DescribedPersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean shared;
	private Grid grid;
	private SysUserProfile ownerUser;
	private List<ViewColumn> viewColumns = null;

	public GridView() {
	}

	public GridView(long id) {
		super(id);
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public Grid getGrid() {
		return grid;
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public SysUserProfile getOwnerUser() {
		return ownerUser;
	}

	public void setOwnerUser(SysUserProfile ownerUser) {
		this.ownerUser = ownerUser;
	}

	public List<ViewColumn> getViewColumns() {
		return viewColumns;
	}

	public void setViewColumns(List<ViewColumn> viewColumns) {
		this.viewColumns = viewColumns;
	}
}
