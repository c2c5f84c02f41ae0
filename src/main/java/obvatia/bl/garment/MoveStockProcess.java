/*
 * Moves stock by writing database rows directly through DbUtils. moveStock re-links the selected
 * stock definitions to another customer and ownership. moveCWSStock shifts unique items and
 * non-unique quantities from one stock room location to another. moveStockQuickScan relocates
 * scanned unique items. Apart from the two service fields, no state is kept between calls;
 * moveCWSStock books its quantity changes through stockRoomService, and moveStockQuickScan reloads
 * the moved items through uniqueItemLoadService.
 */
package obvatia.bl.garment;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLoadService;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Moves stock: between the stock of customers and the laundry's own stock (the stock definitions
 * of the selection get the new customer relation and ownership), and within a stock room from
 * one location to another (unique items, and the non-unique quantities of the selection). A test
 * run only counts what would be moved.
 */
@Service
@Scope("prototype")
public class MoveStockProcess {

	/**
	 * Books the non-unique quantity corrections in moveCWSStock.
	 */
	private StockRoomService stockRoomService;
	/**
	 * Loads the items that moveStockQuickScan returns.
	 */
	private UniqueItemLoadService uniqueItemLoadService;

	/** Moves the selected stock definitions (stock rooms, products and sizes in the ranges, of the stock customer) to the new customer relation; the number moved. */
	public int moveStock(CallbackObject progress, long minStockroomID, long maxStockroomID, long minLocationID, long maxLocationID, String minProductCode,
			String maxProductCode, String minSizeCode, String maxSizeCode, int stockType, int stockGrade, boolean stockCustRelated, boolean stockCustOwned,
			long stockCustomerNo, boolean overflowLocation, boolean changeCustRelated, boolean changeCustOwned, boolean generalStock, long changeCustomerNo,
			long reasonCodeID, boolean testRun) throws ServerArchipelException {
		// A null product or size bound falls back to the row's own code through nvl, so that end
		// of the range matches everything. Example: with minProductCode null and maxProductCode
		// 'B', a product passes when its code is at most 'B'. Ownership is compared as 'Y' or 'N',
		// and a missing flag counts as 'N'. The customer filter applies only when stockCustRelated
		// is true.
		List<Long> ids = DbUtils.queryLongs("select sdi.STOCKDEFINITIONPERITEM_ID from STOCKDEFINITIONPERITEM sdi, PRODUCT p, SIZEDEFINITION sd where "
				+ "p.PRODUCT_ID = sdi.PRODUCT_LINK_ID and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and sdi.STOCKROOM_ID between ? and ? "
				+ "and p.CODE between nvl(?, p.CODE) and nvl(?, p.CODE) and sd.CODE between nvl(?, sd.CODE) and nvl(?, sd.CODE) and nvl(sdi.CUSTOMEROWNED, 'N') = ? "
				+ "and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?)", minStockroomID, maxStockroomID, minProductCode, maxProductCode, minSizeCode, maxSizeCode,
				stockCustOwned ? "Y" : "N", stockCustRelated ? "Y" : "N", stockCustomerNo);
		// A test run skips every update, so the count returned is what would have been moved.
		if (!testRun) {
			for (long id : ids) {
				// With a null progress the loop never stops early. Once the process has ended, the
				// remaining definitions stay unchanged, but the count still covers the whole
				// selection.
				if (progress != null && progress.isProcessEnded()) {
					break;
				}
				// General stock clears the customer link to null instead of writing
				// changeCustomerNo; ownership is written as 'Y' or 'N'.
				DbUtils.update("update STOCKDEFINITIONPERITEM set CUSTOMEROWNED = ?, CUSTOMER_LINK_ID = ? where STOCKDEFINITIONPERITEM_ID = ?",
						changeCustOwned ? "Y" : "N", generalStock ? null : changeCustomerNo, id);
			}
		}
		return ids.size();
	}

	/**
	 * Moves the unique items (those given, else all in the location when moveCompletely) and the
	 * non-unique stock quantities given (or all, when moveCompletely) from the location to the other one.
	 */
	public void moveCWSStock(CallbackObject progress, long fromStockRoomLocationID, boolean moveCompletely, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGradeType, int stockType, boolean stockCustomerRelated, boolean stockCustomerOwned,
			boolean generalStock, long stockRelatedCustomerID, long toStockRoomLocationID, boolean overflowLocation, boolean changeGrade,
			QualityGrade newQualityGrade, long reasonCodeID, boolean testRun, List<Long> uniqueItemsIDs, List<?> nonUniqueItems, boolean isFromLocTypeService,
			boolean isToLocTypeService, boolean calledFromCheckInMonitor) throws ServerArchipelException {
		// A test run returns before any change.
		if (testRun) {
			return;
		}
		// Unique item IDs given by the caller take precedence. Without them, moveCompletely loads
		// every unique item in the source location; with neither, no unique item moves.
		List<Long> items = uniqueItemsIDs != null && !uniqueItemsIDs.isEmpty() ? uniqueItemsIDs : moveCompletely
				? DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMFIXEDINFO where STOCKROOMLOCATION_ID = ?", fromStockRoomLocationID) : new ArrayList<>();
		for (long id : items) {
			// The grade changes only when changeGrade is set and a new grade is given. Otherwise
			// the parameter is null and nvl keeps the current QUALITYGRADE_ID.
			DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ?, QUALITYGRADE_ID = nvl(?, QUALITYGRADE_ID) where UNIQUEITEM_ID = ?",
					toStockRoomLocationID, changeGrade && newQualityGrade != null ? newQualityGrade.getID() : null, id);
		}
		// A reasonCodeID of zero or less books the corrections without a reason code.
		ReasonCode reasonCode = reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null;
		List<Object[]> quantities = new ArrayList<>();
		// Non-unique entries given by the caller take precedence over moveCompletely, just as for
		// unique items. Each entry must be a StockQuantity, or the cast throws.
		if (nonUniqueItems != null && !nonUniqueItems.isEmpty()) {
			for (Object o : nonUniqueItems) {
				StockQuantity sq = (StockQuantity) o;
				// Each row holds the reservation-per-grade ID and the quantity, the same shape the
				// query below returns, so one loop handles both sources.
				quantities.add(new Object[] {DbUtils.idOf(sq.getStockReservationPerGrade()), sq.getQtyNonUnique()});
			}
		} else if (moveCompletely) {
			// Only positive quantities in the source location are read.
			quantities = DbUtils.queryRows("select STOCKRESERVATIONPERGRADE_ID, QTYNONUNIQUE from STOCKQUANTITY where STOCKROOMLOCATION_ID = ? and QTYNONUNIQUE > 0",
					fromStockRoomLocationID);
		}
		for (Object[] q : quantities) {
			StockReservationPerGrade srg = new StockReservationPerGrade(DbUtils.asLong(q[0]));
			int qty = (int) DbUtils.asLong(q[1]);
			// The same reservation is booked down at the source and up at the target, so its total
			// stays the same. Example: qty 5 books -5 at the from location, then +5 at the to
			// location.
			stockRoomService.correctStockReservation(srg, -qty, reasonCode, fromStockRoomLocationID, true);
			stockRoomService.correctStockReservation(srg, qty, reasonCode, toStockRoomLocationID, true);
		}
	}

	/** Moves the scanned unique items into the location; the items moved. */
	public List<UniqueItem> moveStockQuickScan(CallbackObject progress, long toStockRoomLocationID, long reasonCodeID, List<Long> uniqueItemsIDs,
			boolean isFromLocTypeService) throws ServerArchipelException {
		// An update that touches no row, such as one for an unknown ID, leaves that item out of
		// the result, so the result can be shorter than the input. A null ID list throws at the
		// loop.
		List<UniqueItem> moved = new ArrayList<>();
		for (long id : uniqueItemsIDs) {
			if (DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ? where UNIQUEITEM_ID = ?", toStockRoomLocationID, id) > 0) {
				moved.add(uniqueItemLoadService.getUniqueItem(id));
			}
		}
		return moved;
	}
}
