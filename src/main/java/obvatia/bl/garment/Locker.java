/*
 * Holds one locker as a persistent object: its bank and locker codes, the customer and delivery
 * point it belongs to, the wearer employment it is connected to and a status code, with plain
 * getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

public class Locker extends PersistentObject {

	/**
	 * The Indaut export in this package writes bank and locker as two separate fields.
	 */
	private String bank;
	/**
	 * A reference to a WearerEmployment object, null when it is not set; nothing here keeps it in
	 * step with the LOCKER_ID of the employment.
	 */
	private WearerEmployment connectedWearerEmp;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private String locker;
	/**
	 * A short status code; GarmentService sets LOCKERSTATUS to 1 in the database when it frees a
	 * locker that no employment uses.
	 */
	private short lockerStatus;

	public Locker() {
		super();
	}

	public Locker(final long id) {
		super(id);
	}

	public String getBank() {
		return bank;
	}

	public void setBank(final String bank) {
		this.bank = bank;
	}

	public WearerEmployment getConnectedWearerEmp() {
		return connectedWearerEmp;
	}

	public void setConnectedWearerEmp(final WearerEmployment connectedWearerEmp) {
		this.connectedWearerEmp = connectedWearerEmp;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(final DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public String getLocker() {
		return locker;
	}

	public void setLocker(final String locker) {
		this.locker = locker;
	}

	public short getLockerStatus() {
		return lockerStatus;
	}

	public void setLockerStatus(final short lockerStatus) {
		this.lockerStatus = lockerStatus;
	}
}
