/*
 * Links one garment, a UniqueItemNonPool, to a SortBatch together with its customer and wearer, a
 * numeric position and a sort string. It is a persistent bean with getters and setters only, so
 * any ordering depends on whoever fills position and sortString.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.scan.UniqueItemNonPool;

/** A garment of a sort batch, with its position (table SORTBATCHCONTENTS). */
public class SortBatchContents extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private SortBatch sortBatch;
	private UniqueItemNonPool uniqueItemNonPool;
	private Customer customer;
	private Wearer wearer;
	/**
	 * The position is a long set by the caller; this class enforces no uniqueness within the
	 * batch.
	 */
	private long position;
	/**
	 * The sort string is stored next to the numeric position; this class does not build it.
	 */
	private String sortString;

	public SortBatchContents() {
	}

	public SortBatchContents(long id) {
		super(id);
	}

	public SortBatch getSortBatch() {
		return sortBatch;
	}

	public void setSortBatch(SortBatch sortBatch) {
		this.sortBatch = sortBatch;
	}

	public UniqueItemNonPool getUniqueItemNonPool() {
		return uniqueItemNonPool;
	}

	public void setUniqueItemNonPool(UniqueItemNonPool uniqueItemNonPool) {
		this.uniqueItemNonPool = uniqueItemNonPool;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public long getPosition() {
		return position;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public String getSortString() {
		return sortString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}
}
