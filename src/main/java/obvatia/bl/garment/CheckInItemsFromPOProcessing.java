/*
 * Handles purchase-order check-in in steps that share one check-in location. First,
 * checkInItemsInStockFromPO receives the newly arrived quantity of each line into that location.
 * Next, the monitor methods work on that stock: correctCheckedInQuantities adjusts a reception and
 * its order line by the difference, prepareWOsBasedOnCheckedInQuantities reserves stock for work
 * order lines, and putAwayItemsBasedOnCheckedInQuantities moves quantities out of the check-in
 * location. Stock changes go through StockRoomService.correctStockReservation, and counters are
 * updated by direct SQL.
 */
package obvatia.bl.garment;

import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ServerArchipelException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The check-in of purchase orders: received quantities go into the stock room's check-in
 * location first; from the check-in monitor they are corrected, reserved for work order lines or
 * put away into the locations of their stock.
 */
@Service
public class CheckInItemsFromPOProcessing {

	private ReceiveItemsInStockProcessing receiveItemsInStockProcessing;
	private StockRoomService stockRoomService;
	private GarmentService garmentService;
	private PDWorkOrderLineReservation pdWorkOrderLineReservation;

	/**
	 * Receives the quantity of each line (what it now holds as received beyond the line's
	 * received quantity in the database) into the check-in location, in the line's grade, else the grade
	 * of new garments (as the shuttle import receives a line); false when nothing was received.
	 */
	public boolean checkInItemsInStockFromPO(PurchaseOrderHeader purchaseOrderHeader, StockRoom stockroom, StockRoomLocation checkinLocation,
			List<DTOPurchaseOrderLine> lines, long reasonCodeID, long receiptNumber, String supplierDelNoteNumber) throws ServerArchipelException {
		// Becomes true only when at least one line actually reaches receiveItemIntoStockPO.
		boolean received = false;
		for (DTOPurchaseOrderLine line : lines) {
			// The new quantity is what the line now reports minus what the database already holds,
			// with 0 passed as the fallback. For example, 10 reported against 6 stored gives 4 to
			// receive.
			int quantity = line.getQuantityReceived() - (int) DbUtils.queryLong(0, "select nvl(QUANTITYRECEIVED, 0) from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?",
					line.getPurchaseOrderLineID());
			// Nothing is received for lines at or below zero, or for unique items, and such lines
			// do not set received.
			if (quantity <= 0 || line.isUniqueItem()) {
				continue;
			}
			// The map from location ID to quantity has a single entry, so the whole quantity goes
			// into the check-in location.
			Map<Long, Integer> locations = new HashMap<>();
			locations.put(checkinLocation.getID(), quantity);
			// A grade ID of 0 or below falls back to the grade for new garments, which is looked
			// up again for each such line.
			receiveItemsInStockProcessing.receiveItemIntoStockPO(false, false, null, stockroom.getID(),
					line.getQualityGradeID() > 0 ? line.getQualityGradeID() : garmentService.getQualityGradeForNewGarment().getID(), reasonCodeID, false, -1, locations,
					false, null, purchaseOrderHeader.getID(), line.getPurchaseOrderLineID(), null, supplierDelNoteNumber);
			received = true;
		}
		return received;
	}

	/** Sets the received quantities of the receptions to the corrected ones, in stock and on their purchase order lines. */
	public void correctCheckedInQuantities(StockRoomLocation checkinLocation, long reasonCodeID, List<DTOCheckinMonitorCorrections> lines)
			throws ServerArchipelException {
		for (DTOCheckinMonitorCorrections line : lines) {
			// The quantity the reception currently records, with 0 passed as the fallback.
			int before = (int) DbUtils.queryLong(0, "select QUANTITY from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?", line.getReceiveInStockHistoryID());
			// If the history holds 5 and the correction says 3, the difference is -2. A difference
			// of 0 skips the line entirely.
			int difference = line.getQuantity() - before;
			if (difference == 0) {
				continue;
			}
			// Finds the smallest reservation ID for the reception's product, size and grade in the
			// check-in location's stock room, with -1 passed as the fallback.
			long srgID = DbUtils.queryLong(-1, "select min(srg.STOCKRESERVATIONPERGRADE_ID) from RECEIVEINSTOCKHISTORY rsh, STOCKRESERVATIONPERGRADE srg, "
					+ "STOCKDEFINITIONPERITEM sdi, STOCKROOMLOCATION srl where rsh.RECEIVEINSTOCKHISTORY_ID = ? and srl.STOCKROOMLOCATION_ID = ? and sdi.STOCKROOM_ID = "
					+ "srl.STOCKROOM_ID and sdi.PRODUCT_LINK_ID = rsh.PRODUCT_ID and sdi.SIZEDEFINITION_LINK_ID = rsh.SIZEDEFINITION_ID and srg.STOCKDEFINITIONPERITEM_ID = "
					+ "sdi.STOCKDEFINITIONPERITEM_ID and srg.QUALITYGRADE_ID = rsh.QUALITYGRADE_ID", line.getReceiveInStockHistoryID(), checkinLocation.getID());
			// If no reservation matches, the stock is left unchanged, but the history and the
			// order line below are still updated.
			if (srgID > 0) {
				stockRoomService.correctStockReservation(new StockReservationPerGrade(srgID), difference, reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null,
						checkinLocation.getID(), true);
			}
			// The history row is given the absolute corrected quantity, while the order line below
			// is adjusted by the difference. For example, 12 received with a difference of -2
			// becomes 10.
			DbUtils.update("update RECEIVEINSTOCKHISTORY set QUANTITY = ? where RECEIVEINSTOCKHISTORY_ID = ?", line.getQuantity(), line.getReceiveInStockHistoryID());
			DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) + ? where PURCHASEORDERLINE_ID = ?", difference,
					line.getPurchaseOrderLineID());
		}
	}

	/** Reserves the checked-in stock of the reservation for the work order lines, each for its quantity. */
	public void prepareWOsBasedOnCheckedInQuantities(StockRoomLocation checkinLocation, long purchaseOrderLineID, long stockReservationPerGradeID,
			int typeOfMerchandise, List<DTOCheckinMonitorLinkedWOLines> lines) throws ServerArchipelException {
		// Lines with zero or negative reserved quantities create no reservation.
		for (DTOCheckinMonitorLinkedWOLines line : lines) {
			if (line.getQuantityReserved() <= 0) {
				continue;
			}
			WorkOrderLineReservation wolr = new WorkOrderLineReservation();
			wolr.setWorkOrderLineID(line.getWorkOrderLineID());
			wolr.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
			wolr.setQuantity(line.getQuantityReserved());
			wolr.setStocktype(1);
			// The sequence number is fetched before create, and it is fetched again for every
			// line.
			wolr.setSequenceNumber(pdWorkOrderLineReservation.getLastFreeSequence(line.getWorkOrderLineID()));
			pdWorkOrderLineReservation.create(wolr);
			// nvl treats an empty counter as 0, so the first reservation of 4 sets it to 4.
			DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUERESERVED = nvl(QTYNONUNIQUERESERVED, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ?",
					line.getQuantityReserved(), stockReservationPerGradeID);
		}
	}

	/** Moves the quantities from the check-in location into the locations of the lines. */
	public void putAwayItemsBasedOnCheckedInQuantities(StockRoomLocation checkinLocation, long stockReservationPerGradeID, int typeOfMerchandise,
			long reasonCodeID, List<DTOCheckinMonitorReplenishment> lines) throws ServerArchipelException {
		// A reason code ID of 0 or below means that no ReasonCode is passed to the stock
		// corrections.
		ReasonCode reasonCode = reasonCodeID > 0 ? new ReasonCode(reasonCodeID) : null;
		StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
		for (DTOCheckinMonitorReplenishment line : lines) {
			// A line that targets the check-in location itself is skipped, because taking quantity
			// out and putting it back would cancel out.
			if (line.getQuantity() <= 0 || line.getStockRoomLocationID() == checkinLocation.getID()) {
				continue;
			}
			// The same reservation is reduced in the check-in location first and then raised in
			// the target. Moving 4 books -4 there and +4 in the line's location.
			stockRoomService.correctStockReservation(srg, -line.getQuantity(), reasonCode, checkinLocation.getID(), true);
			stockRoomService.correctStockReservation(srg, line.getQuantity(), reasonCode, line.getStockRoomLocationID(), true);
		}
	}
}
