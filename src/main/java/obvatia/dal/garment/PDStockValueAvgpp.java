/*
 * Maps StockValueAvgpp rows, each a movement of a stock reservation with its quantity, resulting
 * stock and prices, and runs the valuation queries on them. Create, store and loadInfo share one
 * column list as in the other delegates. Most reports use only the newest row per reservation,
 * chosen as the highest STOCKVALUEAVGPP_ID through LATEST and LATEST_WHERE. That row's stock
 * quantity and average price count as the current values. The range filter RANGE and its binder
 * rangeParams are shared by the per-stock-room summary and by updateAvgPrices, which writes one
 * new row per reservation with the new price and returns lines for a log.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Currency;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockValueAvgpp;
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
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the stock value by average purchase price (STOCKVALUEAVGPP): each movement of a stock reservation with the average piece value after it. */
@Repository
public class PDStockValueAvgpp extends PersistenceDelegate<StockValueAvgpp> {

	/**
	 * Eight columns: CREATE has nine placeholders with the ID first, and STORE binds the key at
	 * index 9.
	 */
	private static final String FIELDS = "STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, TRANSACTIONTYPE, QUANTITY, QTYACTUALSTOCK, PIECEVALUE, AVERAGEPRICE, REMARK";

	public PDStockValueAvgpp() {
		CREATE = "insert into STOCKVALUEAVGPP (STOCKVALUEAVGPP_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKVALUEAVGPP set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKVALUEAVGPP_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKVALUEAVGPP where STOCKVALUEAVGPP_ID = ?";
		REMOVE = "delete from STOCKVALUEAVGPP where STOCKVALUEAVGPP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockValueAvgpp po, long sysUserID) throws Exception {
		// The key is taken on the current transaction's connection; the object receives it only
		// after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STOCKVALUEAVGPP");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockValueAvgpp po, long sysUserID) throws Exception {
		// bindFields returns 9, the index of the key; if no row is updated, an SQLException is
		// thrown.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, StockValueAvgpp po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getStockReservationPerGrade()));
		stmt.setTimestamp(i++, po.getTransactionDate() == null ? null : new Timestamp(po.getTransactionDate().getTime()));
		stmt.setInt(i++, po.getTransactionType());
		stmt.setLong(i++, po.getQuantity());
		stmt.setLong(i++, po.getQtyActualStock());
		stmt.setDouble(i++, po.getPieceValue());
		stmt.setDouble(i++, po.getAveragePrice());
		stmt.setString(i++, po.getRemark());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockValueAvgpp po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// A null reservation is detected with getObject; a present one is built holding only
			// its ID.
			po.setStockReservationPerGrade(rs.getObject(1) == null ? null : new StockReservationPerGrade(rs.getLong(1)));
			po.setTransactionDate(rs.getTimestamp(2));
			po.setTransactionType(rs.getInt(3));
			po.setQuantity(rs.getLong(4));
			po.setQtyActualStock(rs.getLong(5));
			po.setPieceValue(rs.getDouble(6));
			po.setAveragePrice(rs.getDouble(7));
			po.setRemark(rs.getString(8));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockValueAvgpp> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Loads every row in ID order, one query per row.
		return load(DbUtils.queryLongs("select STOCKVALUEAVGPP_ID from STOCKVALUEAVGPP order by STOCKVALUEAVGPP_ID"));
	}

	private List<StockValueAvgpp> load(List<Long> ids) throws ServerArchipelException {
		List<StockValueAvgpp> result = new ArrayList<>();
		for (long id : ids) {
			StockValueAvgpp po = new StockValueAvgpp(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The movements of the product size (and grade) in the stock room, in the period (the latest per reservation unless showEntireHistory). */
	public List<StockValueAvgpp> getAllStockValueAvgppDetails(long stockRoomID, long productID, long sizeID, long customerID, long gradeID,
			boolean showEntireHistory, Date dateFrom, Date dateTo, SelectionCriteria sc) throws ServerArchipelException {
		// customerID and gradeID are each bound twice, and 0 or less switches that filter off. A
		// null date leaves its bound open, because nvl then compares the column with itself. When
		// showEntireHistory is false ('N'), only the reservation's highest-ID row passes, and only
		// if it lies within the period.
		return load(DbUtils.queryLongs("select sva.STOCKVALUEAVGPP_ID from STOCKVALUEAVGPP sva, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = sva.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
				+ "and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) "
				+ "and (? <= 0 or srg.QUALITYGRADE_ID = ?) and sva.TRANSACTIONDATE >= nvl(?, sva.TRANSACTIONDATE) and sva.TRANSACTIONDATE <= nvl(?, sva.TRANSACTIONDATE) "
				+ "and (? = 'Y' or sva.STOCKVALUEAVGPP_ID = (select max(x.STOCKVALUEAVGPP_ID) from STOCKVALUEAVGPP x where x.STOCKRESERVATIONPERGRADE_ID = "
				+ "sva.STOCKRESERVATIONPERGRADE_ID)) order by sva.TRANSACTIONDATE", stockRoomID, productID, sizeID, customerID, customerID, gradeID, gradeID,
				dateFrom, dateTo, showEntireHistory ? "Y" : "N"));
	}

	/** The latest value per reservation, as quantity and value in stock per product size of the stock room. */
	public List<StockValueFifoGeneral> getAllStockValueAvgppGeneral(long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc)
			throws ServerArchipelException {
		List<StockValueFifoGeneral> result = new ArrayList<>();
		// LATEST is placed before the extra tables, so the from clause lists sva, srg, sdi,
		// PRODUCT and SIZEDEFINITION. The value is the sum of quantity times average price, e.g.
		// 10 at 2.5 and 4 at 3.0 give quantity 14 and value 37.0.
		for (Object[] row : DbUtils.queryRows("select sdi.PRODUCT_LINK_ID, p.CODE, sdi.SIZEDEFINITION_LINK_ID, sd.CODE, sum(sva.QTYACTUALSTOCK), "
				+ "sum(sva.QTYACTUALSTOCK * sva.AVERAGEPRICE)" + LATEST + ", PRODUCT p, SIZEDEFINITION sd where p.PRODUCT_ID = sdi.PRODUCT_LINK_ID "
				+ "and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and sdi.STOCKROOM_ID = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and " + LATEST_WHERE
				+ " group by sdi.PRODUCT_LINK_ID, p.CODE, sdi.SIZEDEFINITION_LINK_ID, sd.CODE order by p.CODE, sd.CODE", stockroomID, customerID, customerID)) {
			StockValueFifoGeneral svg = new StockValueFifoGeneral();
			// Stock room and customer are copied from the arguments, not from the rows.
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

	/** The latest movement sva of each reservation srg with its stock definition sdi (the where clause is LATEST_WHERE). */
	private static final String LATEST = " from STOCKVALUEAVGPP sva, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi";

	/**
	 * The correlated subquery keeps, for each reservation, only the row with the highest
	 * STOCKVALUEAVGPP_ID, so ID order stands in for time order here, whatever TRANSACTIONDATE
	 * says.
	 */
	private static final String LATEST_WHERE = "srg.STOCKRESERVATIONPERGRADE_ID = sva.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = "
			+ "srg.STOCKDEFINITIONPERITEM_ID and sva.STOCKVALUEAVGPP_ID = (select max(x.STOCKVALUEAVGPP_ID) from STOCKVALUEAVGPP x "
			+ "where x.STOCKRESERVATIONPERGRADE_ID = sva.STOCKRESERVATIONPERGRADE_ID)";

	/** The quantity in stock and average price of the product size and grade in the stock room. */
	public List<Object> getActualStockValueAvgpp(long stockRoomID, long productID, long sizeID, long qualityID, long customerID) throws ServerArchipelException {
		// An aggregate without group by returns one row even when nothing matches, and nvl turns
		// the empty results into 0, so rows.get(0) always exists. Across several reservations the
		// quantities are summed, while the price is the highest one.
		List<Object[]> rows = DbUtils.queryRows("select nvl(sum(sva.QTYACTUALSTOCK), 0), nvl(max(sva.AVERAGEPRICE), 0)" + LATEST + " where " + LATEST_WHERE
				+ " and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ? "
				+ "and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?)", stockRoomID, productID, sizeID, qualityID, customerID, customerID);
		// The row is copied into a modifiable two-element list: quantity, then price.
		return new ArrayList<>(Arrays.asList(rows.get(0)));
	}

	/**
	 * Each flag bind switches a condition off: 'Y' skips the size or grade range, and stockType 0
	 * takes all grades, 1 only new-garment grades and 2 those not marked 'Y' (null counts as 'N').
	 * The ranges compare codes as text with an inclusive between.
	 */
	private static final String RANGE = " and sdi.PRODUCT_LINK_ID = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and (? = 'Y' or sd.CODE between ? and ?) "
			+ "and (? = 'Y' or qg.CODE between ? and ?) and (? = 0 or (? = 1 and qg.NEWGARMENT = 'Y') or (? = 2 and nvl(qg.NEWGARMENT, 'N') = 'N'))";

	private static Object[] rangeParams(long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String minSize,
			String maxSize, String minGrade, String maxGrade) {
		// The order must match the twelve placeholders of RANGE: product, customer twice, size
		// flag and bounds, grade flag and bounds, then stockType three times.
		return new Object[] {productID, customerID, customerID, allSizes ? "Y" : "N", minSize, maxSize, allGrades ? "Y" : "N", minGrade, maxGrade,
				stockType, stockType, stockType};
	}

	/** Per stock room: its ID, the quantity in stock and the value at average price of the product (sizes and grades in the ranges). */
	public List<Object> getAllStockroomsStockValueAvgpp(long productID, long customerID, int stockType, boolean allSizes, boolean allGrades, String minSize,
			String maxSize, String minGrade, String maxGrade) throws ServerArchipelException {
		List<Object> result = new ArrayList<>();
		// Grouping by stock room sums the latest rows of all its reservations that fall within the
		// ranges.
		for (Object[] row : DbUtils.queryRows("select sdi.STOCKROOM_ID, sum(sva.QTYACTUALSTOCK), sum(sva.QTYACTUALSTOCK * sva.AVERAGEPRICE)" + LATEST
				+ ", SIZEDEFINITION sd, QUALITYGRADE qg where " + LATEST_WHERE + " and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID "
				+ "and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID" + RANGE + " group by sdi.STOCKROOM_ID order by sdi.STOCKROOM_ID",
				rangeParams(productID, customerID, stockType, allSizes, allGrades, minSize, maxSize, minGrade, maxGrade))) {
			// Each element is a list of stock room ID, quantity and value, in select order.
			result.add(new ArrayList<>(Arrays.asList(row)));
		}
		return result;
	}

	/**
	 * Books the new average piece value on every reservation of the product (sizes and grades in
	 * the ranges) that has stock; the lines of the log file: the product's description, then size,
	 * grade and old value (in the currency's decimals) of each reservation.
	 */
	public ArrayList<String> updateAvgPrices(boolean allSizes, boolean allGrades, long productID, String fromSizeCode, String toSizeCode, String fromGradeCode,
			String toGradeCode, int stockType, long customerID, double newPieceValue, Currency currency, String remark, long reasonCodeID)
			throws ServerArchipelException {
		ArrayList<String> lines = new ArrayList<>();
		// The first log line is the product's short description, or an empty line when the product
		// is unknown; String.valueOf turns a null description into "null".
		lines.add(String.valueOf(DbUtils.queryRows("select SHORTDESCRIPTION from PRODUCT where PRODUCT_ID = ?", productID).stream().findFirst().map(r -> r[0]).orElse("")));
		// Without a currency, the old values in the log are formatted with two decimals.
		int decimals = currency == null ? 2 : currency.getDecimals();
		// Only latest rows with non-zero stock are selected, so reservations without stock get no
		// new row.
		for (Object[] row : DbUtils.queryRows("select sva.STOCKRESERVATIONPERGRADE_ID, sva.QTYACTUALSTOCK, sva.AVERAGEPRICE, sd.CODE, qg.CODE" + LATEST
				+ ", SIZEDEFINITION sd, QUALITYGRADE qg where " + LATEST_WHERE + " and sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID "
				+ "and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID and sva.QTYACTUALSTOCK <> 0" + RANGE,
				rangeParams(productID, customerID, stockType, allSizes, allGrades, fromSizeCode, toSizeCode, fromGradeCode, toGradeCode))) {
			// The new row keeps the reservation's stock quantity and sets both piece value and
			// average price to the new price.
			StockValueAvgpp sva = new StockValueAvgpp();
			sva.setStockReservationPerGrade(new StockReservationPerGrade(DbUtils.asLong(row[0])));
			sva.setTransactionDate(new Date());
			// Every row written here gets transaction type 3.
			sva.setTransactionType(3);
			sva.setQtyActualStock(DbUtils.asLong(row[1]));
			sva.setPieceValue(newPieceValue);
			sva.setAveragePrice(newPieceValue);
			sva.setRemark(remark);
			create(sva);
			// Log line of size code, grade code and old average price joined by '|', e.g.
			// M|A|12.50 with two decimals.
			lines.add(row[3] + "|" + row[4] + "|" + String.format("%." + decimals + "f", DbUtils.asDouble(row[2])));
		}
		return lines;
	}
}
