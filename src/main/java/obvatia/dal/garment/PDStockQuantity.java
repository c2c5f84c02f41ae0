/*
 * Reads and writes STOCKQUANTITY rows, each holding the non-unique quantity of one grade
 * reservation in one stock room location, plus an optional counted quantity and count date. The
 * inherited create, store and load run the statements built in the constructor, and bindFields
 * gives create and store the same column order. The other methods run direct SQL through DbUtils:
 * lookups select IDs and then load each row, and quantity changes adjust STOCKQUANTITY and, in
 * several cases, the matching STOCKRESERVATIONPERGRADE total in the same call. Optional filters
 * treat -1, or a value of zero or below, as "no condition".
 */
package obvatia.dal.garment;

import obvatia.bl.delivery.DTOPickListLineDetailsForMovingStop;
import obvatia.bl.garment.DTOStockReservationPerGradeForStockQuantity;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOCheckinMonitor;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the non-unique stock per location (STOCKQUANTITY): the quantity of a stock
 * reservation (product, size, grade in a stock room) lying in one stock room location, and its
 * last count.
 */
@Repository
public class PDStockQuantity extends PersistenceDelegate<StockQuantity> {

	/**
	 * Column order shared by CREATE, STORE, LOAD and bindFields; changing it means changing the
	 * setters in bindFields and the column indexes in loadInfo together.
	 */
	private static final String FIELDS = "STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE, QTYCOUNTED, DATECOUNTED";

	/** Joins a stock quantity sq to its reservation srg and stock definition sdi. */
	private static final String JOIN = " from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where srg.STOCKRESERVATIONPERGRADE_ID = "
			+ "sq.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID";

	/**
	 * Builds the statements used by the inherited create, store, load and remove. STORE turns the
	 * field list into assignments by replacing each comma with " = ?,", so the five fields become
	 * five placeholders and the ID is the sixth, which store binds last.
	 */
	public PDStockQuantity() {
		CREATE = "insert into STOCKQUANTITY (STOCKQUANTITY_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKQUANTITY set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKQUANTITY_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
		REMOVE = "delete from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockQuantity po, long sysUserID) throws Exception {
		// The new ID comes from the table sequence on the transaction's connection before the
		// insert. It is set on the object only after executeUpdate returns, so a failed insert
		// leaves the object's ID untouched.
		long id = getTableNextID(Transaction.getConnection(), "STOCKQUANTITY");
		stmt.setLong(1, id);
		// Binding starts at index 2 because index 1 is the ID column in CREATE.
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockQuantity po, long sysUserID) throws Exception {
		// bindFields returns the index after the last field (6), which is where the ID placeholder
		// of the WHERE clause sits.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// Zero rows updated means no row has this ID, and that is raised as an SQLException rather
		// than passed over.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, StockQuantity po) throws SQLException {
		// A missing reservation or location is written as SQL NULL.
		stmt.setObject(i++, DbUtils.idOf(po.getStockReservationPerGrade()));
		stmt.setObject(i++, DbUtils.idOf(po.getStockRoomLocation()));
		stmt.setInt(i++, po.getQtyNonUnique());
		// The counted quantity is stored only together with a count date. With no date both
		// columns are written as NULL, so a counted quantity is never saved without its date.
		stmt.setObject(i++, po.getDateCounted() == null ? null : po.getQtyCounted());
		stmt.setTimestamp(i++, po.getDateCounted());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockQuantity po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStockReservationPerGrade(rs.getObject(1) == null ? null : new StockReservationPerGrade(rs.getLong(1)));
			po.setStockRoomLocation(rs.getObject(2) == null ? null : new StockRoomLocation(rs.getLong(2)));
			po.setQtyNonUnique(rs.getInt(3));
			// getInt returns 0 for a NULL QTYCOUNTED, so an uncounted row loads with quantity 0
			// and a null date; the date, not the quantity, shows whether a count exists.
			po.setQtyCounted(rs.getInt(4));
			po.setDateCounted(rs.getTimestamp(5));
		} finally {
			// Closed in finally so the result set is also released when no row is found and the
			// exception above is thrown.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockQuantity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The generic collection applies the same criteria filters as the correction list.
		return getCollectionForCorrection(sc);
	}

	/** The grade reservation, by which the counted quantities are summed (getSumAmount on STOCKQUANTITY). */
	@Override
	public String getDBColumnByProperty(String property) {
		// Any other property has no column here and yields null.
		return "stockReservationPerGrade".equals(property) ? "STOCKRESERVATIONPERGRADE_ID" : null;
	}

	/**
	 * Runs the ID query and then loads each row through loadInfo, so n IDs cost one query plus n
	 * loads. The list keeps the order of the ID query.
	 */
	private List<StockQuantity> quantities(String sql, Object... params) throws ServerArchipelException {
		List<StockQuantity> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			StockQuantity sq = new StockQuantity(id);
			loadInfo(sq);
			result.add(sq);
		}
		return result;
	}

	/** The stock quantities of the criteria's stock room, product, size, grade, customer and reservation, to count and correct. */
	public List<StockQuantity> getCollectionForCorrection(SelectionCriteria sc) throws ServerArchipelException {
		// Each criterion that is not given becomes -1, which the SQL reads as "no filter" through
		// the (? = -1 or ...) tests. That is why every value is bound twice, once for the test and
		// once for the comparison. The grade is read under the key "Grade Code".
		long srgID = DbUtils.conditionLong(sc, "stockReservationPerGrade", -1);
		long stockRoomID = DbUtils.conditionLong(sc, "stockRoom", -1);
		long productID = DbUtils.conditionLong(sc, "product", -1);
		long sizeID = DbUtils.conditionLong(sc, "sizeDefinition", -1);
		long gradeID = DbUtils.conditionLong(sc, "Grade Code", -1);
		long customerID = DbUtils.conditionLong(sc, "customer", -1);
		// Example: with only stockRoom 7 in the criteria, every other value is -1 and all stock
		// quantities of stock room 7 qualify, listed by location ID.
		return quantities("select sq.STOCKQUANTITY_ID" + JOIN + " and (? = -1 or sdi.STOCKROOM_ID = ?) and (? = -1 or sdi.PRODUCT_LINK_ID = ?) "
				+ "and (? = -1 or sdi.SIZEDEFINITION_LINK_ID = ?) and (? = -1 or srg.QUALITYGRADE_ID = ?) and (? = -1 or sdi.CUSTOMER_LINK_ID = ?) "
				+ "and (? = -1 or sq.STOCKRESERVATIONPERGRADE_ID = ?) order by sq.STOCKROOMLOCATION_ID", stockRoomID, stockRoomID, productID, productID, sizeID, sizeID,
				gradeID, gradeID, customerID, customerID, srgID, srgID);
	}

	/** Stores the counted quantity of the location; the stock (location and reservation) takes it with the mass correction. */
	public void correctStockQty(StockQuantity stockQuantity) throws ServerArchipelException {
		// Only the counted quantity and the current server time are written. The object's own
		// count date is ignored, and QTYNONUNIQUE is not touched here.
		DbUtils.update("update STOCKQUANTITY set QTYCOUNTED = ?, DATECOUNTED = ? where STOCKQUANTITY_ID = ?",
				stockQuantity.getQtyCounted(), new Timestamp(System.currentTimeMillis()), stockQuantity.getID());
	}

	/** Adds the difference to the quantity in the location and to the reservation's non-unique quantity. */
	public void updateStockDifference(StockQuantity stockQuantity, long difference) throws ServerArchipelException {
		// nvl treats a NULL quantity as 0. A difference of -3 on a location holding 10 leaves 7,
		// and the same -3 is applied to the reservation's total.
		DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKQUANTITY_ID = ?", difference, stockQuantity.getID());
		// Without a loaded reservation, only the location row changes and the reservation total
		// stays as it is.
		if (stockQuantity.getStockReservationPerGrade() != null) {
			DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ?",
					difference, stockQuantity.getStockReservationPerGrade().getID());
		}
	}

	/** Takes the quantity off the reservation's stock in the location (and off the reservation). */
	public void decreaseQtyUniqueOrNotUnique(long stockReservationPerGradeID, long stockRoomLocationID, long quantity, boolean unique) throws ServerArchipelException {
		// With unique set, this method updates nothing.
		if (!unique) {
			// The location row and the reservation total drop by the same quantity. If no location
			// row matches, the first update changes nothing while the reservation total still
			// drops.
			DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) - ? where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
					quantity, stockReservationPerGradeID, stockRoomLocationID);
			DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) - ? where STOCKRESERVATIONPERGRADE_ID = ?",
					quantity, stockReservationPerGradeID);
		}
	}

	public void decreaseSourceTruckStockQuantityPerProduct(long sourceStockRoomLocID, DTOPickListLineDetailsForMovingStop pickListLine) throws ServerArchipelException {
		// The moved quantity is negated so that the shared changeQuantity takes it off the source
		// location.
		changeQuantity(sourceStockRoomLocID, pickListLine.getSourceStockReservationPerGradeId(), -pickListLine.getQtyToMove());
	}

	public void increaseTargetTruckStockQuantityPerProduct(long targetStockRoomLocID, DTOPickListLineDetailsForMovingStop pickListLine) throws ServerArchipelException {
		// A target reservation ID of zero or below means the stock stays on the source
		// reservation; otherwise it goes onto the target reservation given on the line.
		long srgID = pickListLine.getTargetStockReservationPerGradeId() > 0 ? pickListLine.getTargetStockReservationPerGradeId()
				: pickListLine.getSourceStockReservationPerGradeId();
		changeQuantity(targetStockRoomLocID, srgID, pickListLine.getQtyToMove());
	}

	/** Adds the quantity to the reservation's stock in the location, creating the stock quantity when there is none. */
	private void changeQuantity(long stockRoomLocationID, long stockReservationPerGradeID, long quantity) throws ServerArchipelException {
		// Updates first and inserts only when no row exists for this reservation and location.
		// Moving 4 into a location that already holds 6 gives 10; moving 4 into an empty one
		// creates a row with 4 and NULL count columns. The reservation total is not changed here.
		if (DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = nvl(QTYNONUNIQUE, 0) + ? where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?",
				quantity, stockReservationPerGradeID, stockRoomLocationID) == 0) {
			DbUtils.update("insert into STOCKQUANTITY (STOCKQUANTITY_ID, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE) values (?, ?, ?, ?)",
					getTableNextID("STOCKQUANTITY"), stockReservationPerGradeID, stockRoomLocationID, quantity);
		}
	}

	/** The non-unique quantity in the location (of the reservation, or all when stockReservationPerGradeID is -1). */
	public int getAllStockQuantityPerLocation(long stockRoomLocationID, long stockReservationPerGradeID) throws ServerArchipelException {
		// Passing -1 for the reservation sums every reservation in the location. The SQL sum is
		// NULL when no row matches, and the result is narrowed to int.
		return (int) DbUtils.queryLong(0, "select sum(QTYNONUNIQUE) from STOCKQUANTITY where STOCKROOMLOCATION_ID = ? and (? = -1 or STOCKRESERVATIONPERGRADE_ID = ?)",
				stockRoomLocationID, stockReservationPerGradeID, stockReservationPerGradeID);
	}

	public int getStockQuantityPerLocation(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
			long customerID) throws ServerArchipelException {
		// customerOwned is compared as 'Y' or 'N' against CUSTOMEROWNED, with NULL read as 'N'. A
		// customer ID of zero or below drops the customer filter. The sum covers all reservations
		// of the product, size and grade in the location.
		return (int) DbUtils.queryLong(0, "select sum(sq.QTYNONUNIQUE)" + JOIN + " and sq.STOCKROOMLOCATION_ID = ? and sdi.PRODUCT_LINK_ID = ? "
				+ "and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ? and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?)",
				stockRoomLocationID, productID, sizeDefinitionID, qualityGradeID, customerOwned ? "Y" : "N", customerID, customerID);
	}

	/** The stock quantity of the product size and grade in the location, or null. */
	public StockQuantity getStockQuantityPerFields(long stockRoomLocationID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
			long customerID, long stockroomID) throws ServerArchipelException {
		// Uses the same filters as getStockQuantityPerLocation, plus an optional stock room (zero
		// or below means any). There is no ORDER BY, so when several rows match, any one of them
		// may come first.
		List<StockQuantity> list = quantities("select sq.STOCKQUANTITY_ID" + JOIN + " and sq.STOCKROOMLOCATION_ID = ? and sdi.PRODUCT_LINK_ID = ? "
				+ "and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ? and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) "
				+ "and (? <= 0 or sdi.STOCKROOM_ID = ?)", stockRoomLocationID, productID, sizeDefinitionID, qualityGradeID, customerOwned ? "Y" : "N",
				customerID, customerID, stockroomID, stockroomID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * The quantity of the product size and grade in the stock room that is free: in stock, less
	 * the reserved quantity when subtractReserved (and the reservations with modifications when
	 * qtyWithModifications).
	 */
	public int getAvailableStockQuantity(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
			long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {
		// Sums over every reservation of the product size and grade in the stock room. nvl makes
		// an aggregate over no rows give 0 instead of NULL.
		List<Object[]> rows = DbUtils.queryRows("select nvl(sum(srg.QTYNONUNIQUE), 0), nvl(sum(srg.QTYNONUNIQUERESERVED), 0), "
				+ "nvl(sum(srg.QTYUNIQUEWITHMODIFRESERVED), 0) from STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where sdi.STOCKDEFINITIONPERITEM_ID = "
				+ "srg.STOCKDEFINITIONPERITEM_ID and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ? "
				+ "and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?)", stockRoomID, productID, sizeDefinitionID, qualityGradeID,
				customerOwned ? "Y" : "N", relatedCustomerID, relatedCustomerID);
		// An aggregate query without GROUP BY returns exactly one row, so get(0) always finds it.
		Object[] row = rows.get(0);
		long qty = DbUtils.asLong(row[0]);
		if (subtractReserved) {
			// Example: 20 in stock, 5 reserved and 3 reserved with modifications gives 15, or 12
			// when qtyWithModifications is set. Without subtractReserved the result is 20. The
			// value can fall below zero.
			qty -= DbUtils.asLong(row[1]) + (qtyWithModifications ? DbUtils.asLong(row[2]) : 0);
		}
		return (int) qty;
	}

	/** As getAvailableStockQuantity, but Integer.MAX_VALUE when the product size is not defined in the stock room. */
	public int getAvailableStockQuantityIfExists(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean customerOwned,
			long relatedCustomerID, boolean qtyWithModifications, boolean subtractReserved) throws ServerArchipelException {
		// When no stock definition exists for the product size in the stock room, whatever the
		// grade or customer, Integer.MAX_VALUE is returned, so comparing any demand against it
		// never shows a shortage.
		if (DbUtils.queryLong(0, "select count(*) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_LINK_ID = ? and SIZEDEFINITION_LINK_ID = ?",
				stockRoomID, productID, sizeDefinitionID) == 0) {
			return Integer.MAX_VALUE;
		}
		return getAvailableStockQuantity(stockRoomID, productID, sizeDefinitionID, qualityGradeID, customerOwned, relatedCustomerID,
				qtyWithModifications, subtractReserved);
	}

	/**
	 * The reservation with its quantity in stock: the sum of its stock quantities (as QtyNonUnique
	 * and QtyNonUniqueOrdered) and its unique items in the stock room's locations (as
	 * QtyUniqueOrdered), which the reservation of work order lines reads as available; and its
	 * reserved counters. Null when it has neither (or, with onlyPositive, no stock quantity above
	 * zero and no unique item).
	 */
	public StockReservationPerGrade getAvailableStockQuantity(long stockReservationPerGradeID, boolean onlyPositive) throws ServerArchipelException {
		// The onlyPositive test sits in the join's ON clause, not in WHERE. The reservation row is
		// therefore still found and its reserved counters still read when none of its locations
		// holds positive stock; only the sum becomes NULL.
		List<Object[]> rows = DbUtils.queryRows("select sum(sq.QTYNONUNIQUE), max(srg.QTYNONUNIQUERESERVED), max(srg.QTYUNIQUERESERVED) "
				+ "from STOCKRESERVATIONPERGRADE srg left join STOCKQUANTITY sq on sq.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID"
				+ (onlyPositive ? " and sq.QTYNONUNIQUE > 0" : "") + " where srg.STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		// Counts the unique items of the reservation's product, size and grade that lie in any
		// location of the reservation's stock room.
		long unique = DbUtils.queryLong(0, "select count(*) from UNIQUEITEMFIXEDINFO uif, UNIQUEITEM ui, STOCKROOMLOCATION srl, STOCKRESERVATIONPERGRADE srg, "
				+ "STOCKDEFINITIONPERITEM sdi where ui.UNIQUEITEM_ID = uif.UNIQUEITEM_ID and srl.STOCKROOMLOCATION_ID = uif.STOCKROOMLOCATION_ID and sdi.STOCKDEFINITIONPERITEM_ID "
				+ "= srg.STOCKDEFINITIONPERITEM_ID and srl.STOCKROOM_ID = sdi.STOCKROOM_ID and ui.PRODUCT_ID = sdi.PRODUCT_LINK_ID and ui.SIZEDEFINITION_ID = "
				+ "sdi.SIZEDEFINITION_LINK_ID and uif.QUALITYGRADE_ID = srg.QUALITYGRADE_ID and srg.STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
		// && binds before ||, so the result is null only when there is no row, or when the
		// location sum is NULL and no unique item exists. A reservation whose locations sum to 0
		// (onlyPositive false) is still returned.
		if (rows.isEmpty() || rows.get(0)[0] == null && unique == 0) {
			return null;
		}
		StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
		srg.setQtyNonUnique((int) DbUtils.asLong(rows.get(0)[0]));
		// The location sum fills both QtyNonUnique and QtyNonUniqueOrdered, so here the ordered
		// field carries stock. Locations holding 4 and 6 give 10 in both.
		srg.setQtyNonUniqueOrdered(srg.getQtyNonUnique());
		srg.setQtyUniqueOrdered((int) unique);
		srg.setQtyNonUniqueReserved(DbUtils.asLong(rows.get(0)[1]));
		srg.setQtyUniqueReserved(DbUtils.asLong(rows.get(0)[2]));
		return srg;
	}

	public StockReservationPerGrade getAvailableStockQuantityForEmblemReservations(long stockReservationPerGradeID) throws ServerArchipelException {
		// Only locations with a quantity above zero are counted.
		return getAvailableStockQuantity(stockReservationPerGradeID, true);
	}

	public void removeStockQuantity(long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
		// Deletes the reservation's row in that location without adjusting the reservation total.
		DbUtils.update("delete from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?", stockReservationPerGradeID, stockRoomLocationID);
	}

	/** Sets the quantity of the reservation's stock quantities and of the reservation itself. */
	public void updateQtyNONUniqueSQ(long stockReservationPerGradeID, int quantity) throws ServerArchipelException {
		// Overwrites instead of adding: every location row of the reservation, and the reservation
		// itself, get exactly this quantity.
		DbUtils.update("update STOCKQUANTITY set QTYNONUNIQUE = ? where STOCKRESERVATIONPERGRADE_ID = ?", quantity, stockReservationPerGradeID);
		DbUtils.update("update STOCKRESERVATIONPERGRADE set QTYNONUNIQUE = ? where STOCKRESERVATIONPERGRADE_ID = ?", quantity, stockReservationPerGradeID);
	}

	/** The purchase order lines of the stock room to check in: ordered, received and in stock (only open ones unless showCompletedLines). */
	public List<DTOCheckinMonitor> getCheckinMonitorLines(long stockroomID, boolean showCompletedLines, long stockroomLocationID) throws ServerArchipelException {
		List<DTOCheckinMonitor> result = new ArrayList<>();
		// A line is open while received is below ordered minus cancelled, with NULLs read as 0.
		// For example, 10 ordered, 2 cancelled and 8 received is complete, and that line appears
		// only when showCompletedLines passes 'Y'.
		for (Object[] row : DbUtils.queryRows("select pol.PURCHASEORDERLINE_ID, poh.PURCHASEORDERNUMBER, pol.PRODUCT_LINK_ID, pol.SIZEDEFINITION_LINK_ID, pol.QUANTITYORDERED, "
				+ "pol.QUANTITYRECEIVED from PURCHASEORDERLINE pol, PURCHASEORDERHEADER poh where poh.PURCHASEORDERHEADER_ID = pol.PURCHASEORDERHEADER_ID "
				+ "and poh.STOCKROOM_ID = ? and (? = 'Y' or nvl(pol.QUANTITYRECEIVED, 0) < nvl(pol.QUANTITYORDERED, 0) - nvl(pol.QUANTITYCANCELLED, 0)) "
				+ "order by poh.PURCHASEORDERNUMBER, pol.PURCHASEORDERLINE_ID", stockroomID, showCompletedLines ? "Y" : "N")) {
			DTOCheckinMonitor dto = new DTOCheckinMonitor();
			dto.setPurchaseOrderLineID(DbUtils.asLong(row[0]));
			dto.setPurchaseOrderNumber(DbUtils.asLong(row[1]));
			dto.setProductID(DbUtils.asLong(row[2]));
			dto.setSizeDefinitionID(DbUtils.asLong(row[3]));
			dto.setQuantityOrdered(DbUtils.asLong(row[4]));
			dto.setQuantityReceived(DbUtils.asLong(row[5]));
			// The in-stock quantity is read with one extra query per line, and only when a
			// location above zero is given; otherwise it is 0. The query sums all grades and
			// reservations of the line's product and size in that location.
			dto.setQuantityInStock(stockroomLocationID <= 0 ? 0 : DbUtils.queryLong(0, "select sum(sq.QTYNONUNIQUE)" + JOIN
					+ " and sq.STOCKROOMLOCATION_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ?", stockroomLocationID, row[2], row[3]));
			result.add(dto);
		}
		return result;
	}

	/** The picked lines of the stop (or packing note) to move with it, within the same stock room. */
	public List<DTOPickListLineDetailsForMovingStop> getPickListLinesToMoveInSameStockroom(long id, int origin, boolean packingnote) throws ServerArchipelException {
		// Both move lists come from the same query; each line carries its source reservation and
		// the stock info of that reservation.
		return pickedLines(id, origin, packingnote);
	}

	/** As getPickListLinesToMoveInSameStockroom; the target reservation is found by the caller from the line's stock info. */
	public List<DTOPickListLineDetailsForMovingStop> getPickListLinesToMoveInDifferentStockroom(long id, int origin, boolean packingnote) throws ServerArchipelException {
		return pickedLines(id, origin, packingnote);
	}

	private List<DTOPickListLineDetailsForMovingStop> pickedLines(long id, int origin, boolean packingnote) throws ServerArchipelException {
		List<DTOPickListLineDetailsForMovingStop> result = new ArrayList<>();
		// Sums the picked quantities of the stop's or packing note's pick list lines for the given
		// origin, grouped per reservation stocked in the picked locations. The ID column is chosen
		// by packingnote and joined into the SQL text; only the origin and the ID value are bound.
		for (Object[] row : DbUtils.queryRows("select sq.STOCKRESERVATIONPERGRADE_ID, sum(pll.QTYPICKED), sdi.PRODUCT_LINK_ID, sdi.SIZEDEFINITION_LINK_ID, "
				+ "sdi.CUSTOMER_LINK_ID, sdi.CUSTOMEROWNED, sdi.DEFAULTSUPPLIER_ID, srg.QUALITYGRADE_ID from PICKLISTLINEORIGIN plo, PICKLISTLINELOCATION pll, "
				+ "STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where pll.PICKLISTLINE_ID = plo.PICKLISTLINE_ID "
				+ "and sq.STOCKROOMLOCATION_ID = pll.STOCKROOMLOCATION_ID and srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID "
				+ "and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and plo.ORIGIN = ? and " + (packingnote ? "plo.PACKINGNOTE_ID" : "plo.STOP_ID")
				+ " = ? group by sq.STOCKRESERVATIONPERGRADE_ID, sdi.PRODUCT_LINK_ID, sdi.SIZEDEFINITION_LINK_ID, sdi.CUSTOMER_LINK_ID, sdi.CUSTOMEROWNED, "
				+ "sdi.DEFAULTSUPPLIER_ID, srg.QUALITYGRADE_ID", origin, id)) {
			DTOPickListLineDetailsForMovingStop line = new DTOPickListLineDetailsForMovingStop();
			line.setSourceStockReservationPerGradeId(DbUtils.asLong(row[0]));
			line.setQtyToMove(DbUtils.asLong(row[1]));
			DTOStockReservationPerGradeForStockQuantity info = new DTOStockReservationPerGradeForStockQuantity();
			info.setProductID(DbUtils.asLong(row[2]));
			info.setSizeDefinitionID(DbUtils.asLong(row[3]));
			// A line without a customer gets -1, and a NULL owner flag reads as "N", the same
			// defaults the other queries here use.
			info.setCustomerID(row[4] == null ? -1 : DbUtils.asLong(row[4]));
			info.setCustomerOwned(row[5] == null ? "N" : (String) row[5]);
			info.setDefaultSupplierId(DbUtils.asLong(row[6]));
			info.setQualityGradeID(DbUtils.asLong(row[7]));
			line.setStockReservationPerGradeInfo(info);
			result.add(line);
		}
		return result;
	}
}
