/*
 * Counts the containers read in a multi-read scan batch and returns the count paired with the
 * batch id.
 */
package obvatia.dal.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.IPersistenceDelegateBasic;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The containers read in multi-read scan batches (MULTIREADSCANBATCHCONTKNT). */
@Repository
public class PDMultiReadScanBatchContKnt implements IPersistenceDelegateBasic {

	/** The number of distinct containers read in the batch. */
	public DTONumber getNoOfContainersScannedInOutscanPool(long multiReadScanBatchID) throws ServerArchipelException {
		// count(distinct) counts a container read more than once in the batch only once; the 0 is
		// queryLong's default.
		return new DTONumber(multiReadScanBatchID,
				DbUtils.queryLong(0L, "select count(distinct CONTAINER_ID) from MULTIREADSCANBATCHCONTKNT where MULTIREADSCANBATCH_ID = ?", multiReadScanBatchID));
	}
}
