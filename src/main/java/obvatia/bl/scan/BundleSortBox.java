/*
 * Holds a count of items and a list of BundleSortBoxContents entries. The two are stored
 * separately, so numberOfItems is not derived from the list size, and nothing here keeps them
 * equal.
 */
package obvatia.bl.scan;

import java.util.List;
import obvatia.bl.PersistentObject;

/** A sort box in which unique items wait until a bundle can be made. */
public class BundleSortBox extends PersistentObject {

	private int numberOfItems;
	/**
	 * Null until set; the list is returned as stored, not copied.
	 */
	private List<BundleSortBoxContents> allBundleSortBoxContents;

	public BundleSortBox() {
		super();
	}

	public BundleSortBox(final long id) {
		super(id);
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(final int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}
	public List<BundleSortBoxContents> getAllBundleSortBoxContents() {
		return allBundleSortBoxContents;
	}

	public void setAllBundleSortBoxContents(final List<BundleSortBoxContents> allBundleSortBoxContents) {
		this.allBundleSortBoxContents = allBundleSortBoxContents;
	}
}
