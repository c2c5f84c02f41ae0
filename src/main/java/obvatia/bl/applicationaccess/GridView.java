/*
 * A grid view that ties a Grid, an owning SysUserProfile and a shared flag to three lists: view
 * columns, view filters and misc filters. This class's own code never leaves the two filter lists
 * null. The column list starts null and is created only when the first column is added.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

import java.util.List;

/**
 * A view (visible columns, filters) of a grid, the user's own or shared; described per language.
 */
public class GridView extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	/**
	 * The setters below replace a null argument with a new empty list, so addViewFilter and
	 * addViewMiscFilter can always append. The getters return the live lists, not copies.
	 */
	private List<ViewFilter> viewFilters = new java.util.ArrayList<>();
	private List<ViewMiscFilter> viewMiscFilters = new java.util.ArrayList<>();

	private boolean shared;
	private Grid grid;
	private SysUserProfile ownerUser;
	/**
	 * Can be null. getViewColumns returns null until addViewColumn or setViewColumns supplies a
	 * list, and setViewColumns stores null as given, so callers check before iterating.
	 */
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

	public void addViewColumn(ViewColumn viewColumn) {
		if (viewColumns == null) {
			viewColumns = new java.util.ArrayList<>();
		}
		viewColumns.add(viewColumn);
	}
	public List<ViewFilter> getViewFilters() { return viewFilters; }
	public void setViewFilters(List<ViewFilter> viewFilters) { this.viewFilters = viewFilters == null ? new java.util.ArrayList<>() : viewFilters; }
	public void addViewFilter(ViewFilter viewFilter) { viewFilters.add(viewFilter); }
	public List<ViewMiscFilter> getViewMiscFilters() { return viewMiscFilters; }
	public void setViewMiscFilters(List<ViewMiscFilter> viewMiscFilters) { this.viewMiscFilters = viewMiscFilters == null ? new java.util.ArrayList<>() : viewMiscFilters; }
	public void addViewMiscFilter(ViewMiscFilter viewMiscFilter) { viewMiscFilters.add(viewMiscFilter); }
}
