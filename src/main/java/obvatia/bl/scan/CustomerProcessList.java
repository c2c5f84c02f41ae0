package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SortingColor;

/** A customer process list: the sort colour and processing of a department's batch contents. */
public class CustomerProcessList extends PersistentObject {

	private SortingColor sortingcolor;

	public CustomerProcessList() {
		super();
	}

	public CustomerProcessList(final long id) {
		super(id);
	}

	public SortingColor getSortingcolor() {
		return sortingcolor;
	}

	public void setSortingcolor(final SortingColor sortingcolor) {
		this.sortingcolor = sortingcolor;
	}
}
