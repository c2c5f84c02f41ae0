/*
 * Pairs an internal batch card ID and a batch cart string with the id kept by PersistentObject;
 * the id constructor passes that id to the base.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;

/**
 * Data of the order picking (OR pack) dialogs: cleanroom batch.
 */
public class DTOCleanroomBatch extends PersistentObject {

	private long internalBatchCardID;
	private String batchCart;

	public DTOCleanroomBatch() {
	}

	public DTOCleanroomBatch(long id) {
		super(id);
	}

	public long getInternalBatchCardID() {
		return internalBatchCardID;
	}

	public void setInternalBatchCardID(long internalBatchCardID) {
		this.internalBatchCardID = internalBatchCardID;
	}

	public String getBatchCart() {
		return batchCart;
	}

	public void setBatchCart(String batchCart) {
		this.batchCart = batchCart;
	}
}
