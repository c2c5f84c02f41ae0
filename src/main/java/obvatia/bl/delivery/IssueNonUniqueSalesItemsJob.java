/*
 * Takes a packing note line's delivered quantity out of stock, one stock room location after
 * another, until the quantity is used up. initialize must be called first, since issueItems works
 * only on the fields it sets. For every location that gives items, the stock quantity is lowered
 * and a negative stock transaction is booked under the note's number. The transaction is linked to
 * the line, and the FIFO stock value is reduced by the same amount. Progress is reported per
 * location through the callback and always closed at the end.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Issues non-unique sales items for a packing note line from the stock reservation: the line's delivered quantity is taken from the given stock
 * room locations in their order (each holding getNoOfItemsStocked()), as the packing note processor does for picked lines: per location the stock
 * quantity is decreased, a negative stock transaction of the delivery note's reason code is booked and linked to the line, and the FIFO value is
 * reduced.
 */
@Service
@Scope("prototype")
public class IssueNonUniqueSalesItemsJob implements MethodObject {

	/**
	 * Read when the instance is created, so it is the session current at that moment. The
	 * prototype scope gives each job its own instance and so its own session. endProcess reports
	 * against this session.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private StockRoomService stockRoomService;
	private PDStockQuantity pdStockQuantity;
	private PDStockTransaction pdStockTransaction;
	private PDReasonCode pdReasonCode;
	private CallbackObject co;
	private StockReservationPerGrade srpg;
	private List<?> stockRoomLocations;
	private PackingNoteLine pnl;

	/** Must be called before issueItems. */
	public void initialize(CallbackObject co, StockReservationPerGrade srpg, List<?> stockRoomLocations, PackingNoteLine pnl) {
		this.co = co;
		this.srpg = srpg;
		this.stockRoomLocations = stockRoomLocations;
		this.pnl = pnl;
	}

	public void issueItems() throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(co);
		try {
			proxyPL.startProcess();
			// The bar has one unit per location, but only locations that actually issue items
			// increment it below. The bar can therefore end short of full.
			proxyPL.setNoOfUnitsBar(stockRoomLocations == null ? 0 : stockRoomLocations.size());
			// May be null; then -1 is passed as the reason code ID to the stock transaction.
			ReasonCode reasonCode = pdReasonCode.getReasonCodeForDeliveryNote();
			// -1 when the line's packing note is not found. The same value is then booked as the
			// note number on every transaction.
			long noteNumber = DbUtils.queryLong(-1, "select PN.NOTENUMBER from PACKINGNOTE PN, PACKINGNOTELINE PNL where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
					+ " and PNL.PACKINGNOTELINE_ID = ?", pnl.getID());
			Date deliveryDate = DbUtils.queryRows("select PN.DELIVERYDATE from PACKINGNOTE PN, PACKINGNOTELINE PNL where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
					+ " and PNL.PACKINGNOTELINE_ID = ?", pnl.getID()).stream().findFirst().map(r -> DbUtils.asDate(r[0])).orElse(null);
			// The note's delivery date is used for the transactions, or the current date when the
			// note has none.
			if (deliveryDate == null) {
				deliveryDate = new Date(System.currentTimeMillis());
			}
			long qtyToIssue = pnl.getDeliveredAmount();
			for (Object o : stockRoomLocations == null ? List.of() : stockRoomLocations) {
				if (qtyToIssue <= 0) {
					break;
				}
				StockRoomLocation srl = (StockRoomLocation) o;
				// Example: delivered 10, with locations holding 4, 0 and 8. The first issues 4 and
				// leaves 6, the second gives 0 and is skipped, and the third issues 6. The loop
				// then stops at the next check, since nothing is left.
				int qty = (int) Math.min(qtyToIssue, srl.getNoOfItemsStocked());
				if (qty <= 0) {
					continue;
				}
				qtyToIssue -= qty;
				// Stock is lowered before the transaction is booked. The transaction gets the
				// negative quantity, and the same negative amount links it to the line, while the
				// FIFO reduction takes the positive quantity.
				pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpg.getID(), srl.getID(), qty, false);
				long stockTransID = stockRoomService.createOrStoreStockTransaction(srpg.getID(), reasonCode == null ? -1 : reasonCode.getID(), -qty, false, 50L,
						false, deliveryDate, ABSDateUtils.getTimestampForDateWithSystemTime(deliveryDate), srl.getID(), -1, noteNumber, "");
				pdStockTransaction.updateStockTransaction(stockTransID, -999L, srpg.getID(), noteNumber, 12);
				stockRoomService.createPackingNoteStockTrans(stockTransID, pnl, -qty);
				stockRoomService.decreaseStockValueFifo(srpg, qty, 6, null, Long.valueOf(noteNumber), -1L);
				proxyPL.incrementBar();
			}
		} finally {
			// In finally, so the progress display is closed even when a lookup or booking throws.
			proxyPL.endProcess(session);
		}
	}
}
