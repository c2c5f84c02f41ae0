/*
 * Sums, per stock reservation and stock type, the quantity allocated to back-ordered work order
 * line emblems.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The back-order quantities of stock reservations allocated to the emblems of work order lines (BACKORDERALLOCATIONWOLE). */
@Repository
public class PDBackOrderAllocationWOLE {

	/** The quantity of the stock reservation allocated to back-ordered emblems of the stock type. */
	public long getQtyAllocatedForBackOrderWOLE(long stockReservationPerGradeID, int stockType) throws ServerArchipelException {
		// The SUM covers every emblem's row for the reservation and type, with 0 as the default
		// when no rows exist.
		return DbUtils.queryLong(0, "select sum(QUANTITY) from BACKORDERALLOCATIONWOLE where STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?",
				stockReservationPerGradeID, stockType);
	}
}
