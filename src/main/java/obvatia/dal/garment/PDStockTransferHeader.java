/*
 * Maps StockTransferHeader objects to STOCKTRANSFERHEADER rows. One column list drives the four
 * statements, bindFields fills it for create and store, and loadInfo reads it back by position.
 * Lookups run an ID query and load only the first hit through first, which returns null when
 * nothing matches. The push-order method builds on the work-order lookup to keep one current
 * transfer per work order, either creating it or refreshing its date.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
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
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the transfers of stock between stock rooms (STOCKTRANSFERHEADER). */
@Repository
public class PDStockTransferHeader extends PersistenceDelegate<StockTransferHeader> {

	/**
	 * Six columns: CREATE has seven placeholders with the ID first, and STORE binds the key at
	 * index 7.
	 */
	private static final String FIELDS = "REFERENCENUMBER, FROMSTOCKROOM_ID, TOSTOCKROOM_ID, WORKORDER_ID, STATUS, TRANSFERDATE";

	public PDStockTransferHeader() {
		CREATE = "insert into STOCKTRANSFERHEADER (STOCKTRANSFERHEADER_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKTRANSFERHEADER set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKTRANSFERHEADER_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
		REMOVE = "delete from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockTransferHeader po, long sysUserID) throws Exception {
		// The key is taken on the current transaction's connection; the object receives it only
		// after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STOCKTRANSFERHEADER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockTransferHeader po, long sysUserID) throws Exception {
		// bindFields returns 7, the index of the where-clause key; if no row is updated, an
		// SQLException is thrown.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, StockTransferHeader po) throws SQLException {
		// The reference number is always written as a number, while the three references below
		// become SQL null when they are 0 or less.
		stmt.setLong(i++, po.getReferenceNumber());
		stmt.setObject(i++, po.getFromStockRoomID() > 0 ? po.getFromStockRoomID() : null);
		stmt.setObject(i++, po.getToStockRoomID() > 0 ? po.getToStockRoomID() : null);
		stmt.setObject(i++, po.getWorkOrderID() > 0 ? po.getWorkOrderID() : null);
		stmt.setInt(i++, po.getStatus());
		stmt.setTimestamp(i++, po.getTransferDate() == null ? null : new Timestamp(po.getTransferDate().getTime()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockTransferHeader po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Null references come back as 0 from getLong, which matches the 0-or-less rule of
			// bindFields.
			po.setReferenceNumber(rs.getLong(1));
			po.setFromStockRoomID(rs.getLong(2));
			po.setToStockRoomID(rs.getLong(3));
			po.setWorkOrderID(rs.getLong(4));
			po.setStatus(rs.getInt(5));
			po.setTransferDate(rs.getTimestamp(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockTransferHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Loads every header in ID order, one query per row.
		return load(DbUtils.queryLongs("select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER order by STOCKTRANSFERHEADER_ID"));
	}

	private List<StockTransferHeader> load(List<Long> ids) throws ServerArchipelException {
		List<StockTransferHeader> result = new ArrayList<>();
		for (long id : ids) {
			StockTransferHeader po = new StockTransferHeader(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	private StockTransferHeader first(List<Long> ids) throws ServerArchipelException {
		// Only the first ID is loaded, so further matches cost no query; an empty list gives null.
		List<StockTransferHeader> list = load(ids.isEmpty() ? ids : ids.subList(0, 1));
		return list.isEmpty() ? null : list.get(0);
	}

	public StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException {
		return first(DbUtils.queryLongs("select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where STOCKTRANSFERHEADER_ID = ?", stockTransferHeaderId));
	}

	public StockTransferHeader getStockTransferHeaderForWorkOrder(long workOrderID) throws ServerArchipelException {
		// Descending ID order makes first return the highest-numbered header of the work order
		// when there are several.
		return first(DbUtils.queryLongs("select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where WORKORDER_ID = ? order by STOCKTRANSFERHEADER_ID desc",
				workOrderID));
	}

	/** The transfer with the reference number into the stock room, or null. */
	public StockTransferHeader verifyReferenceNrStockTransfer(long referenceNr, long stockRoomId) throws ServerArchipelException {
		// No order is given, so when several transfers match, the one the database returns first
		// wins.
		return first(DbUtils.queryLongs("select STOCKTRANSFERHEADER_ID from STOCKTRANSFERHEADER where REFERENCENUMBER = ? and TOSTOCKROOM_ID = ?",
				referenceNr, stockRoomId));
	}

	/** The open transfer of the push order, created (numbered by the work order) when it has none yet. */
	public StockTransferHeader createOrUpdateStockTransferHeaderForPushOrder(WorkOrder workOrder) throws ServerArchipelException {
		// The result of this lookup decides between create and store.
		StockTransferHeader sth = getStockTransferHeaderForWorkOrder(workOrder.getID());
		if (sth == null) {
			sth = new StockTransferHeader();
			sth.setWorkOrderID(workOrder.getID());
			sth.setReferenceNumber(workOrder.getWorkOrderNumber());
			// A work order without a processing stock room gives -1, which bindFields writes as
			// null.
			sth.setFromStockRoomID(workOrder.getProcessingStockRoom() == null ? -1 : workOrder.getProcessingStockRoom().getID());
			sth.setTransferDate(new Date());
			create(sth);
		} else {
			// On an existing header only the date changes; its reference number and stock rooms
			// keep their stored values.
			sth.setTransferDate(new Date());
			store(sth);
		}
		return sth;
	}
}
