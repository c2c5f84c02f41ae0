/*
 * Stores and reads the first-in, first-out value rows of stock reservations, and answers stock
 * value questions for a stock room. Create, store and load share the column order of FIELDS, so
 * the parameter and result indexes line up. List queries fetch IDs first and then load each row
 * through loadInfo. The range queries share the RANGE join and rangeParams. A row counts as in
 * stock while QTYACTUALSTOCK is non-zero, and updateActualStockValue takes rows out by setting it
 * to zero.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockValueFifo;
import obvatia.bl.garment.StockValueFifoGeneral;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the stock value by first in, first out (STOCKVALUEFIFO): each received quantity of a stock reservation with its piece value and what of it is still in stock. */
@Repository
public class PDStockValueFifo extends PersistenceDelegate<StockValueFifo> {

	/**
	 * Column order shared by CREATE, STORE, LOAD, bindFields and loadInfo: bindFields fills the
	 * columns from a start index and loadInfo reads them as result columns 1 to 9, so a new column
	 * must go in at the same place in all of them.
	 */
	private static final String FIELDS = "STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE, ORIGIN, PURCHASEORDERNUMBER, QUANTITY, QTYACTUALSTOCK, PIECEVALUE, REMARK";

	public PDStockValueFifo() {
		CREATE = "insert into STOCKVALUEFIFO (STOCKVALUEFIFO_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Each comma becomes " = ?," and a last " = ?" is appended, giving
		// "STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, ..., REMARK = ?"; the nine field
		// placeholders come first and the ID is the tenth.
		STORE = "update STOCKVALUEFIFO set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKVALUEFIFO_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ?";
		REMOVE = "delete from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockValueFifo po, long sysUserID) throws Exception {
		// The new ID takes placeholder 1 and the nine fields take 2 to 10; the ID is set on the
		// object only after the insert ran, so a failing insert leaves the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "STOCKVALUEFIFO");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockValueFifo po, long sysUserID) throws Exception {
		// bindFields returns the index after the last field (10 when starting at 1), which is the
		// where clause's ID placeholder.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// No updated row means the ID does not exist; this is reported as SQLException vendor code
		// 1403, the same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, StockValueFifo po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getStockReservationPerGrade()));
		// A missing transaction date is stored as null; otherwise it is converted to a Timestamp,
		// which keeps the time of day.
		stmt.setTimestamp(i++, po.getTransactionDate() == null ? null : new Timestamp(po.getTransactionDate().getTime()));
		stmt.setInt(i++, po.getTransactionType());
		stmt.setInt(i++, po.getOrigin());
		stmt.setLong(i++, po.getPurchaseOrderNumber());
		stmt.setLong(i++, po.getQuantity());
		stmt.setLong(i++, po.getQtyActualStock());
		stmt.setDouble(i++, po.getPieceValue());
		stmt.setString(i++, po.getRemark());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockValueFifo po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getLong gives 0 for a null column, so the null check keeps a missing reservation
			// null instead of making one with ID 0; only the reservation's ID is filled.
			po.setStockReservationPerGrade(rs.getObject(1) == null ? null : new StockReservationPerGrade(rs.getLong(1)));
			po.setTransactionDate(rs.getTimestamp(2));
			po.setTransactionType(rs.getInt(3));
			po.setOrigin(rs.getInt(4));
			po.setPurchaseOrderNumber(rs.getLong(5));
			po.setQuantity(rs.getLong(6));
			po.setQtyActualStock(rs.getLong(7));
			po.setPieceValue(rs.getDouble(8));
			po.setRemark(rs.getString(9));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockValueFifo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are not used: every row is returned, ordered by ID.
		return load(DbUtils.queryLongs("select STOCKVALUEFIFO_ID from STOCKVALUEFIFO order by STOCKVALUEFIFO_ID"));
	}

	private List<StockValueFifo> load(List<Long> ids) throws ServerArchipelException {
		List<StockValueFifo> result = new ArrayList<>();
		// Each ID is loaded separately through the inherited loadInfo, in the order of the IDs; an
		// empty ID list gives an empty result.
		for (long id : ids) {
			StockValueFifo po = new StockValueFifo(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** Joins the value rows svf to their reservation srg and stock definition sdi, for the product in the stock room, sizes in the code range and stock type (1 new, 2 used grades). */
	private static final String RANGE = " from STOCKVALUEFIFO svf, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi, SIZEDEFINITION sd, QUALITYGRADE qg "
			+ "where srg.STOCKRESERVATIONPERGRADE_ID = svf.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
			+ "and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? "
			+ "and sd.CODE between nvl(?, sd.CODE) and nvl(?, sd.CODE) and (? = 0 or (? = 1 and qg.NEWGARMENT = 'Y') or (? = 2 and nvl(qg.NEWGARMENT, 'N') = 'N')) "
			+ "and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and svf.QTYACTUALSTOCK <> 0";

	/**
	 * Values in the order of RANGE's placeholders: stock room, product, lowest and highest size
	 * code (a null leaves that end open through nvl), the stock type three times (0 any grade, 1
	 * new, 2 not new, where a null NEWGARMENT counts as not new), and the customer twice (0 or
	 * below means any customer).
	 */
	private static Object[] rangeParams(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID) {
		return new Object[] {stockRoomID, productID, minSize, maxSize, stockType, stockType, stockType, customerID, customerID};
	}

	/** The value rows of the product size in the stock room (only those still in stock, unless showEntireHistory). */
	public List<StockValueFifo> getAllStockValueFifoDetails(long stockRoomID, long productID, long sizeID, long customerID, boolean showEntireHistory,
			SelectionCriteria sc) throws ServerArchipelException {
		// With showEntireHistory the bound "Y" makes the first test true, so rows already out of
		// stock are kept; with "N" only rows with a non-zero QTYACTUALSTOCK remain.
		return load(DbUtils.queryLongs("select svf.STOCKVALUEFIFO_ID from STOCKVALUEFIFO svf, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = svf.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
				+ "and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) "
				+ "and (? = 'Y' or svf.QTYACTUALSTOCK <> 0) order by svf.TRANSACTIONDATE", stockRoomID, productID, sizeID, customerID, customerID,
				showEntireHistory ? "Y" : "N"));
	}

	/** The value in stock per product size of the stock room (of the customer, of the purchase order number when given). */
	public List<StockValueFifoGeneral> getAllStockValueFifoGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc)
			throws ServerArchipelException {
		List<StockValueFifoGeneral> result = new ArrayList<>();
		// In-stock rows are grouped per product and size, and the value is the sum of quantity
		// times piece value: rows of 3 at 2.50 and 2 at 4.00 give quantity 5 and value 15.50. A
		// purchaseNr or customerID of 0 or below does not filter.
		for (Object[] row : DbUtils.queryRows("select sdi.PRODUCT_LINK_ID, p.CODE, sdi.SIZEDEFINITION_LINK_ID, sd.CODE, sum(svf.QTYACTUALSTOCK), "
				+ "sum(svf.QTYACTUALSTOCK * svf.PIECEVALUE) from STOCKVALUEFIFO svf, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi, PRODUCT p, "
				+ "SIZEDEFINITION sd where srg.STOCKRESERVATIONPERGRADE_ID = svf.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = "
				+ "srg.STOCKDEFINITIONPERITEM_ID and p.PRODUCT_ID = sdi.PRODUCT_LINK_ID and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID "
				+ "and sdi.STOCKROOM_ID = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and (? <= 0 or svf.PURCHASEORDERNUMBER = ?) and svf.QTYACTUALSTOCK <> 0 "
				+ "group by sdi.PRODUCT_LINK_ID, p.CODE, sdi.SIZEDEFINITION_LINK_ID, sd.CODE order by p.CODE, sd.CODE", stockroomID, customerID, customerID,
				purchaseNr, purchaseNr)) {
			StockValueFifoGeneral svg = new StockValueFifoGeneral();
			// The stock room and customer are copied from the arguments, also when customerID did
			// not filter.
			svg.setStockRoomID(stockroomID);
			svg.setCustomerID(customerID);
			svg.setProductID(DbUtils.asLong(row[0]));
			svg.setProductCode((String) row[1]);
			svg.setSizeDefinitionID(DbUtils.asLong(row[2]));
			svg.setSizeCode((String) row[3]);
			svg.setQuantity(DbUtils.asLong(row[4]));
			svg.setValue(DbUtils.asDouble(row[5]));
			result.add(svg);
		}
		return result;
	}

	/** The quantity and value in stock of the product in the stock room, for the sizes and stock type. */
	public List<Object> getActualStockValue(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID)
			throws ServerArchipelException {
		// An aggregate without group by returns one row even when nothing matches, and nvl turns
		// the empty sums into 0, so rows.get(0) always exists; the result is [quantity, value] in
		// a modifiable list.
		List<Object[]> rows = DbUtils.queryRows("select nvl(sum(svf.QTYACTUALSTOCK), 0), nvl(sum(svf.QTYACTUALSTOCK * svf.PIECEVALUE), 0)" + RANGE,
				rangeParams(stockRoomID, productID, minSize, maxSize, stockType, customerID));
		return new ArrayList<>(Arrays.asList(rows.get(0)));
	}

	/** The value rows in stock of the product, for the sizes and stock type. */
	public List<StockValueFifo> getStockReservationsPerGradeQty(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID)
			throws ServerArchipelException {
		// Oldest transaction first, the first-in order.
		return load(DbUtils.queryLongs("select svf.STOCKVALUEFIFO_ID" + RANGE + " order by svf.TRANSACTIONDATE",
				rangeParams(stockRoomID, productID, minSize, maxSize, stockType, customerID)));
	}

	/** Takes the value rows of the product, for the sizes and stock type, out of stock (before a write-off books them again). */
	public void updateActualStockValue(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID)
			throws ServerArchipelException {
		// All IDs are fetched before any update. RANGE only matches rows with a non-zero
		// QTYACTUALSTOCK, so zeroed rows drop out of every range query afterwards, and a second
		// call finds nothing.
		for (long id : DbUtils.queryLongs("select svf.STOCKVALUEFIFO_ID" + RANGE, rangeParams(stockRoomID, productID, minSize, maxSize, stockType, customerID))) {
			DbUtils.update("update STOCKVALUEFIFO set QTYACTUALSTOCK = 0 where STOCKVALUEFIFO_ID = ?", id);
		}
	}
}
