/*
 * Persistent cart holding its plant, number, unique ID, type, status, last use, last workstation
 * and the sterilization run and cleanroom batch it refers to; CartInfo extends it with treatment
 * and load data. All values pass through plain setters with no checks.
 */
package obvatia.bl.ors;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.Plant;

public class Cart extends PersistentObject {

	private Plant plant;
	/**
	 * Plain int, 0 until set; no uniqueness or range is checked here.
	 */
	private int cartNumber;
	/**
	 * CartUniqueID holds a Cart too; setting one side never updates the other, so both sides must
	 * be set to stay consistent.
	 */
	private CartUniqueID cartUniqueID;
	private CartType cartType;
	private Status status;
	/**
	 * A java.sql.Timestamp, so the time of day is kept, unlike the Date fields of the cleanroom
	 * classes.
	 */
	private Timestamp lastUsedTimeStamp;
	private Workstation lastWorkstation;
	/**
	 * Both start null and stay null until set.
	 */
	private SterilizationRun sterilizationRun;
	private CleanroomBatch cleanroomBatch;

	public Cart() {
	}

	public Cart(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public int getCartNumber() {
		return cartNumber;
	}

	public void setCartNumber(int cartNumber) {
		this.cartNumber = cartNumber;
	}

	public CartUniqueID getCartUniqueID() {
		return cartUniqueID;
	}

	public void setCartUniqueID(CartUniqueID cartUniqueID) {
		this.cartUniqueID = cartUniqueID;
	}

	public CartType getCartType() {
		return cartType;
	}

	public void setCartType(CartType cartType) {
		this.cartType = cartType;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Timestamp getLastUsedTimeStamp() {
		return lastUsedTimeStamp;
	}

	public void setLastUsedTimeStamp(Timestamp lastUsedTimeStamp) {
		this.lastUsedTimeStamp = lastUsedTimeStamp;
	}

	public Workstation getLastWorkstation() {
		return lastWorkstation;
	}

	public void setLastWorkstation(Workstation lastWorkstation) {
		this.lastWorkstation = lastWorkstation;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}
}
