/*
 * Maps StockTransferUniqueItem objects to STOCKTRANSFERUNIQUEITEM rows, whose only written column
 * is the header reference. It uses the same create, store and loadInfo pattern as the other
 * delegates, with the ID bound first on insert and last on update.
 * getWOFromStockTransferUniqueItem walks from a unique item's primary ID through its transfer rows
 * and their headers to the work order number.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferUniqueItem;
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

/** Persistence for the unique items of the stock transfers (STOCKTRANSFERUNIQUEITEM). */
@Repository
public class PDStockTransferUniqueItem extends PersistenceDelegate<StockTransferUniqueItem> {

	/**
	 * With a single column, replace finds no comma, so STORE becomes 'set STOCKTRANSFERHEADER_ID =
	 * ? where STOCKTRANSFERUNIQUEITEM_ID = ?', with the key at index 2.
	 */
	private static final String FIELDS = "STOCKTRANSFERHEADER_ID";

	public PDStockTransferUniqueItem() {
		CREATE = "insert into STOCKTRANSFERUNIQUEITEM (STOCKTRANSFERUNIQUEITEM_ID, " + FIELDS + ") values (?, ?)";
		STORE = "update STOCKTRANSFERUNIQUEITEM set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKTRANSFERUNIQUEITEM_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = ?";
		REMOVE = "delete from STOCKTRANSFERUNIQUEITEM where STOCKTRANSFERUNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferUniqueItem po, long sysUserID) throws Exception {
		// The key is taken on the current transaction's connection; the object receives it only
		// after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STOCKTRANSFERUNIQUEITEM");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferUniqueItem po, long sysUserID) throws Exception {
		// bindFields returns 2, the index of the key; if no row is updated, an SQLException is
		// thrown.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, StockTransferUniqueItem po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getStockTransferHeader()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferUniqueItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getObject is tested first because getLong would turn SQL null into 0; the header
			// built here holds only its ID, and its other fields are not loaded.
			po.setStockTransferHeader(rs.getObject(1) == null ? null : new StockTransferHeader(rs.getLong(1)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockTransferUniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Loads every row in ID order, one query each.
		return load(DbUtils.queryLongs("select STOCKTRANSFERUNIQUEITEM_ID from STOCKTRANSFERUNIQUEITEM order by STOCKTRANSFERUNIQUEITEM_ID"));
	}

	private List<StockTransferUniqueItem> load(List<Long> ids) throws ServerArchipelException {
		List<StockTransferUniqueItem> result = new ArrayList<>();
		for (long id : ids) {
			StockTransferUniqueItem po = new StockTransferUniqueItem(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The number of the work order that the item (by its ID code) was transferred for, or null. */
	public String getWOFromStockTransferUniqueItem(String idCode) throws ServerArchipelException {
		// max reduces several matching work orders to the highest number, and -1 is the fallback
		// value passed to queryLong.
		long number = DbUtils.queryLong(-1, "select max(wo.WORKORDERNUMBER) from STOCKTRANSFERUNIQUEITEM stui, STOCKTRANSFERHEADER sth, WORKORDER wo, "
				+ "UNIQUEITEM ui where sth.STOCKTRANSFERHEADER_ID = stui.STOCKTRANSFERHEADER_ID and wo.WORKORDER_ID = sth.WORKORDER_ID "
				+ "and ui.UNIQUEITEM_ID = stui.UNIQUEITEM_ID and ui.PRIMARYID = ?", idCode);
		// Results below 0 become null, anything else its decimal text, e.g. 4711 gives "4711".
		return number < 0 ? null : String.valueOf(number);
	}
}
