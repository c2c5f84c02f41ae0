/*
 * Counts for one batch: the delivery notes whose customer has no box reservation in the batch, and
 * the total number of boxes reserved in it.
 */
package obvatia.dal.pwb;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDReserveBoxesInBatch {

	public int getNumberOfCDNsInBatchWithoutReservations(long batchID) throws ServerArchipelException {
		// Each note counts on its own, so two notes of a customer without a reservation add 2.
		return (int) DbUtils.queryLong(0, "select count(*) from CLIENTDELIVERYNOTE CDN where CDN.BATCH_ID = ? and not exists (select 1 from RESERVEBOXESINBATCH R "
				+ "where R.BATCH_ID = CDN.BATCH_ID and R.CUSTOMER_ID = CDN.CUSTOMER_LINK_ID)", batchID);
	}

	public int getNumberOfReservedBoxesPerBatch(long batchID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select sum(NUMBEROFBOXES) from RESERVEBOXESINBATCH where BATCH_ID = ?", batchID);
	}
}
