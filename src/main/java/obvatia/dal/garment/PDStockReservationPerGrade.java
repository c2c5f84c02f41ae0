/*
 * Reads and writes STOCKRESERVATIONPERGRADE rows, which hold, per stock definition and quality
 * grade, the totals of non-unique stock, ordered and reserved quantities and reserved unique
 * items. The inherited create, store and load use the constructor's statements, with bindFields
 * and loadInfo sharing one column order. Lookups run an ID query through DbUtils and load each row
 * through reservations or first. Joins with the stock definition supply stock room, product, size
 * and customer, and the join with the grade supplies its priority. A few methods also read
 * STOCKQUANTITY, to pick the fullest location or to list stock per location.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.DTOStockReservationPerGradeForProductsInStock;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the stock per quality grade of a stock definition (STOCKRESERVATIONPERGRADE):
 * the quantity of non-unique items in stock, ordered and reserved, and the reserved unique items.
 */
@Repository
public class PDStockReservationPerGrade extends PersistenceDelegate<StockReservationPerGrade> {

	/**
	 * Nine columns, in the order bindFields binds them and loadInfo reads them; both must change
	 * together with this list.
	 */
	private static final String FIELDS = "STOCKDEFINITIONPERITEM_ID, QUALITYGRADE_ID, FIRSTLOCATION_ID, QTYNONUNIQUE, QTYNONUNIQUEORDERED, QTYNONUNIQUERESERVED, "
			+ "QTYUNIQUEORDERED, QTYUNIQUERESERVED, QTYUNIQUEWITHMODIFRESERVED";

	/** Joins a reservation srg to its stock definition sdi and grade qg. */
	private static final String JOIN = " from STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi, QUALITYGRADE qg where sdi.STOCKDEFINITIONPERITEM_ID = "
			+ "srg.STOCKDEFINITIONPERITEM_ID and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID";

	public PDStockReservationPerGrade() {
		// One ID placeholder plus the nine fields gives ten placeholders.
		CREATE = "insert into STOCKRESERVATIONPERGRADE (STOCKRESERVATIONPERGRADE_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Replacing each comma with " = ?," turns the nine fields into nine assignments; the ID is
		// the tenth parameter, which store binds.
		STORE = "update STOCKRESERVATIONPERGRADE set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKRESERVATIONPERGRADE_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?";
		REMOVE = "delete from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception {
		// The ID comes from the table sequence before the insert and is set on the object only
		// once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STOCKRESERVATIONPERGRADE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockReservationPerGrade po, long sysUserID) throws Exception {
		// bindFields returns 10, the index of the ID in the WHERE clause.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// No updated row means the ID does not exist, and an SQLException is thrown.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, StockReservationPerGrade po) throws SQLException {
		// Null references are written as SQL NULL.
		stmt.setObject(i++, DbUtils.idOf(po.getStockDefinitionPerItem()));
		stmt.setObject(i++, DbUtils.idOf(po.getQualityGrade()));
		stmt.setObject(i++, DbUtils.idOf(po.getFirstLocation()));
		// Non-unique stock and unique ordered are bound as int and the other counters as long,
		// following the object's getters.
		stmt.setInt(i++, po.getQtyNonUnique());
		stmt.setLong(i++, po.getQtyNonUniqueOrdered());
		stmt.setLong(i++, po.getQtyNonUniqueReserved());
		stmt.setInt(i++, po.getQtyUniqueOrdered());
		stmt.setLong(i++, po.getQtyUniqueReserved());
		stmt.setLong(i++, po.getQtyUniqueWithModifReserved());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockReservationPerGrade po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStockDefinitionPerItem(rs.getObject(1) == null ? null : new StockDefinitionPerItem(rs.getLong(1)));
			po.setQualityGrade(rs.getObject(2) == null ? null : new QualityGrade(rs.getLong(2)));
			po.setFirstLocation(rs.getObject(3) == null ? null : new StockRoomLocation(rs.getLong(3)));
			// LocationID repeats the first location's ID. getLong gives 0 when FIRSTLOCATION_ID is
			// NULL, so it is 0 whenever FirstLocation is null.
			po.setLocationID(rs.getLong(3));
			po.setQtyNonUnique(rs.getInt(4));
			po.setQtyNonUniqueOrdered(rs.getLong(5));
			po.setQtyNonUniqueReserved(rs.getLong(6));
			po.setQtyUniqueOrdered(rs.getInt(7));
			po.setQtyUniqueReserved(rs.getLong(8));
			po.setQtyUniqueWithModifReserved(rs.getLong(9));
		} finally {
			// Closed in finally so the result set is also released when the row is missing.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockReservationPerGrade> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without a stock definition in the criteria (-1), all reservations are returned, ordered
		// by ID.
		long sdiID = DbUtils.conditionLong(sc, "stockDefinitionPerItem", -1);
		return reservations("select STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE where (? = -1 or STOCKDEFINITIONPERITEM_ID = ?) "
				+ "order by STOCKRESERVATIONPERGRADE_ID", sdiID, sdiID);
	}

	private List<StockReservationPerGrade> reservations(String sql, Object... params) throws ServerArchipelException {
		List<StockReservationPerGrade> result = new ArrayList<>();
		// One ID query, then one load per ID, keeping the query order.
		for (long id : DbUtils.queryLongs(sql, params)) {
			StockReservationPerGrade srg = new StockReservationPerGrade(id);
			loadInfo(srg);
			result.add(srg);
		}
		return result;
	}

	private StockReservationPerGrade first(String sql, Object... params) throws ServerArchipelException {
		List<StockReservationPerGrade> list = reservations(sql, params);
		// Takes the first row in query order, or null when the list is empty.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The reservation of the stock definition in the grade, or null. */
	public StockReservationPerGrade getStockReservationPerGrade(long stockDefinitionPerItemID, long qualityGradeID) throws ServerArchipelException {
		// The query has no ORDER BY, so if several rows match, any one of them may be returned.
		return first("select STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE where STOCKDEFINITIONPERITEM_ID = ? and QUALITYGRADE_ID = ?",
				stockDefinitionPerItemID, qualityGradeID);
	}

	/** The reservation of the product size and grade in the stock room (of the customer, when one is given), or null. */
	public StockReservationPerGrade getStockReservationPerGrade(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID,
			long qualityGradeID) throws ServerArchipelException {
		// The customer match is exact. A customer ID of zero or below becomes -1, and nvl maps a
		// missing CUSTOMER_LINK_ID to -1. Without a customer only definitions with no customer
		// link match; with a customer only that customer's match.
		return first("select srg.STOCKRESERVATIONPERGRADE_ID" + JOIN + " and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? "
				+ "and nvl(sdi.CUSTOMEROWNED, 'N') = ? and nvl(sdi.CUSTOMER_LINK_ID, -1) = ? and srg.QUALITYGRADE_ID = ?", stockRoomID, productID, sizeID,
				customerOwned ? "Y" : "N", customerID > 0 ? customerID : -1, qualityGradeID);
	}

	/**
	 * The reservations of the product in the stock room that can serve a work order line: of the
	 * size (and the unfinished size, with alternative sizes), in grades up to the priority, the
	 * best grade and fullest first.
	 */
	public List<StockReservationPerGrade> getMixedStockReservationsPerGrade(long stockRoomID, long productID, long sizeID, boolean customerOwned,
			boolean customerRelated, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID)
			throws ServerArchipelException {
		// hasAlternativeSize 'Y' lets the unfinished size match too, customerRelated 'N' drops the
		// customer filter, and a NULL grade priority counts as 0. Rows are sorted by priority
		// ascending, then by free quantity (stock minus non-unique reserved, NULLs as 0)
		// descending. Within one priority, a reservation with 8 free comes before one with 3.
		return reservations("select srg.STOCKRESERVATIONPERGRADE_ID" + JOIN + " and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? "
				+ "and (sdi.SIZEDEFINITION_LINK_ID = ? or (? = 'Y' and sdi.SIZEDEFINITION_LINK_ID = ?)) and nvl(sdi.CUSTOMEROWNED, 'N') = ? "
				+ "and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?) and nvl(qg.PRIORITY, 0) <= ? "
				+ "order by qg.PRIORITY, nvl(srg.QTYNONUNIQUE, 0) - nvl(srg.QTYNONUNIQUERESERVED, 0) desc", stockRoomID, productID, sizeID,
				hasAlternativeSize ? "Y" : "N", unfinishedSizeID, customerOwned ? "Y" : "N", customerRelated ? "Y" : "N", customerID, priorityGrade);
	}

	/** As getMixedStockReservationsPerGrade, each reservation with the location holding most of its stock as first location. */
	public List<StockReservationPerGrade> getMixedStockReservationsPerGradePerLocation(long stockRoomID, long productID, long sizeID, boolean customerOwned,
			boolean customerRelated, long customerID, int priorityGrade, long unfinishedSizeID, boolean hasAlternativeSize, long workOrderLineID)
			throws ServerArchipelException {
		List<StockReservationPerGrade> list = getMixedStockReservationsPerGrade(stockRoomID, productID, sizeID, customerOwned, customerRelated, customerID,
				priorityGrade, unfinishedSizeID, hasAlternativeSize, workOrderLineID);
		for (StockReservationPerGrade srg : list) {
			// Runs one extra query per reservation; the location with the largest non-unique
			// quantity becomes the first location.
			List<Long> locations = DbUtils.queryLongs("select STOCKROOMLOCATION_ID from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? "
					+ "order by QTYNONUNIQUE desc", srg.getID());
			// A reservation with no STOCKQUANTITY row keeps the first location loaded from its own
			// row.
			if (!locations.isEmpty()) {
				srg.setFirstLocation(new StockRoomLocation(locations.get(0)));
				srg.setLocationID(locations.get(0));
			}
		}
		return list;
	}

	/** The non-unique quantity in stock of the product size (and the unfinished size) in grades up to the priority. */
	public long getNUQuantityOnStock(long productID, long sizeID, long customerID, int priorityGrade, long unfinishedSizeID, boolean addAlternativeSizes,
			long stockroomId) throws ServerArchipelException {
		// A customerID or stockroomId of zero or below drops that filter, so with both unset the
		// sum covers every stock room and customer. The sum is NULL when nothing matches.
		return DbUtils.queryLong(0, "select sum(srg.QTYNONUNIQUE)" + JOIN + " and sdi.PRODUCT_LINK_ID = ? and (sdi.SIZEDEFINITION_LINK_ID = ? or "
				+ "(? = 'Y' and sdi.SIZEDEFINITION_LINK_ID = ?)) and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and nvl(qg.PRIORITY, 0) <= ? "
				+ "and (? <= 0 or sdi.STOCKROOM_ID = ?)", productID, sizeID, addAlternativeSizes ? "Y" : "N", unfinishedSizeID, customerID, customerID,
				priorityGrade, stockroomId, stockroomId);
	}

	/** The free non-unique quantity of the work order line's product size in its work order's stock room. */
	public int getAvailableNUQuantityForWO(long workOrderLineID) throws ServerArchipelException {
		// Free means non-unique stock minus non-unique reserved, with NULLs as 0, summed over all
		// grades. For a work order with no processing stock room, every stock room counts.
		return (int) DbUtils.queryLong(0, "select sum(nvl(srg.QTYNONUNIQUE, 0) - nvl(srg.QTYNONUNIQUERESERVED, 0)) from STOCKRESERVATIONPERGRADE srg, "
				+ "STOCKDEFINITIONPERITEM sdi, WORKORDERLINE wol, WORKORDER wo where sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
				+ "and wol.WORKORDERLINE_ID = ? and wo.WORKORDER_ID = wol.WORKORDER_ID and sdi.PRODUCT_LINK_ID = wol.PRODUCT_LINK_ID "
				+ "and sdi.SIZEDEFINITION_LINK_ID = wol.SIZEDEFINITION_LINK_ID and (wo.PROCESSINGSTOCKROOM_ID is null or sdi.STOCKROOM_ID = wo.PROCESSINGSTOCKROOM_ID)",
				workOrderLineID);
	}

	public List<StockReservationPerGrade> getSizesReserved(long stockRoomID, long productID, boolean customerOwned, long customerID, boolean notEmptyOnly)
			throws ServerArchipelException {
		// Calls the criteria overload with null criteria.
		return getSizesReserved(null, stockRoomID, productID, customerOwned, customerID, notEmptyOnly);
	}

	/** The reservations of the product in the stock room (with stock or reservations only, when notEmptyOnly). */
	public List<StockReservationPerGrade> getSizesReserved(SelectionCriteria sc, long stockRoomID, long productID, boolean customerOwned, long customerID,
			boolean notEmptyOnly) throws ServerArchipelException {
		// With notEmptyOnly, a reservation is kept when stock plus non-unique reserved plus unique
		// reserved is not zero. Results come by size, then by grade priority.
		return reservations("select srg.STOCKRESERVATIONPERGRADE_ID" + JOIN + " and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? "
				+ "and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and (? = 'N' or nvl(srg.QTYNONUNIQUE, 0) "
				+ "+ nvl(srg.QTYNONUNIQUERESERVED, 0) + nvl(srg.QTYUNIQUERESERVED, 0) <> 0) order by sdi.SIZEDEFINITION_LINK_ID, qg.PRIORITY",
				stockRoomID, productID, customerOwned ? "Y" : "N", customerID, customerID, notEmptyOnly ? "Y" : "N");
	}

	/** The reservations of the product size in the grade in the stock room. */
	public List<StockReservationPerGrade> getSizesReserved(long stockRoomID, long productID, boolean customerOwned, long customerID, long sizeID,
			long qualityGradeID) throws ServerArchipelException {
		// Uses the stock room, owner and optional customer filters of the overload above, plus an
		// exact size and grade.
		return reservations("select srg.STOCKRESERVATIONPERGRADE_ID" + JOIN + " and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? "
				+ "and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ?",
				stockRoomID, productID, customerOwned ? "Y" : "N", customerID, customerID, sizeID, qualityGradeID);
	}

	/** Whether the product size in the grade is out of service in the stock room: it has no stock definition there. */
	public boolean checkOutOfService(long stockRoomID, long productID, long sizeID, long qualityGradeID, Boolean isRelatedCustomer, long relatedCustomerID)
			throws ServerArchipelException {
		// Counts reservations, so a stock definition in the stock room that has no reservation in
		// this grade also counts as out of service. A null isRelatedCustomer is read as false,
		// which drops the customer filter.
		return DbUtils.queryLong(0, "select count(*)" + JOIN + " and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? "
				+ "and srg.QUALITYGRADE_ID = ? and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?)", stockRoomID, productID, sizeID, qualityGradeID,
				Boolean.TRUE.equals(isRelatedCustomer) ? "Y" : "N", relatedCustomerID) == 0;
	}

	/**
	 * The restriction of the out-of-stock action for the product size in the stock room: the first
	 * restriction of the action when the product size has no free stock there, else null.
	 */
	public OOSRestriction getRestrictionForOOSAction(long stockRoomID, long productID, long sizeID, long qualityGradeID, boolean customerOwned,
			long customerID, long actionID) throws ServerArchipelException {
		// Free stock is stock minus non-unique reserved over the matching reservations; any
		// positive total means no restriction applies.
		long free = DbUtils.queryLong(0, "select sum(nvl(srg.QTYNONUNIQUE, 0) - nvl(srg.QTYNONUNIQUERESERVED, 0))" + JOIN + " and sdi.STOCKROOM_ID = ? "
				+ "and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ? and nvl(sdi.CUSTOMEROWNED, 'N') = ? "
				+ "and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?)", stockRoomID, productID, sizeID, qualityGradeID, customerOwned ? "Y" : "N", customerID, customerID);
		if (free > 0) {
			return null;
		}
		// Takes the lowest restriction ID of the action, and only when the action is linked to
		// this stock room. When none is found the value is not above zero and null is returned.
		long id = DbUtils.queryLong(-1, "select min(r.OOSRESTRICTION_ID) from OOSRESTRICTION r, STOCKROOMOOSACTIONS soa where soa.OOSACTION_ID = r.OOSACTION_ID "
				+ "and soa.STOCKROOM_ID = ? and r.OOSACTION_ID = ?", stockRoomID, actionID);
		return id <= 0 ? null : new OOSRestriction(id);
	}

	/** The stock quantities in the location of the products and sizes in the code ranges, to move within the stock room. */
	public List<StockQuantity> getAllProductsForMoveStockWithinStockroom(long stockRoomLocationID, String minProductCode, String maxProductCode,
			String minSizeCode, String maxSizeCode, int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long customerID)
			throws ServerArchipelException {
		List<StockQuantity> result = new ArrayList<>();
		// A null bound makes nvl compare with the row's own code, which leaves that end of the
		// range open: a minimum product code with a null maximum takes every code from the minimum
		// up. Only rows with positive stock in the location are listed, ordered by product code
		// and then size code. customerRelatedStock false drops the customer filter.
		for (long id : DbUtils.queryLongs("select sq.STOCKQUANTITY_ID from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi, PRODUCT p, "
				+ "SIZEDEFINITION sd where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = "
				+ "srg.STOCKDEFINITIONPERITEM_ID and p.PRODUCT_ID = sdi.PRODUCT_LINK_ID and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID "
				+ "and sq.STOCKROOMLOCATION_ID = ? and p.CODE between nvl(?, p.CODE) and nvl(?, p.CODE) and sd.CODE between nvl(?, sd.CODE) and nvl(?, sd.CODE) "
				+ "and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?) and sq.QTYNONUNIQUE > 0 order by p.CODE, sd.CODE",
				stockRoomLocationID, minProductCode, maxProductCode, minSizeCode, maxSizeCode, customerOwnedStock ? "Y" : "N",
				customerRelatedStock ? "Y" : "N", customerID)) {
			StockQuantity sq = new StockQuantity(id);
			// Each stock quantity is loaded through genericLoadInfo.
			genericLoadInfo(sq);
			result.add(sq);
		}
		return result;
	}

	/** The stock per location of the criteria's stock room, for the products in stock grid. */
	public List<DTOStockReservationPerGradeForProductsInStock> getProductsInStockForGrid(SelectionCriteria sc) throws ServerArchipelException {
		long stockRoomID = DbUtils.conditionLong(sc, "stockRoom", -1);
		List<DTOStockReservationPerGradeForProductsInStock> result = new ArrayList<>();
		// Returns one row per reservation and location with a non-zero quantity, ordered by
		// location code. Without a stock room in the criteria, every stock room is listed.
		for (Object[] row : DbUtils.queryRows("select srg.STOCKRESERVATIONPERGRADE_ID, sq.STOCKROOMLOCATION_ID, srl.LOCATIONCODE, sdi.PRODUCT_LINK_ID, "
				+ "sdi.SIZEDEFINITION_LINK_ID, srg.QUALITYGRADE_ID, sq.QTYNONUNIQUE, srg.QTYNONUNIQUERESERVED from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, "
				+ "STOCKDEFINITIONPERITEM sdi, STOCKROOMLOCATION srl where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID "
				+ "and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and srl.STOCKROOMLOCATION_ID = sq.STOCKROOMLOCATION_ID "
				+ "and (? = -1 or sdi.STOCKROOM_ID = ?) and sq.QTYNONUNIQUE <> 0 order by srl.LOCATIONCODE", stockRoomID, stockRoomID)) {
			DTOStockReservationPerGradeForProductsInStock dto = new DTOStockReservationPerGradeForProductsInStock();
			dto.setStockReservationPerGradeID(DbUtils.asLong(row[0]));
			dto.setStockRoomLocationID(DbUtils.asLong(row[1]));
			dto.setLocationCode((String) row[2]);
			dto.setProductID(DbUtils.asLong(row[3]));
			dto.setSizeDefinitionID(DbUtils.asLong(row[4]));
			dto.setQualityGradeID(DbUtils.asLong(row[5]));
			dto.setQuantity(DbUtils.asLong(row[6]));
			// The reserved value is the reservation-wide QTYNONUNIQUERESERVED, so it repeats on
			// every location row of the same reservation.
			dto.setReserved(DbUtils.asLong(row[7]));
			result.add(dto);
		}
		return result;
	}
}
