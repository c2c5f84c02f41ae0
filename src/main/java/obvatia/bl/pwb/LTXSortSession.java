/*
 * Ties a sort run to its LTXSortingStation, a Batch and a Customer, together with an int sort
 * type. It is a plain persistent bean whose setters accept null and any number.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class LTXSortSession extends PersistentObject {

	private LTXSortingStation ltxSortingStation;
	/**
	 * Stored as a bare int; nothing in this class limits which values are allowed.
	 */
	private int sortType;
	private Batch batch;
	private Customer customer;


	public LTXSortSession() {
	}

	public LTXSortSession(long id) {
		super(id);
	}

	public LTXSortingStation getLtxSortingStation() {
		return ltxSortingStation;
	}

	public void setLtxSortingStation(LTXSortingStation ltxSortingStation) {
		this.ltxSortingStation = ltxSortingStation;
	}

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
