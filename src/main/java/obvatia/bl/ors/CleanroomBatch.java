/*
 * Persistent cleanroom batch with a status, internal cart, repair flag, treatment type and batch
 * number, plus two enums naming validation outcomes for items and customers. The enums carry no
 * logic; IOrsMgr's validate methods return them.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.TreatmentType;

public class CleanroomBatch extends PersistentObject {

	/**
	 * Raw int status, 0 until set; no values are defined here.
	 */
	private int batchStatus;
	private Cart internalCart;
	private boolean repairBatch;
	private TreatmentType treatmentType;
	/**
	 * Separate from the inherited ID; nothing here ties the two together.
	 */
	private long cleanRoomBatchNumber;

	public CleanroomBatch() {
	}

	public CleanroomBatch(long id) {
		super(id);
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public Cart getInternalCart() {
		return internalCart;
	}

	public void setInternalCart(Cart internalCart) {
		this.internalCart = internalCart;
	}

	public boolean isRepairBatch() {
		return repairBatch;
	}

	public void setRepairBatch(boolean repairBatch) {
		this.repairBatch = repairBatch;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public long getCleanRoomBatchNumber() {
		return cleanRoomBatchNumber;
	}

	public void setCleanRoomBatchNumber(long cleanRoomBatchNumber) {
		this.cleanRoomBatchNumber = cleanRoomBatchNumber;
	}

	/** Result of validating an outscanned item against a cleanroom batch. */
	public enum ItemValidation {
		/**
		 * ERROR sits apart from the specific outcomes; IOrsMgr returns a List of these, so one
		 * scan can report several at once.
		 */
		ITEM_OK, DIFFERENT_BATCH, CUSTOMER_NOT_IN_BATCH, UNEXPECTED_ITEM, STERILIZATION_REQUIRED, EXISTS_FLEXIBLE_STORAGE, ERROR
	}

	/** Result of validating a customer for a cleanroom batch. */
	public enum CustomerValidation {
		/**
		 * NO_ERROR is the only success value; every other constant names a refusal.
		 */
		NO_ERROR, ERROR_FOR_MARKET_SEGMENT, ERROR_BATCH_SELECTED_CUSTOMER_RESTRICTIVE_RULE, ERROR_BATCH_DEDICATED_TO_ANOTHER_DEBTOR,
		ERROR_BATCH_DEDICATED_TO_ANOTHER_CUSTOMER, ERROR_BATCH_DEDICATED_TO_ANOTHER_DEPARTMENT, ERROR_BATCH_DEDICATED_TO_ANOTHER_CONSUMPTION_POINT
	}
}
