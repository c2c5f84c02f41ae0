/*
 * Keeps the back-order quantities of work order lines and of their emblems against stock
 * reservations, in BACKORDERALLOCATIONWOL and BACKORDERALLOCATIONWOLE. Both tables have one row
 * per owner, reservation and stock type. The synchronize methods set a row's quantity, creating
 * the row when it is missing. The decrease methods take a requested quantity off an owner's rows
 * and return the part they could not cover, for the caller to take off stock reservations instead.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/**
 * The back orders of advanced purchasing: what a work order line (BACKORDERALLOCATIONWOL) or an
 * emblem of it (BACKORDERALLOCATIONWOLE) still needs of a stock reservation of the purchase stock
 * room, per stock type (1 non-unique, 2 unique).
 */
@Service
public class BackOrderProcessing {

	/** Sets the line's back order on the reservation to the quantity (a new one when it has none). */
	public void synchronizeBackOrderWOL(boolean unique, long workOrderLineID, StockReservationPerGrade srpg, int quantity, QualityGrade grade,
			boolean forceRecalculation) throws ServerArchipelException {
		// A unique item maps to stock type 2 and any other to stock type 1. The row is keyed on
		// the line, the reservation and this type.
		synchronize("BACKORDERALLOCATIONWOL", "WORKORDERLINE_ID", workOrderLineID, srpg, unique ? 2 : 1, quantity);
	}

	public void synchronizeBackOrderWOLE(boolean unique, long workOrderLineEmblemID, StockReservationPerGrade srpg, int quantity, QualityGrade grade)
			throws ServerArchipelException {
		synchronize("BACKORDERALLOCATIONWOLE", "WORKORDERLINEEMBLEM_ID", workOrderLineEmblemID, srpg, unique ? 2 : 1, quantity);
	}

	private void synchronize(String table, String column, long id, StockReservationPerGrade srpg, int stockType, int quantity) throws ServerArchipelException {
		// The code tries an update first and inserts only when no row matched. Each owner,
		// reservation and stock type therefore ends up with a single row, set to the new quantity
		// rather than added to it.
		if (DbUtils.update("update " + table + " set QUANTITY = ? where " + column + " = ? and STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?", quantity, id,
				srpg.getID(), stockType) == 0) {
			DbUtils.update("insert into " + table + " (" + column + ", STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, QUANTITY) values (?, ?, ?, ?)", id, srpg.getID(),
					stockType, quantity);
		}
	}

	/** Takes up to the quantity off the line's back orders; what is left of the quantity (to take off its stock reservations). */
	public int decreaseBackOrderWOLQuantityReserved(long workOrderLineID, int quantity) throws ServerArchipelException {
		return decrease("BACKORDERALLOCATIONWOL", "WORKORDERLINE_ID", workOrderLineID, quantity);
	}

	public int decreaseBackOrderWOLEQuantityReserved(long workOrderLineEmblemID, int quantity) throws ServerArchipelException {
		return decrease("BACKORDERALLOCATIONWOLE", "WORKORDERLINEEMBLEM_ID", workOrderLineEmblemID, quantity);
	}

	private int decrease(String table, String column, long id, int quantity) throws ServerArchipelException {
		// The owner's rows are summed with 0 as the default.
		int onBackOrder = (int) DbUtils.queryLong(0, "select sum(QUANTITY) from " + table + " where " + column + " = ?", id);
		// Example: a request of 5 against back orders of 2 and 4 (total 6) takes 5 and returns 0.
		// A request of 8 takes all 6 and returns 2.
		int taken = Math.min(quantity, onBackOrder);
		int left = taken;
		// Rows are consumed in whatever order the database returns them. Rows with nothing left
		// are skipped.
		for (Object[] row : DbUtils.queryRows("select STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, QUANTITY from " + table + " where " + column + " = ? and QUANTITY > 0",
				id)) {
			if (left <= 0) {
				break;
			}
			// Each row gives up at most what it holds. With 5 to take and rows of 2 and 4, the
			// first row gives 2 and the second gives 3.
			int take = (int) Math.min(left, DbUtils.asLong(row[2]));
			DbUtils.update("update " + table + " set QUANTITY = QUANTITY - ? where " + column + " = ? and STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?", take,
					id, row[0], row[1]);
			left -= take;
		}
		// The result comes from taken, not from left. left only controls how far the loop goes.
		return quantity - taken;
	}
}
