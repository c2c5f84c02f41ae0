package obvatia.dal.scan;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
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

/** Persistence for UNIQUEITEMNONPOOL: what a unique item issued to a wearer (non-pool) holds beside UNIQUEITEM; keyed by the unique item id. */
@Repository
public class PDUniqueItemNonPool extends PersistenceDelegate<UniqueItemNonPool> {

	static final String FIELDS = "ACTIVESTOCKLOCATION_ID, FREEEXTRAGARMENT, GARMENTSEQUENCENUMBER, LASTCLEANSCANDATE, REPLACEMENTWORKORDERLINE_ID, WEAREREMPLOYMENT_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemNonPool() {
		CREATE = "insert into UNIQUEITEMNONPOOL (UNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(10) + ")";
		STORE = "update UNIQUEITEMNONPOOL set ACTIVESTOCKLOCATION_ID = ?, FREEEXTRAGARMENT = ?, GARMENTSEQUENCENUMBER = ?, LASTCLEANSCANDATE = ?, REPLACEMENTWORKORDERLINE_ID = ?, WEAREREMPLOYMENT_ID = ?, WEARERINVENTORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		LOAD = "select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		// The non-pool row is created with its unique item and keeps its id.
		long id = po.getID();
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemNonPool po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, UniqueItemNonPool po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockLocation()));
		stmt.setString(idx++, po.isFreeExtraGarment() ? "Y" : "N");
		stmt.setInt(idx++, po.getGarmentSequenceNumber());
		stmt.setTimestamp(idx++, po.getLastCleanScanDate() == null ? null : new Timestamp(po.getLastCleanScanDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReplacementWorkOrderLine()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerEmployment()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerInventory()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItemNonPool po) throws SQLException {
		long activeStockLocationID = rs.getLong(idx++);
		po.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(activeStockLocationID));
		po.setFreeExtraGarment("Y".equals(rs.getString(idx++)));
		po.setGarmentSequenceNumber(rs.getInt(idx++));
		po.setLastCleanScanDate(rs.getTimestamp(idx++));
		long replacementWorkOrderLineID = rs.getLong(idx++);
		po.setReplacementWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(replacementWorkOrderLineID));
		long wearerEmploymentID = rs.getLong(idx++);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
		long wearerInventoryID = rs.getLong(idx++);
		po.setWearerInventory(rs.wasNull() ? null : new WearerInventory(wearerInventoryID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemNonPool po) throws Exception {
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
	public List<UniqueItemNonPool> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEMNONPOOL" + (where == null ? "" : " where " + where) + " order by UNIQUEITEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueItemNonPool> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueItemNonPool> list = new ArrayList<>();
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
				UniqueItemNonPool po = new UniqueItemNonPool(rs.getLong(1));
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

	/** Adds the number to the washes of the item's current issue. */
	public void updateByAddingToWashesThisIssue(long uniqueItemID, int washes) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMNONPOOL set WASHESTHISISSUE = coalesce(WASHESTHISISSUE, 0) + ? where UNIQUEITEM_ID = ?", washes, uniqueItemID);
	}

	/** Counts one more wash and one more rewash in the item's current issue. */
	public void increaseWashesAndRewashesThisIssue(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMNONPOOL set WASHESTHISISSUE = coalesce(WASHESTHISISSUE, 0) + 1, REWASHESTHISISSUE = coalesce(REWASHESTHISISSUE, 0) + 1 where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Whether the item was charged for loss and a work order line replaces it. */
	public boolean isChargedForLossAndHasReplacement(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and CHARGEDFORLOSS = 'Y' and REPLACEMENTWORKORDERLINE_ID is not null", uniqueItemID) > 0;
	}

	/** One item that the work order line replaces, -1 when there is none. */
	public long getOneUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEMNONPOOL where REPLACEMENTWORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** The items that the lines of the work order replace. */
	public List<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
		return new ArrayList<IUniqueItem>(query("select UINP.UNIQUEITEM_ID, " + FIELDS.replaceAll("(\\w+)", "UINP.$1") + " from UNIQUEITEMNONPOOL UINP, WORKORDERLINE WOL"
				+ " where UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID and WOL.WORKORDER_ID = ? order by UINP.UNIQUEITEM_ID", null, workOrderID));
	}
}
