/*
 * Takes a quantity issued from back orders off the work order line's back-order allocation. It
 * then takes the same quantity off the matching stock reservation counter and the line's
 * reservation. Every subtraction is floored at zero, and a NULL counts as zero.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The stock side of an issue from a stock delivery order's back orders: the issued quantity is no
 * longer allocated to the line's back order, nor reserved for it in stock (as unique items, those
 * with modifications, or non-unique ones).
 */
@Service
public class IssueFromSDOBackOrdersProcessing {

	public void updateStockForBackOrders(WorkOrderLine workOrderLine, int quantity, long uniqueItemID, boolean fromModifiedStock, boolean isGeneratedQty)
			throws ServerArchipelException {
		// A positive uniqueItemID means a unique item (stock type 2). Any other value means
		// non-unique stock (type 1).
		int stockType = uniqueItemID > 0 ? 2 : 1;
		// greatest(..., 0) keeps the allocation from going below zero when more is issued than was
		// on back order. For example, 5 issued against 3 leaves 0.
		DbUtils.update("update BACKORDERALLOCATIONWOL set QUANTITY = greatest(nvl(QUANTITY, 0) - ?, 0) where WORKORDERLINE_ID = ? and STOCKTYPE = ?",
				quantity, workOrderLine.getID(), stockType);
		// The counter to lower depends on the stock: QTYNONUNIQUERESERVED for non-unique stock,
		// QTYUNIQUEWITHMODIFRESERVED for a unique item from modified stock, and QTYUNIQUERESERVED
		// for any other unique item.
		String column = uniqueItemID <= 0 ? "QTYNONUNIQUERESERVED" : fromModifiedStock ? "QTYUNIQUEWITHMODIFRESERVED" : "QTYUNIQUERESERVED";
		// Only the reservation with the lowest ID for this line and stock type is affected. -1 is
		// passed as the fallback when there is none.
		long srgID = DbUtils.queryLong(-1, "select min(STOCKRESERVATIONPERGRADE_ID) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ? and STOCKTYPE = ?",
				workOrderLine.getID(), stockType);
		// Without a reservation, only the back-order allocation above is changed.
		if (srgID > 0) {
			DbUtils.update("update STOCKRESERVATIONPERGRADE set " + column + " = greatest(nvl(" + column + ", 0) - ?, 0) where STOCKRESERVATIONPERGRADE_ID = ?",
					quantity, srgID);
			DbUtils.update("update WORKORDERLINERESERVATION set QUANTITY = greatest(nvl(QUANTITY, 0) - ?, 0) where WORKORDERLINE_ID = ? and STOCKTYPE = ? "
					+ "and STOCKRESERVATIONPERGRADE_ID = ?", quantity, workOrderLine.getID(), stockType, srgID);
		}
	}
}
