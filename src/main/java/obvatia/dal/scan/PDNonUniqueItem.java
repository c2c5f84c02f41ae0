package obvatia.dal.scan;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RagReason;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for NONUNIQUEITEM: the garments without ID code that a wearer inventory line holds, with their flag. */
@Repository
public class PDNonUniqueItem extends PersistenceDelegate<NonUniqueItem> {

	static final String FIELDS = "ISSUEDATE, REASONCODE_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDNonUniqueItem() {
		CREATE = "insert into NONUNIQUEITEM (NONUNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update NONUNIQUEITEM set ISSUEDATE = ?, REASONCODE_ID = ?, WEARERINVENTORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONUNIQUEITEM_ID = ?";
		LOAD = "select NONUNIQUEITEM_ID, " + FIELDS + " from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?";
		REMOVE = "delete from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "NONUNIQUEITEM");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NonUniqueItem po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, NonUniqueItem po, long sysUserID) throws SQLException {
		stmt.setTimestamp(idx++, po.getIssueDate() == null ? null : new Timestamp(po.getIssueDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReasonCode()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerInventory()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, NonUniqueItem po) throws SQLException {
		po.setIssueDate(rs.getTimestamp(idx++));
		long reasonCodeID = rs.getLong(idx++);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long wearerInventoryID = rs.getLong(idx++);
		po.setWearerInventory(rs.wasNull() ? null : new WearerInventory(wearerInventoryID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonUniqueItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<NonUniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select NONUNIQUEITEM_ID, " + FIELDS + " from NONUNIQUEITEM" + (where == null ? "" : " where " + where) + " order by NONUNIQUEITEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<NonUniqueItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<NonUniqueItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonUniqueItem po = new NonUniqueItem(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Rags the non-unique items of the wearer inventories: they leave the inventories. */
	public void ragInBatch(List<Long> wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason) throws ServerArchipelException {
		ragInBatch(wearerInventoryIDs, reasonCode, ragReason, false, null, false);
	}

	/**
	 * Rags the non-unique items of the wearer inventories; with onlyIssuedBefore, only those issued
	 * before the date. The reason code, rag reason and settlement flag are not stored: no column of
	 * NONUNIQUEITEM holds them.
	 */
	public void ragInBatch(List<Long> wearerInventoryIDs, ReasonCode reasonCode, RagReason ragReason, boolean onlyIssuedBefore, java.util.Date date,
			boolean fromSettlement) throws ServerArchipelException {
		for (Long wiID : wearerInventoryIDs) {
			if (onlyIssuedBefore) {
				DbUtils.update("delete from NONUNIQUEITEM where WEARERINVENTORY_ID = ? and (ISSUEDATE is null or ISSUEDATE < ?)", wiID, date);
			} else {
				DbUtils.update("delete from NONUNIQUEITEM where WEARERINVENTORY_ID = ?", wiID);
			}
		}
	}

	/** Gives the non-unique items of the wearer inventories made customer owned the loss flag. */
	public void updateNonUniqueItemFlagWhenMakeCOG(List<Long> wearerInventoryIDs, long flagID, java.util.Date date) throws ServerArchipelException {
		for (Long wiID : wearerInventoryIDs) {
			DbUtils.update("update NONUNIQUEITEM set FLAG_ID = ?, FLAGSTARTDATE = ? where WEARERINVENTORY_ID = ?", flagID, date, wiID);
		}
	}

	/** Sets the flag (null: none) of the non-unique items of the customer's wearer inventories. */
	public void updateNonUniqueItemFlagForCustomerID(long customerID, Long flagID) throws ServerArchipelException {
		DbUtils.update("update NONUNIQUEITEM set FLAG_ID = ? where WEARERINVENTORY_ID in (select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI, WEAREREMPLOYMENT WE, WEARER W"
				+ " where WI.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID and WE.WEARER_ID = W.WEARER_ID and W.CUSTOMER_ID = ?)", flagID, customerID);
	}

	/** The number of the wearer inventory's non-unique items with a decrease (automatic flag event 7) or replacement (4) flag. */
	public int getNoOfNonUniqueItemsWithDecreaseAndReplacementFlag(long wearerInventoryID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select count(*) from NONUNIQUEITEM N, AUTOMATICFLAG AF where N.WEARERINVENTORY_ID = ? and N.FLAG_ID = AF.FLAG_ID and AF.EVENT in (4, 7)",
				wearerInventoryID);
	}

	/** The columns of the criteria properties of the garment views (wearerInventoryID); others name their column. */
	@Override
	public String getDBColumnByProperty(String property) {
		return "wearerInventoryID".equals(property) ? "WEARERINVENTORY_ID" : property;
	}
}
