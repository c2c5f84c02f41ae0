/*
 * Adds, receives, cancels and removes lines of a shipment list in SHIPMENTLISTLINE through direct
 * SQL, and resolves scanned OR pack codes through pdUniqueORPack. Scanning a work order or a pack
 * builds a line through addLine. Receiving marks matching lines. Cancelling keeps a line but flags
 * it, while the delete methods remove the row outright. Lines flagged as cancelled are ignored by
 * the duplicate check for work orders and by receiving.
 */
package obvatia.bl.garment;

import obvatia.bl.ors.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The shipment lists between business units: the work orders and OR packs scanned onto a list
 * (SHIPMENTLISTLINE, per transport unit), received at the other end, or taken off again.
 */
@Service
public class ShipmentProcedures {

	private PDUniqueORPack pdUniqueORPack;

	/**
	 * Draws the new line's ID from SEQ_SHIPMENTLISTLINE before inserting, so it can be returned. A
	 * business unit ID of zero or less is written as null. Callers pass either a work order ID or
	 * a unique item ID and leave the other null.
	 */
	private long addLine(long shipmentListId, Long workOrderID, Long uniqueItemID, long shipToBUId, long shipByBUId, int transportUnitNo) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1, "select SEQ_SHIPMENTLISTLINE.nextval from DUAL");
		DbUtils.update("insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SHIPMENTLIST_ID, WORKORDER_ID, UNIQUEITEM_ID, SHIPTOBU_ID, SHIPBYBU_ID, TRANSPORTUNITNO) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", id, shipmentListId, workOrderID, uniqueItemID, shipToBUId > 0 ? shipToBUId : null,
				shipByBUId > 0 ? shipByBUId : null, transportUnitNo);
		return id;
	}

	/** Puts the work order (by its number) supplied from the stock room on the list; the IDs of the lines made (none when it is unknown or on the list already). */
	public List<Long> scanWOForShipmentList(String idCode, long shipmentListId, long shipToBUId, long supplyingStockRoomId, int transportUnitNo)
			throws ServerArchipelException {
		List<Long> lines = new ArrayList<>();
		// Trims the scanned code, and a stock room ID of zero or less turns the room filter off.
		// The lowest matching ID wins when several work orders share the number, and -1 comes back
		// when none matches.
		long workOrderID = DbUtils.queryLong(-1, "select min(WORKORDER_ID) from WORKORDER where WORKORDERNUMBER = ? and (? <= 0 or PROCESSINGSTOCKROOM_ID = ?)",
				idCode.trim(), supplyingStockRoomId, supplyingStockRoomId);
		// A cancelled line for the same work order does not count here, so a work order whose line
		// was cancelled can be scanned onto the list again.
		if (workOrderID > 0 && DbUtils.queryLong(0, "select count(*) from SHIPMENTLISTLINE where SHIPMENTLIST_ID = ? and WORKORDER_ID = ? "
				+ "and nvl(CANCELLED, 'N') = 'N'", shipmentListId, workOrderID) == 0) {
			// Passes -1 as the shipping business unit, which addLine stores as null.
			lines.add(addLine(shipmentListId, workOrderID, null, shipToBUId, -1, transportUnitNo));
		}
		return lines;
	}

	/** Puts the OR pack on the list; the line's ID, or -1 when the pack is unknown. */
	public long scanORPackForAddToShipmentList(String idCode, long shipmentListId, long shipToBUId, long shipByBUId, int transportUnitNo) throws ServerArchipelException {
		UniqueORPack pack = pdUniqueORPack.getUniqueORPackByPrimaryID(idCode);
		return pack == null ? -1 : addLine(shipmentListId, null, pack.getID(), shipToBUId, shipByBUId, transportUnitNo);
	}

	/** Receives the OR pack of the list; false when it is not on it. */
	public boolean scanORPackForReceiveShipmentList(String idCode, long shipmentListId, long shipByBUId) throws ServerArchipelException {
		UniqueORPack pack = pdUniqueORPack.getUniqueORPackByPrimaryID(idCode);
		// The null check on pack runs first, so getID is never called on a missing pack. Every
		// uncancelled line of the pack on this list is marked, and true means at least one row
		// changed.
		return pack != null && DbUtils.update("update SHIPMENTLISTLINE set RECEIVED = 'Y' where SHIPMENTLIST_ID = ? and UNIQUEITEM_ID = ? "
				+ "and nvl(CANCELLED, 'N') = 'N'", shipmentListId, pack.getID()) > 0;
	}

	public void deleteItemFromShipmentList(long issueHistoryId, long shipmentListLineId) throws ServerArchipelException {
		// Removes the row itself, unlike cancelItemFromShipmentListOR, which keeps it flagged.
		DbUtils.update("delete from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ?", shipmentListLineId);
	}

	/** Takes the OR pack off the list (the list number and transport unit are only shown to the user). */
	public void deleteItemFromShipmentListOR(DTOShipmentListLineORPack pack, String shipmentListNoAndTransportUnit) throws ServerArchipelException {
		DbUtils.update("delete from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ?", pack.getShipmentListLineID());
	}

	/** Cancels the lines of the OR packs: they stay on the list as cancelled. */
	public void cancelItemFromShipmentListOR(List<DTOShipmentListLineORPack> packs) throws ServerArchipelException {
		// Runs one update per pack; an empty list changes nothing, and a line that is already
		// cancelled is simply set again.
		for (DTOShipmentListLineORPack pack : packs) {
			DbUtils.update("update SHIPMENTLISTLINE set CANCELLED = 'Y' where SHIPMENTLISTLINE_ID = ?", pack.getShipmentListLineID());
		}
	}

	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException {
		// Runs the same code lookup the scan methods use, without touching any shipment list.
		return pdUniqueORPack.getUniqueORPackByPrimaryID(idCode);
	}
}
