/*
 * Carries the stock rules shared by stock room, scanning and delivery code. Most of it is SQL
 * through DbUtils, with object loads and saves through the PD persistence classes. A stock
 * definition (a product size in a stock room, per customer and ownership) owns reservations per
 * quality grade, which in turn own per-location STOCKQUANTITY rows, so a definition must exist
 * before its reservation can be made. Corrections change the location row and the reservation
 * total together and book a 404 transaction, and free stock is read back from the same tables. The
 * work order and pick list methods take and release holds by workstation through conditional
 * updates.
 */
package obvatia.bl.garment;

import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDStockValueFifo;
import obvatia.dto.DTOCodeDouble;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The stock rules that the stock room, scanning and delivery jobs share: finding or making the
 * stock definition and reservation of a product size, booking stock transactions and FIFO value,
 * correcting quantities and reading what is available.
 * Transaction types booked here: 401 receipt of new items, 402 receipt of used items, 403 return
 * to stock of picked items, 404 correction.
 */
@Service
public class StockRoomService {

	/**
	 * Transaction type IDs. Only TRANSACTION_CORRECTION is booked inside this class; the others
	 * are returned by findTransactionType for callers to book.
	 */
	public static final long TRANSACTION_RECEIPT_NEW = 401L;
	public static final long TRANSACTION_RECEIPT_USED = 402L;
	public static final long TRANSACTION_RETURN_PICKED = 403L;
	public static final long TRANSACTION_CORRECTION = 404L;

	private PDStockRoom pdStockRoom;
	private PDStockDefinitionPerItem pdStockDefinitionPerItem;
	private PDStockReservationPerGrade pdStockReservationPerGrade;
	private PDStockTransaction pdStockTransaction;
	private PDStockValueFifo pdStockValueFifo;

	/** The transaction type of a receipt into stock in the grade (or of a picked item returned to stock). */
	public long findTransactionType(boolean undoPickAndReturnToStock, QualityGrade quality) {
		// A returned pick takes precedence over the grade, so it is booked as 403 even in a
		// new-garment grade.
		if (undoPickAndReturnToStock) {
			return TRANSACTION_RETURN_PICKED;
		}
		// A null grade counts as used: findTransactionType(false, null) gives 402, and a
		// new-garment grade gives 401.
		return quality != null && quality.isNewGarment() ? TRANSACTION_RECEIPT_NEW : TRANSACTION_RECEIPT_USED;
	}

	// --- stock definitions and reservations

	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, long customerID, boolean customerOwned, boolean create)
			throws ServerArchipelException {
		// Turns the boolean into the Y/N string the main overload compares against, with -1
		// meaning no explicit default supplier.
		return createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeID, customerID, customerOwned ? "Y" : "N", create, -1);
	}

	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, long customerID, boolean customerOwned, boolean create,
			long defaultSupplierID) throws ServerArchipelException {
		return createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeID, customerID, customerOwned ? "Y" : "N", create, defaultSupplierID);
	}

	/** The ID of the stock definition of the product size in the stock room, made when there is none and create is set (else -1). */
	public long createOrGetStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, long customerID, String customerOwned, boolean create,
			long defaultSupplierID) throws ServerArchipelException {
		// Looks the definition up first, so a call with create set never makes a second definition
		// for a key that already has one.
		StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(stockRoomID, productID, sizeID,
				"Y".equals(customerOwned), customerID);
		if (sdi != null || !create) {
			// An existing definition is returned whatever create says; only a missing one with
			// create false gives -1.
			return sdi == null ? -1 : sdi.getID();
		}
		sdi = new StockDefinitionPerItem();
		// The new definition holds references built from IDs only, not loaded objects.
		sdi.setStockRoom(new StockRoom(stockRoomID));
		sdi.setProduct(new obvatia.bl.product.Product(productID));
		sdi.setSizeDefinition(new obvatia.bl.product.SizeDefinition(sizeID));
		// A customer ID of zero or less leaves the definition without a customer.
		sdi.setCustomer(customerID > 0 ? new obvatia.bl.customer.Customer(customerID) : null);
		sdi.setCustomerOwned("Y".equals(customerOwned));
		// An explicit supplier ID wins. Otherwise putDefaultSupplier is asked to fill one in, and
		// that has to happen before create writes the row.
		if (defaultSupplierID > 0) {
			sdi.setDefaultSupplier(new Supplier(defaultSupplierID));
		} else {
			pdStockDefinitionPerItem.putDefaultSupplier(sdi);
		}
		// Returns the ID that create gives back for the new row.
		return pdStockDefinitionPerItem.create(sdi);
	}

	/** The ID of the stock definition's reservation in the grade, made when there is none and create is set (else -1). */
	public long createOrGetStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID, boolean create) throws ServerArchipelException {
		// Follows the same find-first pattern as the definition; the definition ID must already
		// exist, because the new reservation refers to it by ID.
		StockReservationPerGrade srg = pdStockReservationPerGrade.getStockReservationPerGrade(stockDefinitionPerItemID, qualityGradeID);
		if (srg != null || !create) {
			return srg == null ? -1 : srg.getID();
		}
		srg = new StockReservationPerGrade();
		srg.setStockDefinitionPerItem(new StockDefinitionPerItem(stockDefinitionPerItemID));
		srg.setQualityGrade(new QualityGrade(qualityGradeID));
		return pdStockReservationPerGrade.create(srg);
	}

	/**
	 * Looks up by the full key including the grade and never creates; findStockReservationPerGrade
	 * and the createOrGet methods are the ones that can create.
	 */
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeDefinitionID, long customerID, boolean customerOwned,
			long qualityGradeID) throws ServerArchipelException {
		return pdStockReservationPerGrade.getStockReservationPerGrade(stockRoomID, productID, sizeDefinitionID, customerOwned, customerID, qualityGradeID);
	}

	/** The laundry-owned reservation of the product size in the stock room in its best grade (priority 1), made when there is none and create is set. */
	public StockReservationPerGrade findStockReservationPerGrade(long stockRoomID, long productID, long sizeID, long customerID, boolean create)
			throws ServerArchipelException {
		// Takes the lowest grade ID with priority 1. The result is -1 when no grade has that
		// priority, in which case nothing is created and the lookup below just misses.
		long gradeID = DbUtils.queryLong(-1, "select min(QUALITYGRADE_ID) from QUALITYGRADE where PRIORITY = 1");
		// Always asks for stock that is not customer owned, so this method never finds or makes
		// customer-owned stock.
		StockReservationPerGrade srg = getStockReservationPerGrade(stockRoomID, productID, sizeID, customerID, false, gradeID);
		if (srg == null && create && gradeID > 0) {
			// Makes or finds the definition first, as not customer owned and without an explicit
			// supplier, because the reservation needs its ID.
			long sdiID = createOrGetStockDefinitionPerItem(stockRoomID, productID, sizeID, customerID, "N", true, -1);
			srg = new StockReservationPerGrade(createOrGetStockReservationPerGrade(sdiID, gradeID, true));
			// The new object carries only its ID until loadInfo is called on it, before it is
			// returned.
			pdStockReservationPerGrade.loadInfo(srg);
		}
		return srg;
	}

	/** Adds the stock definitions (as new); their IDs. */
	public List<Long> insertStockDefinitionPerItems(List<StockDefinitionPerItem> stockdefinitions) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		// Unlike createOrGetStockDefinitionPerItem, there is no lookup first; the IDs come back in
		// input order.
		for (StockDefinitionPerItem sdi : stockdefinitions) {
			ids.add(pdStockDefinitionPerItem.create(sdi));
		}
		return ids;
	}

	public void updateStockDefinitionItems(long supplierID, List<Long> stockDefinitionItemsForUpdate) throws ServerArchipelException {
		for (long id : stockDefinitionItemsForUpdate) {
			// Runs one update per ID, each setting the same supplier; an empty list changes
			// nothing.
			DbUtils.update("update STOCKDEFINITIONPERITEM set DEFAULTSUPPLIER_ID = ? where STOCKDEFINITIONPERITEM_ID = ?", supplierID, id);
		}
	}

	// --- transactions and value

	/** Books a stock transaction of the reservation; its ID. */
	public long createOrStoreStockTransaction(long stockReservationPerGradeID, long reasonCodeID, long quantity, boolean unique, long transactionTypeID,
			boolean withValue, Date transactionDate, Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID, long noteNumber,
			String remark) throws ServerArchipelException {
		// The quantity is cast to int here, so a long beyond the int range wraps.
		StockTransaction st = new StockTransaction(stockReservationPerGradeID, transactionDate, reasonCodeID, transactionTypeID, unique, transactionTimestamp,
				fromStockRoomLocationID, toStockRoomLocationID, (int) quantity);
		st.setNoteNumber(noteNumber);
		return pdStockTransaction.create(st);
	}

	/** Links the stock transaction to the packing note line it was booked for. */
	public void createPackingNoteStockTrans(long stockTransactionID, PackingNoteLine pnl, int quantity) throws ServerArchipelException {
		// Draws the link row's ID from its sequence inside the insert call; the packing note line
		// must already have an ID.
		DbUtils.update("insert into PACKINGNOTESTOCKTRANSACTION (PACKINGNOTESTOCKTRANSACTION_ID, PACKINGNOTELINE_ID, STOCKTRANSACTION_ID, QUANTITY) "
				+ "values (?, ?, ?, ?)", DbUtils.queryLong(-1, "select SEQ_PACKINGNOTESTOCKTRANSACTION.nextval from DUAL"), pnl.getID(), stockTransactionID, quantity);
	}

	public void createOrStoreStockValueFifo(StockValueFifo svf) throws ServerArchipelException {
		// An ID above zero means the row already exists and is stored; zero or less means it is
		// new and is created.
		if (svf.getID() > 0) {
			pdStockValueFifo.store(svf);
		} else {
			pdStockValueFifo.create(svf);
		}
	}

	/** Takes the quantity out of the reservation's FIFO value rows, the oldest first. */
	public void decreaseStockValueFifo(StockReservationPerGrade srg, int quantity, int origin, String remark, Long noteNumber, long purchaseOrderNumber)
			throws ServerArchipelException {
		// Works through the rows that still hold stock, oldest transaction date first with the ID
		// as tie-break. For example, quantity 5 over rows holding 3 and 4 takes 3 from the first
		// and 2 from the second, leaving 0 and 2.
		long left = quantity;
		for (Object[] row : DbUtils.queryRows("select STOCKVALUEFIFO_ID, QTYACTUALSTOCK from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ? "
				+ "and QTYACTUALSTOCK > 0 order by TRANSACTIONDATE, STOCKVALUEFIFO_ID", srg.getID())) {
			// Checked before each row, so no update runs once the quantity is covered; when the
			// rows together hold less than the quantity, the rest is not taken from anywhere.
			if (left <= 0) {
				break;
			}
			// Never takes more than a row holds, so QTYACTUALSTOCK does not go below zero here.
			long take = Math.min(left, DbUtils.asLong(row[1]));
			DbUtils.update("update STOCKVALUEFIFO set QTYACTUALSTOCK = QTYACTUALSTOCK - ? where STOCKVALUEFIFO_ID = ?", take, row[0]);
			left -= take;
		}
	}

	/** The time of the reservation's last stock transaction, or null. */
	public Date getLastChangedDate(StockReservationPerGrade stockReservationPerGrade) throws ServerArchipelException {
		// A max over no rows still yields one row holding null, so get(0) always finds a row and
		// the method returns null for a reservation without transactions.
		return (Date) DbUtils.queryRows("select max(TRANSACTIONTIMESTAMP) from STOCKTRANSACTION where STOCKRESERVATIONPERGRADE_ID = ?",
				stockReservationPerGrade.getID()).get(0)[0];
	}

	// --- corrections

	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode, long stockRoomLocationID, boolean addToExistingQuantity)
			throws ServerArchipelException {
		// Uses the current time as the correction date.
		correctStockReservation(srpg, qty, reasonCode, stockRoomLocationID, addToExistingQuantity, System.currentTimeMillis());
	}

	/**
	 * Corrects the non-unique stock of the reservation in the location by qty, a difference with either
	 * addToExistingQuantity (the shuttle import passes its count's difference with false); booked as a
	 * correction transaction on the correction date. A decrease beyond the location's stock comes off the
	 * reservation's other locations that hold it (most first), each with its correction transaction.
	 */
	public void correctStockReservation(StockReservationPerGrade srpg, int qty, ReasonCode reasonCode, long stockRoomLocationID, boolean addToExistingQuantity,
			long correctionDate) throws ServerArchipelException {
		// difference is the change still to apply to this location. It starts as qty and shrinks
		// as other locations take over part of a decrease.
		long difference = qty;
		if (difference < 0) {
			// beyond is how much of a decrease this location cannot cover: qty -10 against 4 held
			// here gives 6. When the location holds enough, beyond is zero or negative and the
			// loop below stops at once.
			long beyond = -difference - DbUtils.queryLong(0, "select sum(QTYNONUNIQUE) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? "
					+ "and STOCKROOMLOCATION_ID = ?", srpg.getID(), stockRoomLocationID);
			// Takes from the fullest other locations first. Continuing the example with other
			// locations holding 5 and 3: 5 comes off the first, then 1 off the second, which
			// leaves -4 for this location and empties it.
			for (Object[] row : DbUtils.queryRows("select STOCKROOMLOCATION_ID, QTYNONUNIQUE from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? "
					+ "and STOCKROOMLOCATION_ID <> ? and QTYNONUNIQUE > 0 order by QTYNONUNIQUE desc", srpg.getID(), stockRoomLocationID)) {
				long take = Math.min(beyond, DbUtils.asLong(row[1]));
				if (take <= 0) {
					break;
				}
				// Each part is its own correction, with its own reservation update and
				// transaction. Inside it, beyond is zero or less, so the recursion goes only one
				// level deep.
				correctStockReservation(srpg, (int) -take, reasonCode, DbUtils.asLong(row[0]), true, correctionDate);
				difference += take;
				beyond -= take;
			}
		}
		// A zero change books nothing: no row change, no total change and no transaction. This
		// also happens when the other locations covered the whole decrease.
		if (difference == 0) {
			return;
		}
		// Updates the location row when it exists, and inserts one holding the difference when the
		// update touched nothing. Whatever the other locations could not cover stays on this
		// location, so the row can go below zero.
		if (DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
				difference, srpg.getID(), stockRoomLocationID) == 0) {
			DbUtils.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (?, ?, ?, ?)",
					DbUtils.queryLong(-1, "select SEQ_STOCKQUANTITY.nextval from DUAL"), srpg.getID(), stockRoomLocationID, difference);
		}
		// The reservation total moves by the same difference as the location row, in the same
		// call.
		DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ?", difference, srpg.getID());
		Date date = new Date(correctionDate);
		// A decrease is booked from the location and an increase to it, with -1 on the other side;
		// a null reason code is booked as -1.
		createOrStoreStockTransaction(srpg.getID(), reasonCode == null ? -1 : reasonCode.getID(), difference, false, TRANSACTION_CORRECTION, false, date,
				new Timestamp(correctionDate), difference < 0 ? stockRoomLocationID : -1, difference > 0 ? stockRoomLocationID : -1, 0, null);
	}

	/** Sets the non-unique stock of every location of the stock room to its counted quantity: corrects it by counted less current. */
	public void doMassCorrectionForNonUniqueStock(long stockroomID, ReasonCode reasonCode, long correctionDate) throws ServerArchipelException {
		// All differences come from one query that is read before any correction runs; counted 7
		// against 10 on hand gives -3. Locations never counted (QTYCOUNTED null) are skipped, and
		// a null QTYNONUNIQUE counts as 0.
		for (Object[] row : DbUtils.queryRows("select sq.STOCKRESERVATIONPERGRADE_ID, sq.STOCKROOMLOCATION_ID, sq.QTYCOUNTED - nvl(sq.QTYNONUNIQUE, 0) from STOCKQUANTITY sq, STOCKROOMLOCATION srl "
				+ "where srl.STOCKROOMLOCATION_ID = sq.STOCKROOMLOCATION_ID and srl.STOCKROOM_ID = ? and sq.QTYCOUNTED is not null", stockroomID)) {
			// Passes a reservation built from its ID alone, which is the only value
			// correctStockReservation reads from it.
			correctStockReservation(new StockReservationPerGrade(DbUtils.asLong(row[0])), (int) DbUtils.asLong(row[2]), reasonCode, DbUtils.asLong(row[1]), false,
					correctionDate);
		}
	}

	/** Moves the unique item from customer-owned stock to the stock related to the customer: its stock definition becomes related, not owned. */
	public void moveUIFromCustomerOwnedStockToCustomerRelatedStock(UniqueItem ui, long customerID) throws ServerArchipelException {
		// An item with no fixed info, or with no location, is left unchanged in the database and
		// in memory.
		if (ui.getUniqueItemFixedInfo() == null || ui.getUniqueItemFixedInfo().getStockRoomLocation() == null) {
			return;
		}
		// Changes the row and then the in-memory ownership flag, so a caller holding ui sees the
		// new ownership without reloading; the related customer is set only in the database.
		DbUtils.update("update UNIQUEITEM set CUSTOMEROWNED = 'N', RELATEDCUSTOMER_ID = ? where UNIQUEITEM_ID = ?", customerID, ui.getID());
		ui.setCustomerOwned(false);
	}

	// --- reading stock

	public long getSumQtyNonUnique(long stockReservationPerGradeID) throws ServerArchipelException {
		// Sums over all locations of the reservation.
		return DbUtils.queryLong(0, "select sum(QTYNONUNIQUE) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
	}

	/**
	 * The free stock of the product size for the customer (or the laundry) in grades up to the
	 * priority: in the preferred stock room when one is given, else in the stock rooms servicing
	 * the customer's business unit. Free is non-unique stock less its reservations, plus (unless
	 * onlyNonUnique) the unique items in the locations.
	 */
	public long getAvailableStock(long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority, boolean onlyNonUnique,
			boolean addModif, boolean customerRelated, boolean isBillToCustomer, long prefferedStockroomID, long originWO, boolean woForWearers)
			throws ServerArchipelException {
		// Chooses the stock room filter once and splices it into both queries. Its bind value is
		// the preferred room, or, when there is none, the customer ID used to find the customer's
		// default business unit.
		String stockRooms = prefferedStockroomID > 0 ? "sdi.STOCKROOM_ID = ?" : "sdi.STOCKROOM_ID in (select ssb.STOCKROOM_ID from STOCKROOMSSERVICINGBU ssb, "
				+ "CUSTOMER c where c.CUSTOMER_ID = ? and ssb.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID)";
		// Only grades up to the priority count, and a grade without a priority counts as 0. The
		// customer filter applies only when customerRelated is set and there is a customer; when
		// it is off, every customer's definitions with that ownership count.
		long nonUnique = DbUtils.queryLong(0, "select sum(nvl(srg.QTYNONUNIQUE, 0) - nvl(srg.QTYNONUNIQUERESERVED, 0)) from STOCKRESERVATIONPERGRADE srg, "
				+ "STOCKDEFINITIONPERITEM sdi, QUALITYGRADE qg where sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and qg.QUALITYGRADE_ID = "
				+ "srg.QUALITYGRADE_ID and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and nvl(qg.PRIORITY, 0) <= ? and nvl(sdi.CUSTOMEROWNED, 'N') = ? "
				+ "and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?) and " + stockRooms, productID, sizeDefinitionID, priority, customerOwned ? "Y" : "N",
				customerRelated && customerID > 0 ? "Y" : "N", customerID, prefferedStockroomID > 0 ? prefferedStockroomID : customerID);
		if (onlyNonUnique) {
			return nonUnique;
		}
		// Unique items are counted with distinct, so an item matching several definitions counts
		// once. They are matched to definitions only by stock room, product and size, so grade
		// priority and ownership do not narrow this count.
		long unique = DbUtils.queryLong(0, "select count(distinct ui.UNIQUEITEM_ID) from UNIQUEITEM ui, UNIQUEITEMFIXEDINFO uif, STOCKROOMLOCATION srl, STOCKDEFINITIONPERITEM sdi where "
				+ "uif.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and srl.STOCKROOMLOCATION_ID = uif.STOCKROOMLOCATION_ID and sdi.STOCKROOM_ID = srl.STOCKROOM_ID "
				+ "and sdi.PRODUCT_LINK_ID = ui.PRODUCT_ID and sdi.SIZEDEFINITION_LINK_ID = ui.SIZEDEFINITION_ID and ui.PRODUCT_ID = ? and ui.SIZEDEFINITION_ID = ? "
				+ "and " + stockRooms, productID, sizeDefinitionID, prefferedStockroomID > 0 ? prefferedStockroomID : customerID);
		return nonUnique + unique;
	}

	/** What can still be picked for the work order line: the available stock less what is reserved for the line already. */
	public long getQuantityPickableForWOL(long wolID, long customerID, boolean customerOwned, long productID, long sizeDefinitionID, int priority,
			boolean onlyNonUnique, boolean addModif, long debtorOrMasterAccountID, boolean isBillToCustomer, long prefferedStockroomID, int originWO,
			boolean woForWearers) throws ServerArchipelException {
		// For a bill-to customer with a debtor or master account, that account's stock is looked
		// up instead of the customer's, with customerRelated then off.
		long customer = isBillToCustomer && debtorOrMasterAccountID > 0 ? debtorOrMasterAccountID : customerID;
		long available = getAvailableStock(customer, customerOwned, productID, sizeDefinitionID, priority, onlyNonUnique, addModif, !isBillToCustomer,
				isBillToCustomer, prefferedStockroomID, originWO, woForWearers);
		// Adds the quantity WORKORDERLINERESERVATION already holds for this line, so stock
		// reserved for it still counts as pickable by it; a line with nothing reserved adds 0.
		return available + DbUtils.queryLong(0, "select sum(QUANTITY) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", wolID);
	}

	public String getStockType(long stockRoomLocationID) throws ServerArchipelException {
		// Uses the lowest stock type when the location is standard for several products; a
		// location with none gives 0 and so an empty string.
		return stockTypeName(DbUtils.queryLong(0, "select min(STOCKTYPE) from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?", stockRoomLocationID));
	}

	public String getStandardLocationPerProductStockType(StandardLocationPerProduct stdLocPerProd) {
		return stockTypeName(stdLocPerProd.getStockType());
	}

	/** The stock type as shown: N new, U used, D defect (none for other types). */
	private static String stockTypeName(long stockType) {
		// For example, 2 gives U, and 0 or 4 give an empty string.
		return stockType == 1 ? "N" : stockType == 2 ? "U" : stockType == 3 ? "D" : "";
	}

	/** The stock rooms (codes) that supply the reservation's stock room with its product, in their sequence. */
	public String getInternalSupplyChainStockroomsAsString(StockReservationPerGrade srg) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : DbUtils.queryRows("select s.CODE from INTERNALSUPPLYCHAIN isc, STOCKROOM s, STOCKRESERVATIONPERGRADE srg where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = ? and isc.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and s.STOCKROOM_ID = isc.SUPPLYINGSTOCKROOM_ID "
				+ "order by isc.SEQUENCENUMBER", srg.getID())) {
			// Puts a separator only between codes: rooms coded A then B give "A, B", and no supply
			// chain gives an empty string.
			sb.append(sb.length() == 0 ? "" : ", ").append(row[0]);
		}
		return sb.toString();
	}

	/** The purchase price of the product size: that of the stock room's default supplier for it, with its supplier. */
	public DTOCodeDouble getPurchasePrice(long productID, long sizeDefinitionID, long finishingMethodID, long stockRoomID, long customerID, long currencyID)
			throws ServerArchipelException {
		// Takes the first row when several match, in whatever order the database returns them.
		List<Object[]> rows = DbUtils.queryRows("select s.SUPPLIER_ID, s.SUPPLIERNUMBER, s.NAME, sp.PRICE from SUPPLIERPRODUCT sp, SUPPLIER s, STOCKDEFINITIONPERITEM sdi "
				+ "where s.SUPPLIER_ID = sp.SUPPLIER_ID and sdi.DEFAULTSUPPLIER_ID = sp.SUPPLIER_ID and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? "
				+ "and sdi.SIZEDEFINITION_LINK_ID = ? and sp.PRODUCT_ID = ?", stockRoomID, productID, sizeDefinitionID, productID);
		if (rows.isEmpty()) {
			// No match gives supplier ID -1, null texts and price 0.
			return new DTOCodeDouble(-1, null, null, 0);
		}
		Object[] row = rows.get(0);
		// The supplier number goes through toString, so any column type gives text, and null stays
		// null.
		return new DTOCodeDouble(DbUtils.asLong(row[0]), row[1] == null ? null : row[1].toString(), (String) row[2], DbUtils.asDouble(row[3]));
	}

	/** The default supplier of the business unit's purchasing stock room, for advanced purchasing; null when it has none. */
	public Supplier getProductDefaultSupplierForAdvancePurchasing(long businessUnitID) throws ServerArchipelException {
		// min picks one supplier when several are marked default; the result is -1 when there is
		// none.
		long supplierID = DbUtils.queryLong(-1, "select min(srs.SUPPLIER_ID) from STOCKROOMSUPPLIER srs, STOCKROOMSSERVICINGBU ssb where ssb.STOCKROOM_ID = "
				+ "srs.STOCKROOM_ID and ssb.BUSINESSUNIT_ID = ? and ssb.PURCHASESTOCKROOM = 'Y' and srs.DEFAULTSUPPLIER = 'Y'", businessUnitID);
		return supplierID <= 0 ? null : new Supplier(supplierID);
	}

	// --- stock rooms

	public StockRoom getStockRoomHighestPriorityForBU(long buID) throws ServerArchipelException {
		return pdStockRoom.getStockRoomWithHighestPriorityForBusinessUnit(buID);
	}

	/** The stock room with the highest priority for the session's business unit. */
	public StockRoom getStockRoomHighestPriority() throws ServerArchipelException {
		// Returns null when the current session has no business unit.
		BusinessUnit bu = obvatia.bl.session.ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit();
		return bu == null ? null : getStockRoomHighestPriorityForBU(bu.getID());
	}

	/** Whether the stock room services the customer's business unit and has the product defined. */
	public boolean isStockRoomServicingBu(long stockRoomID, long customerID, long productID) throws ServerArchipelException {
		// The second count runs only when the first finds a servicing link, because of the
		// short-circuit.
		return DbUtils.queryLong(0, "select count(*) from STOCKROOMSSERVICINGBU ssb, CUSTOMER c where ssb.STOCKROOM_ID = ? and c.CUSTOMER_ID = ? "
				+ "and ssb.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID", stockRoomID, customerID) > 0
				&& DbUtils.queryLong(0, "select count(*) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_LINK_ID = ?", stockRoomID, productID) > 0;
	}

	// --- picking and work orders

	/** Completes a pick list of which nothing was picked: it is processed (status 2) and its work order lines are no longer on it. */
	public void processCompletePickingEmpty(long pickListID) throws ServerArchipelException {
		// Sets status 2 and clears the workstation hold in one update. The origins deleted next
		// are only those with nothing issued, so a line with an issued quantity stays.
		DbUtils.update("update PICKLIST set STATUS = 2, INPROCESSATWORKSTATION_ID = null where PICKLIST_ID = ?", pickListID);
		DbUtils.update("delete from PICKLISTLINEORIGIN where PICKLIST_ID = ? and nvl(QTYISSUED, 0) = 0", pickListID);
	}

	/**
	 * Blocks the work orders for the session's workstation (invoicing them there); the IDs of
	 * those that another workstation holds already, which are not blocked.
	 */
	public List<Long> blockNotInvoicedWorkOrderListAtWorkstation(List<Long> workorderIDs) throws ServerArchipelException {
		long workstationID = obvatia.bl.session.ServerSessionMgr.getCurrentSession().getWorkstation().getID();
		List<Long> blockedElsewhere = new ArrayList<>();
		for (long id : workorderIDs) {
			// The condition claims a work order only when it is free or already held by this
			// workstation, in a single update. Zero rows changed means another workstation holds
			// it or no work order has that ID, and either way the ID is reported back.
			if (DbUtils.update("update WORKORDER set INPROCESSATWORKSTATION_ID = ? where WORKORDER_ID = ? and (INPROCESSATWORKSTATION_ID is null "
					+ "or INPROCESSATWORKSTATION_ID = ?)", workstationID, id, workstationID) == 0) {
				blockedElsewhere.add(id);
			}
		}
		return blockedElsewhere;
	}
}
