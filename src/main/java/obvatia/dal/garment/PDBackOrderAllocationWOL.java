/*
 * Sums, per stock reservation and stock type, the quantity allocated to back-ordered work order
 * lines.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The back-order quantities of stock reservations allocated to work order lines (BACKORDERALLOCATIONWOL). */
@Repository
public class PDBackOrderAllocationWOL {

	/** The quantity of the stock reservation allocated to back-ordered work order lines of the stock type. */
	public long getQtyAllocatedForBackOrderWOL(long stockReservationPerGradeID, int stockType) throws ServerArchipelException {
		// The SUM is taken over every line's row for the reservation and type, with 0 as the
		// default when there are none.
		return DbUtils.queryLong(0, "select sum(QUANTITY) from BACKORDERALLOCATIONWOL where STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?",
				stockReservationPerGradeID, stockType);
	}
}
