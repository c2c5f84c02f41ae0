/*
 * Maps work order line reservations to WORKORDERLINERESERVATION rows, with the same
 * constructor-built SQL and shared bindFields as the other delegates, and adds queries over a
 * line's reservations. A reservation is found either by its own ID or by the combination of line,
 * stock reservation, stock type and sequence number, which loadInfoWithCheck and
 * removeWorkOrderLineReservation use. Sequence numbers order a line's reservations in every list,
 * and getLastFreeSequence gives the next one. Criteria values that are not given default to -1,
 * and the SQL's "? = -1 or" pattern reads -1 as any.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineReservation;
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
 * Persistence for the stock reserved for work order lines (WORKORDERLINERESERVATION): a quantity
 * of a stock reservation per grade, per stock type (1 non-unique, 2 unique), in sequence.
 */
@Repository
public class PDWorkOrderLineReservation extends PersistenceDelegate<WorkOrderLineReservation> {

	/**
	 * Five fields, bound and read in this order; the ID comes first in CREATE and last in STORE.
	 */
	private static final String FIELDS = "WORKORDERLINE_ID, STOCKRESERVATIONPERGRADE_ID, QUANTITY, SEQUENCENUMBER, STOCKTYPE";

	public PDWorkOrderLineReservation() {
		CREATE = "insert into WORKORDERLINERESERVATION (WORKORDERLINERESERVATION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		// Gives "WORKORDERLINE_ID = ?, ..., STOCKTYPE = ? where WORKORDERLINERESERVATION_ID = ?",
		// so the ID is parameter 6.
		STORE = "update WORKORDERLINERESERVATION set " + FIELDS.replace(",", " = ?,") + " = ? where WORKORDERLINERESERVATION_ID = ?";
		LOAD = "select " + FIELDS + " from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?";
		REMOVE = "delete from WORKORDERLINERESERVATION where WORKORDERLINERESERVATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineReservation po, long sysUserID) throws Exception {
		// Always takes a new table ID, unlike the emblem reservations, which keep an ID that is
		// already set.
		long id = getTableNextID(Transaction.getConnection(), "WORKORDERLINERESERVATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineReservation po, long sysUserID) throws Exception {
		// bindFields returns 6, the index of the WHERE ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, WorkOrderLineReservation po) throws SQLException {
		// The line ID is a primitive long and is always bound; only the stock reservation
		// reference can be NULL, as loadInfo reads it.
		stmt.setLong(i++, po.getWorkOrderLineID());
		stmt.setObject(i++, DbUtils.idOf(po.getStockReservationPerGrade()));
		stmt.setLong(i++, po.getQuantity());
		stmt.setLong(i++, po.getSequenceNumber());
		stmt.setInt(i++, po.getStocktype());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineReservation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Read with getLong and no null check, so a NULL line ID would come back as 0.
			po.setWorkOrderLineID(rs.getLong(1));
			// Checked with getObject first, because getLong gives 0 for NULL.
			po.setStockReservationPerGrade(rs.getObject(2) == null ? null : new StockReservationPerGrade(rs.getLong(2)));
			po.setQuantity(rs.getLong(3));
			po.setSequenceNumber(rs.getLong(4));
			po.setStocktype(rs.getInt(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WorkOrderLineReservation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without a workOrderLine condition the ID is -1, and the "? = -1" test lets every row
		// through, so all reservations come back, ordered by sequence number.
		long workOrderLineID = DbUtils.conditionLong(sc, "workOrderLine", -1);
		return reservations("select WORKORDERLINERESERVATION_ID from WORKORDERLINERESERVATION where (? = -1 or WORKORDERLINE_ID = ?) order by SEQUENCENUMBER",
				workOrderLineID, workOrderLineID);
	}

	/**
	 * Fetches the matching IDs with the parameters in order and loads each one with its own
	 * loadInfo query, keeping the order the SQL gave.
	 */
	private List<WorkOrderLineReservation> reservations(String sql, Object... params) throws ServerArchipelException {
		List<WorkOrderLineReservation> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			WorkOrderLineReservation wolr = new WorkOrderLineReservation(id);
			loadInfo(wolr);
			result.add(wolr);
		}
		return result;
	}

	/** Whether a reservation matches the criteria (work order line, stock reservation). */
	public boolean existsWorkOrderlineReservation(SelectionCriteria sc) throws ServerArchipelException {
		// Each condition that is not given is -1 and drops its test, so with neither given the
		// result is whether the table has any row; for example, only stockReservationPerGrade 7
		// asks whether any line reserves from stock reservation 7.
		long workOrderLineID = DbUtils.conditionLong(sc, "workOrderLine", -1);
		long srgID = DbUtils.conditionLong(sc, "stockReservationPerGrade", -1);
		return DbUtils.queryLong(0, "select count(*) from WORKORDERLINERESERVATION where (? = -1 or WORKORDERLINE_ID = ?) and (? = -1 or STOCKRESERVATIONPERGRADE_ID = ?)",
				workOrderLineID, workOrderLineID, srgID, srgID) > 0;
	}

	public boolean existsWorkOrderlineReservation(long workOrderLineID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID) > 0;
	}

	/** Whether the line has stock of the type reserved in another size of the product than the given one. */
	public boolean existsWorkOrderlineReservationForAlternativeSize(long sizeDefID, long productID, int stockType, long workOrderLineID) throws ServerArchipelException {
		// The join runs from the reservation through its stock reservation to the stock
		// definition, whose product and size are compared; for example, a line reserved in size 40
		// counts as an alternative size when size 42 is asked for.
		return DbUtils.queryLong(0, "select count(*) from WORKORDERLINERESERVATION wolr, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = wolr.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
				+ "and wolr.WORKORDERLINE_ID = ? and wolr.STOCKTYPE = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID <> ?",
				workOrderLineID, stockType, productID, sizeDefID) > 0;
	}

	/** The next sequence number for a reservation of the line. */
	public long getLastFreeSequence(long workOrderLineID) throws ServerArchipelException {
		// One above the highest sequence number of the line; with 1, 2 and 5 in use the result is
		// 6, so gaps are not reused.
		return DbUtils.queryLong(0, "select max(SEQUENCENUMBER) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID) + 1;
	}

	public int getQuantityReservedPerWOL(long workOrderLineID) throws ServerArchipelException {
		// The sum over all reservations of the line is cast to int.
		return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ?", workOrderLineID);
	}

	/** The quality grades the line has stock reserved in. */
	public List<QualityGrade> getWorkOrderlineReservationsGrade(long workOrderLineID) throws ServerArchipelException {
		List<QualityGrade> result = new ArrayList<>();
		// distinct gives each grade once, however many reservations share it, and each grade is
		// then fully loaded by genericLoadInfo.
		for (long id : DbUtils.queryLongs("select distinct srg.QUALITYGRADE_ID from WORKORDERLINERESERVATION wolr, STOCKRESERVATIONPERGRADE srg where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = wolr.STOCKRESERVATIONPERGRADE_ID and wolr.WORKORDERLINE_ID = ?", workOrderLineID)) {
			QualityGrade qg = new QualityGrade(id);
			genericLoadInfo(qg);
			result.add(qg);
		}
		return result;
	}

	/** Loads the reservation of the line, stock reservation and stock type; SQLException 1403 when there is none. */
	public void loadInfoWithCheck(WorkOrderLineReservation wolr) throws SQLException, ServerArchipelException {
		// Matches on line, stock reservation and stock type rather than on the ID, and copies the
		// first match's ID, quantity and sequence number into the object.
		List<Object[]> rows = DbUtils.queryRows("select WORKORDERLINERESERVATION_ID, QUANTITY, SEQUENCENUMBER from WORKORDERLINERESERVATION"
				+ " where WORKORDERLINE_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?", wolr.getWorkOrderLineID(),
				DbUtils.idOf(wolr.getStockReservationPerGrade()), wolr.getStocktype());
		if (rows.isEmpty()) {
			// Uses the same SQLException 1403 as loadInfo uses for a missing row, so callers can
			// treat both alike.
			throw new SQLException("", "", 1403);
		}
		wolr.setID(DbUtils.asLong(rows.get(0)[0]));
		wolr.setQuantity(DbUtils.asLong(rows.get(0)[1]));
		wolr.setSequenceNumber(DbUtils.asLong(rows.get(0)[2]));
	}

	/** Locks the line's reservations for update (waiting for the lock, or not) and loads them. */
	public List<WorkOrderLineReservation> lockAllWorkOrderlineReservation(long workOrderLineID, boolean noWait) throws ServerArchipelException {
		// for update locks the selected rows for the rest of the transaction; with nowait the
		// select fails at once instead of waiting when another transaction holds a lock. The rows
		// come in sequence order.
		return reservations("select WORKORDERLINERESERVATION_ID from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ? order by SEQUENCENUMBER for update"
				+ (noWait ? " nowait" : ""), workOrderLineID);
	}

	public void removeWorkOrderLineReservation(long workOrderLineID, int stockType, long stockReservationPerGradeID, long sequenceNumber) throws ServerArchipelException {
		// All four values must match, so only the reservation with that sequence number is
		// deleted, not every reservation of the line.
		DbUtils.update("delete from WORKORDERLINERESERVATION where WORKORDERLINE_ID = ? and STOCKTYPE = ? and STOCKRESERVATIONPERGRADE_ID = ? and SEQUENCENUMBER = ?",
				workOrderLineID, stockType, stockReservationPerGradeID, sequenceNumber);
	}
}
