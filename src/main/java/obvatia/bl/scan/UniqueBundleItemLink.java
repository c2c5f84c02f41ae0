/*
 * Links one unique item to one unique bundle and records, as a timestamp, when the item was
 * scanned into that bundle.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class UniqueBundleItemLink extends PersistentObject {

	/**
	 * Both references and the timestamp are null until set; the class checks none of them.
	 */
	private Timestamp bundleScanDate;
	private UniqueBundle uniqueBundle;
	private UniqueItem uniqueItem;

	public UniqueBundleItemLink() {
		super();
	}

	public UniqueBundleItemLink(final long id) {
		super(id);
	}

	public Timestamp getBundleScanDate() {
		return bundleScanDate;
	}

	public void setBundleScanDate(final Timestamp bundleScanDate) {
		this.bundleScanDate = bundleScanDate;
	}

	public UniqueBundle getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(final UniqueBundle uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
