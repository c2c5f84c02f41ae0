/*
 * Besides the run, cart, employee and time, each record can point at a stay, and every field is
 * read and written on its own with no checks between them.
 */
package obvatia.bl.ors;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.Employee;

/** The sterilization of an OR pack: run, cart, employee and time (table UNIQUEORPACKSTERILE, keyed by the pack's unique item). */
public class UniqueORPackSterile extends PersistentObject {

	/**
	 * Pins the version Java serialization writes for this class instead of one derived from its
	 * shape, so adding a field does not by itself change it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Typed as PersistentObject rather than UniqueItem, so any persistent object passes the setter
	 * and callers must cast the getter's result to use it as a unique item.
	 */
	private PersistentObject uniqueItem;
	private SterilizationRun sterilizationRun;
	private Cart cart;
	private Employee sterilizationEmployee;
	private Timestamp sterilizationTimestamp;
	private Stay stay;

	public UniqueORPackSterile() {
	}

	public UniqueORPackSterile(long id) {
		super(id);
	}

	public PersistentObject getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(PersistentObject uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public Cart getCart() {
		return cart;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}

	public Employee getSterilizationEmployee() {
		return sterilizationEmployee;
	}

	public void setSterilizationEmployee(Employee sterilizationEmployee) {
		this.sterilizationEmployee = sterilizationEmployee;
	}

	public Timestamp getSterilizationTimestamp() {
		return sterilizationTimestamp;
	}

	public void setSterilizationTimestamp(Timestamp sterilizationTimestamp) {
		this.sterilizationTimestamp = sterilizationTimestamp;
	}

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}
}
