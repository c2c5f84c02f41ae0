/*
 * Answers two lookups on the batch sort rows of a garment batch: which box an item was sorted
 * into, and whether any row of the batch belongs to a customer.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The items of the garment batches and the box each is sorted into (GARMENTBATCHSORT). */
@Repository
public class PDGarmentBatchSort {

	/** The box of the item in the batch; 0 when it is not sorted into one. */
	public int getBoxNumberInBatchForId(long batchID, long itemID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select BOXNUMBER from GARMENTBATCHSORT where GARMENTBATCH_ID = ? and UNIQUEITEM_ID = ?", batchID, itemID);
	}

	public boolean isCustomerScannedInBatch(long batchID, long customerID) throws ServerArchipelException {
		// count(*) always yields one row, so a customer with no rows in the batch gives 0 and
		// false.
		return DbUtils.queryLong(0, "select count(*) from GARMENTBATCHSORT where GARMENTBATCH_ID = ? and CUSTOMER_ID = ?", batchID, customerID) > 0;
	}
}
