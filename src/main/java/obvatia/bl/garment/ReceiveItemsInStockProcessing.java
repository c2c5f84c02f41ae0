/*
 * Every public entry resolves what to receive and hands off to receiveUnique or receiveNonUnique.
 * Both share reservation, which finds or makes the stock definition and grade reservation, and
 * both record stock transactions through StockRoomService. With isGenerate, generate draws a fresh
 * ID code per unit and calls back into the same entry point with a one-unit map, so each generated
 * item takes the ordinary unique path. SQL runs through DbUtils in the business unit and locale of
 * the session from ServerSessionMgr.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemLoadService;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTOPrintQueue;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Receives items into stock: into the stock definition and reservation (grade) of the product
 * size in the stock room (made when missing), spread over the locations of the location-quantity
 * map (location -1: the product keeps no passive stock, so only the reservation is counted),
 * with a stock transaction per location. Unique items are put into their location (a scanned ID
 * code that no item has yet is made a new item in stock); a reception from a purchase order also
 * counts the line as received and is kept in RECEIVEINSTOCKHISTORY.
 * The labels of received items are printed by the scanning screens, so their print queues are
 * empty; items generated into stock (isGenerate) get a print queue entry each, with the item (its
 * generated ID code) and the label layout.
 */
@Service
public class ReceiveItemsInStockProcessing {

	/**
	 * Used by reservation and both receive paths to find or create stock definitions and
	 * reservations and to write stock transactions.
	 */
	private StockRoomService stockRoomService;
	/**
	 * Source of ID codes for generated items, one code per generateIdCode(1) call.
	 */
	private ScanService scanService;
	/**
	 * Persists the item built by create and returns the ID that receiveUnique uses for all later
	 * updates.
	 */
	private PDUniqueItem pdUniqueItem;
	private UniqueItemLoadService uniqueItemLoadService;
	private AppServerCache appServerCache;
	/**
	 * Its over-all unique ID setting decides whether itemID searches every business unit or only
	 * the current one.
	 */
	private DatabaseSettingsCache databaseSettingsCache;

	/** Receives one item by its primary ID into the location of the map. */
	private interface ReceiveOne {
		void receive(String primaryID, Map<Long, Integer> stockRoomLocationQuantityMap) throws ServerArchipelException;
	}

	/**
	 * Generates the map's quantity of new unique items in stock: each gets an ID code of the business
	 * unit's generating configuration, which its receipt makes a new item in its location; answers a
	 * print queue entry per item for its label.
	 */
	private ArrayList<PrintQueue> generate(Map<Long, Integer> stockRoomLocationQuantityMap, LabelLayout labelLayout, ReceiveOne receiveOne)
			throws ServerArchipelException {
		ArrayList<PrintQueue> printQueues = new ArrayList<>();
		for (Map.Entry<Long, Integer> entry : stockRoomLocationQuantityMap.entrySet()) {
			// Each unit becomes its own item: a map of {5 -> 2, 8 -> 1} draws three codes and
			// makes three receipts and three print queue entries, in the map's iteration order.
			for (int i = 0; i < entry.getValue(); i++) {
				String primaryID = scanService.generateIdCode(1);
				// The callback gets a one-unit map for this location, so a callback that reaches
				// receiveUnique puts the item exactly there.
				receiveOne.receive(primaryID, Collections.singletonMap(entry.getKey(), 1));
				PrintQueue printQueue = new PrintQueue();
				// The item is looked up by its code only after the receipt, because the receipt is
				// what creates it.
				printQueue.setUniqueItem(uniqueItemLoadService.getUniqueItem(itemID(primaryID)));
				printQueue.setLabelLayout(labelLayout);
				printQueues.add(printQueue);
			}
		}
		return printQueues;
	}

	/** A new item of the product size in stock (pool item, UI status 10, stay 1/10), fixed info with TEMPORARYID and the on-stock date; its ID. */
	private long create(String primaryID, long productID, long sizeDefinitionID, boolean customerOwned, long customerRelatedID, boolean isTemporaryID)
			throws ServerArchipelException {
		Session session = ServerSessionMgr.getCurrentSession();
		UniqueItemPool item = new UniqueItemPool();
		item.setPrimaryID(primaryID);
		item.setProduct(new Product(productID));
		item.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		item.setPoolItem(1);
		item.setBusinessUnit(session.getCurrentBusinessUnit());
		item.setCustomerOwned(customerOwned);
		// Only a positive customer ID links a customer; 0 or -1 leave the item unlinked.
		item.setRelatedCustomer(customerRelatedID > 0 ? new Customer(customerRelatedID) : null);
		item.setStatus(new Status(appServerCache.getStatusID("UI", "10", session.getLocale())));
		item.setStay(new Stay(appServerCache.getStayID(1, 10, session.getLocale())));
		// receiveUnique later writes the location and grade into UNIQUEITEMFIXEDINFO, inserting
		// that row when its update finds none.
		item.setUniqueItemFixedInfo(new UniqueItemFixedInfo());
		item.getUniqueItemFixedInfo().setTemporaryID(isTemporaryID);
		item.getUniqueItemFixedInfo().setLastOnStockDate(new Date());
		return pdUniqueItem.create(item);
	}

	/** The item with the primary ID, of the current business unit unless ID codes are unique over all business units; -1 when none. */
	private long itemID(String primaryID) throws ServerArchipelException {
		// The second parameter short-circuits the filter. With the over-all setting on, 'Y' = 'Y'
		// holds and every business unit is searched; with it off, 'N' = 'Y' fails and only the
		// current unit's BUSINESSUNIT_ID matches.
		return DbUtils.queryLong(-1, "select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? and (? = 'Y' or BUSINESSUNIT_ID = ?)", primaryID,
				databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() ? "Y" : "N", ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID());
	}

	/** Books the non-unique quantities of the map; the reservation's ID. */
	private long receiveNonUnique(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned,
			long customerRelatedID, Map<Long, Integer> stockRoomLocationQuantityMap, long transactionType, long noteNumber) throws ServerArchipelException {
		// The reservation is found or made once and shared by every location in the map.
		long srgID = reservation(stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, customerRelatedID);
		for (Map.Entry<Long, Integer> entry : stockRoomLocationQuantityMap.entrySet()) {
			long locationID = entry.getKey();
			int quantity = entry.getValue();
			// Location rows exist only for positive IDs. The update adds to an existing
			// STOCKQUANTITY row, and a new row is inserted only when it changes nothing; for a
			// location of 0 or less, the && skips both.
			if (locationID > 0 && DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ? "
					+ "and STOCKROOMLOCATION_ID = ?", quantity, srgID, locationID) == 0) {
				DbUtils.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (?, ?, ?, ?)",
						DbUtils.queryLong(-1, "select SEQ_STOCKQUANTITY.nextval from DUAL"), srgID, locationID, quantity);
			}
			// The reservation total and a stock transaction follow for every entry, location -1
			// included: {5 -> 3, -1 -> 2} adds 3 to location 5, adds 5 to the reservation and
			// writes two transactions.
			DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ?", quantity, srgID);
			// Booked as a non-unique movement of this entry's quantity at its location, with the
			// note number passed in (0 when there is none).
			stockRoomService.createOrStoreStockTransaction(srgID, reasonCodeID, quantity, false, transactionType, true, new Date(),
					new Timestamp(System.currentTimeMillis()), -1, locationID, noteNumber, null);
		}
		return srgID;
	}

	/**
	 * Puts the unique item (by ID, else by its primary ID as itemID finds it; a primary ID that no item has yet is made a new item) into the first
	 * location of the map in the grade, in stock (UI status 10, stay 1/10); the reservation's ID.
	 */
	private long receiveUnique(String primaryID, long uniqueItemID, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID,
			long reasonCodeID, boolean customerOwned, long customerRelatedID, Map<Long, Integer> stockRoomLocationQuantityMap, long transactionType,
			long noteNumber, boolean isTemporaryID) throws ServerArchipelException {
		// A positive uniqueItemID wins, and the primary ID is then not looked up at all.
		long itemID = uniqueItemID > 0 ? uniqueItemID : itemID(primaryID);
		// With no item found and no code to create one from, the receipt stops before any database
		// change.
		if (itemID <= 0 && (primaryID == null || primaryID.isBlank())) {
			throw new ServerArchipelException("Unknown item " + primaryID);
		} else if (itemID <= 0) {
			// An unknown code becomes a new item; this is the only place the temporary-ID flag
			// matters.
			itemID = create(primaryID, productID, sizeDefinitionID, customerOwned, customerRelatedID, isTemporaryID);
		} else {
			// An existing item is put back in stock by setting the same status and stay that
			// create gives new items.
			DbUtils.update("update UNIQUEITEM set STATUS_ID = ?, STAY_ID = ? where UNIQUEITEM_ID = ?", appServerCache.getStatusID("UI", "10",
					ServerSessionMgr.getCurrentSession().getLocale()), appServerCache.getStayID(1, 10, ServerSessionMgr.getCurrentSession().getLocale()), itemID);
		}
		// Only the first key the map's iterator yields is used, and its quantity is ignored, since
		// a unique item is one unit. With an empty map, the item gets no location.
		long locationID = stockRoomLocationQuantityMap.isEmpty() ? -1 : stockRoomLocationQuantityMap.keySet().iterator().next();
		// Update first and insert when no fixed-info row exists, so an item ends with this
		// location and grade either way.
		if (DbUtils.update("update UNIQUEITEMFIXEDINFO set STOCKROOMLOCATION_ID = ?, QUALITYGRADE_ID = ? where UNIQUEITEM_ID = ?",
				locationID > 0 ? locationID : null, qualityGradeID, itemID) == 0) {
			DbUtils.update("insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, STOCKROOMLOCATION_ID, QUALITYGRADE_ID) values (?, ?, ?)", itemID,
					locationID > 0 ? locationID : null, qualityGradeID);
		}
		long srgID = reservation(stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, customerRelatedID);
		// Always books one unit, flagged unique, at the chosen location (-1 when the map was
		// empty).
		stockRoomService.createOrStoreStockTransaction(srgID, reasonCodeID, 1, true, transactionType, true, new Date(), new Timestamp(System.currentTimeMillis()),
				-1, locationID, noteNumber, null);
		return srgID;
	}

	/**
	 * Finds or makes the stock definition for stock room, product, size, customer and ownership,
	 * then its reservation for the grade. Unique and non-unique receipts of the same product size
	 * and grade therefore share one reservation.
	 */
	private long reservation(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned, long customerRelatedID)
			throws ServerArchipelException {
		long sdiID = stockRoomService.createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeDefinitionID, customerRelatedID, customerOwned, true);
		return stockRoomService.createOrGetStockReservationPerGrade(sdiID, qualityGradeID, true);
	}

	/**
	 * Parses a note number leniently: the trimmed text must be 1 to 18 digits, so " 0042 " gives
	 * 42, while "12A", "", null or a 19-digit text give 0. Eighteen digits can never overflow a
	 * long.
	 */
	private static long number(String text) {
		return text == null || !text.trim().matches("\\d{1,18}") ? 0 : Long.parseLong(text.trim());
	}

	/**
	 * Books the map's quantities with 0 in place of a note number.
	 */
	public void receiveItemIntoStockNonUniqueWhenNoPO(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes,
			long reasonCodeID, boolean customerOwned, long customerRelatedID, Map<Long, Integer> stockRoomLocationQuantityMap, long stockTransferHeaderID,
			long transactionType, String lotNumber, long stockTransferLineID) throws ServerArchipelException {
		receiveNonUnique(stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerRelatedID, stockRoomLocationQuantityMap,
				transactionType, 0);
	}

	public List<PrintQueue> receiveItemIntoStockUniqueWhenNoPO(boolean isGenerate, String primaryID, long uniqueItemID, long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID,
			Map<Long, Integer> stockRoomLocationQuantityMap, boolean isTemporaryID, Modification modification1, Modification modification2,
			Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID, long transactionType, String supplierDelNoteNumber,
			long stockTransferLineID, long[] fabricCharges) throws ServerArchipelException {
		// Generation replaces uniqueItemID with -1, so each generated code is looked up by itemID
		// and created when no item has it.
		if (isGenerate) {
			return generate(stockRoomLocationQuantityMap, labelLayout,
					(id, map) -> receiveUnique(id, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerRelatedID, map,
							transactionType, number(supplierDelNoteNumber), isTemporaryID));
		}
		// The supplier delivery note becomes the stock transaction's note number through number,
		// so a non-numeric note books 0; no labels are queued on this path.
		receiveUnique(primaryID, uniqueItemID, stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerRelatedID,
				stockRoomLocationQuantityMap, transactionType, number(supplierDelNoteNumber), isTemporaryID);
		return new ArrayList<>();
	}

	/** Receives what an SDO pushed into the stock room: the unique item (forUnique) or the quantities, registered with the stock transfer. */
	public List<PrintQueue> receiveItemIntoStockFromSDOPushNonUnique(boolean forUnique, boolean isGenerate, String primaryID, long stockRoomID, long productID,
			long sizeDefinitionID, long qualityGradeID, long reasonCodeID, boolean customerOwned, long customerRelatedID,
			Map<Long, Integer> stockRoomLocationQuantityMap, boolean isTemporaryID, long stockTransferHeaderID, long transactionType, long stockTransferLineID)
			throws ServerArchipelException {
		if (forUnique && isGenerate) {
			// Generated items come back through this method as single unique receipts, so each one
			// also gets its stock transfer row. No label layout is given, so their print queue
			// entries have none.
			return generate(stockRoomLocationQuantityMap, null,
					(id, map) -> receiveItemIntoStockFromSDOPushNonUnique(true, false, id, stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID,
							customerOwned, customerRelatedID, map, isTemporaryID, stockTransferHeaderID, transactionType, stockTransferLineID));
		}
		if (forUnique) {
			receiveUnique(primaryID, -1, stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerRelatedID,
					stockRoomLocationQuantityMap, transactionType, 0, isTemporaryID);
			// The transfer link is made only for a positive header ID and only for unique items;
			// itemID runs after receiveUnique, so it finds an item that was just created.
			if (stockTransferHeaderID > 0) {
				DbUtils.update("insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, STOCKTRANSFERHEADER_ID, UNIQUEITEM_ID) values (?, ?, ?)",
						DbUtils.queryLong(-1, "select SEQ_STOCKTRANSFERUNIQUEITEM.nextval from DUAL"), stockTransferHeaderID, itemID(primaryID));
			}
		} else {
			// Quantities are booked with note number 0 and are not linked to the stock transfer
			// here.
			receiveNonUnique(stockRoomID, productID, sizeDefinitionID, qualityGradeID, reasonCodeID, customerOwned, customerRelatedID,
					stockRoomLocationQuantityMap, transactionType, 0);
		}
		return new ArrayList<>();
	}

	/**
	 * Receives the items of the purchase order line: the unique item (forUnique) or the quantities
	 * of the map in the line's product size; the line counts them as received and the reception
	 * is kept in the history.
	 */
	public ArrayList<PrintQueue> receiveItemIntoStockPO(boolean forUnique, boolean isGenerate, String primaryID, long stockRoomID, long qualityGradeID,
			long reasonCodeID, boolean customerOwned, long customerID, Map<Long, Integer> stockRoomLocationQuantityMap, boolean isTemporaryID,
			LabelLayout labelLayout, long purchaseOrderID, long lineID, String lotNumber, String supplierDelNoteNumber) throws ServerArchipelException {
		// Reads the line's product and size and its header's order number; the receipt's product
		// and size always come from the line.
		List<Object[]> line = DbUtils.queryRows("select pol.PRODUCT_LINK_ID, pol.SIZEDEFINITION_LINK_ID, poh.PURCHASEORDERNUMBER from PURCHASEORDERLINE pol, PURCHASEORDERHEADER poh "
				+ "where poh.PURCHASEORDERHEADER_ID = pol.PURCHASEORDERHEADER_ID and pol.PURCHASEORDERLINE_ID = ?", lineID);
		// The line is checked before generating, so an unknown line fails before any code is
		// drawn.
		if (line.isEmpty()) {
			throw new ServerArchipelException("Unknown purchase order line " + lineID);
		}
		long productID = DbUtils.asLong(line.get(0)[0]);
		long sizeID = DbUtils.asLong(line.get(0)[1]);
		// A positive count means the grade is marked NEWGARMENT = 'Y' and gives a new-goods
		// receipt; an unknown grade ID or any other flag gives a used-goods receipt.
		long transactionType = DbUtils.queryLong(0, "select count(*) from QUALITYGRADE where QUALITYGRADE_ID = ? and NEWGARMENT = 'Y'", qualityGradeID) > 0
				? StockRoomService.TRANSACTION_RECEIPT_NEW : StockRoomService.TRANSACTION_RECEIPT_USED;
		// The outer call returns straight after generate, so the line is counted and the history
		// written only inside each one-item call: {5 -> 3} raises QUANTITYRECEIVED by 1 three
		// times and writes three history rows.
		if (forUnique && isGenerate) {
			return generate(stockRoomLocationQuantityMap, labelLayout,
					(id, map) -> receiveItemIntoStockPO(true, false, id, stockRoomID, qualityGradeID, reasonCodeID, customerOwned, customerID, map, isTemporaryID,
							labelLayout, purchaseOrderID, lineID, lotNumber, supplierDelNoteNumber));
		}
		int quantity = 0;
		long locationID = -1;
		if (forUnique) {
			// The purchase order number serves as the note number of the stock transaction.
			receiveUnique(primaryID, -1, stockRoomID, productID, sizeID, qualityGradeID, reasonCodeID, customerOwned, customerID, stockRoomLocationQuantityMap,
					transactionType, DbUtils.asLong(line.get(0)[2]), isTemporaryID);
			quantity = 1;
		} else {
			receiveNonUnique(stockRoomID, productID, sizeID, qualityGradeID, reasonCodeID, customerOwned, customerID, stockRoomLocationQuantityMap, transactionType,
					DbUtils.asLong(line.get(0)[2]));
			// The line counts the sum over all locations: {5 -> 3, 7 -> 2} gives 5.
			for (int q : stockRoomLocationQuantityMap.values()) {
				quantity += q;
			}
		}
		// The history row keeps only the first location, even when quantities went to several.
		if (!stockRoomLocationQuantityMap.isEmpty()) {
			locationID = stockRoomLocationQuantityMap.keySet().iterator().next();
		}
		DbUtils.update("update PURCHASEORDERLINE set QUANTITYRECEIVED = nvl(QUANTITYRECEIVED, 0) + ? where PURCHASEORDERLINE_ID = ?", quantity, lineID);
		// Location, customer and primary ID are written as null when absent (no positive ID, or a
		// non-unique receipt), and ownership as 'Y' or 'N'.
		DbUtils.update("insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUALITYGRADE_ID, PURCHASEORDERHEADER_ID, "
				+ "PURCHASEORDERLINE_ID, PURCHASEORDERNUMBER, SUPPLIERDELNOTENUMBER, QUANTITY, STOCKROOMLOCATION_ID, LOTNUMBER, RECEPTIONTIMESTAMP, STOCKROOM_ID, PRIMARYID, "
				+ "CUSTOMER_ID, CUSTOMEROWNED) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", DbUtils.queryLong(-1, "select SEQ_RECEIVEINSTOCKHISTORY.nextval from DUAL"), productID, sizeID,
				qualityGradeID, purchaseOrderID, lineID, line.get(0)[2], supplierDelNoteNumber, quantity, locationID > 0 ? locationID : null, lotNumber,
				new Timestamp(System.currentTimeMillis()), stockRoomID, forUnique ? primaryID : null, customerID > 0 ? customerID : null, customerOwned ? "Y" : "N");
		return new ArrayList<>();
	}

	public List<DTOPrintQueue> receiveItemIntoStockFromPO(boolean forUnique, boolean isGenerate, String primaryID, long stockRoomID, long qualityGradeID,
			long reasonCodeID, boolean customerOwned, long customerID, Map<Long, Integer> stockRoomLocationQuantityMap, boolean isTemporaryID,
			LabelLayout labelLayout, long purchaseOrderID, long lineID, String lotNumber, String supplierDelNoteNumber) throws ServerArchipelException {
		// Keeps only each item's ID and ID code; the list is empty unless generation was asked for
		// together with forUnique.
		List<DTOPrintQueue> labels = new ArrayList<>();
		for (PrintQueue printQueue : receiveItemIntoStockPO(forUnique, isGenerate, primaryID, stockRoomID, qualityGradeID, reasonCodeID, customerOwned, customerID,
				stockRoomLocationQuantityMap, isTemporaryID, labelLayout, purchaseOrderID, lineID, lotNumber, supplierDelNoteNumber)) {
			DTOPrintQueue label = new DTOPrintQueue();
			label.setUniqueItemID(printQueue.getUniqueItem().getID());
			label.setIdCode(printQueue.getUniqueItem().getPrimaryID());
			labels.add(label);
		}
		return labels;
	}
}
