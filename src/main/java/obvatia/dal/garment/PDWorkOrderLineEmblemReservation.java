/*
 * Maps emblem line reservations to WORKORDERLINEEMBLEMRESERVATION rows. The row ID is the ID of
 * the emblem line, so one emblem line can have several rows, one per stock reservation per grade,
 * as the removal by both IDs and the per-line queries show. The CRUD strings are built as in the
 * other delegates, and create and store share bindFields. The extra methods read all rows of an
 * emblem line by that shared ID: the total quantity, a list joined to the stock reservation, and
 * the removal of one stock reservation's row.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrderLineEmblemReservation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the stock reserved for the emblems of work order lines (WORKORDERLINEEMBLEMRESERVATION); a reservation has the ID of its emblem line (WORKORDERLINEEMBLEM). */
@Repository
public class PDWorkOrderLineEmblemReservation extends PersistenceDelegate<WorkOrderLineEmblemReservation> {

	/**
	 * Bound and read in this order: the stock reservation is the first field and the quantity the
	 * second.
	 */
	private static final String FIELDS = "STOCKRESERVATIONPERGRADE_ID, QUANTITY";

	public PDWorkOrderLineEmblemReservation() {
		CREATE = "insert into WORKORDERLINEEMBLEMRESERVATION (WORKORDERLINEEMBLEMRESERVATION_ID, " + FIELDS + ") values (?, ?, ?)";
		// Becomes "STOCKRESERVATIONPERGRADE_ID = ?, QUANTITY = ? where
		// WORKORDERLINEEMBLEMRESERVATION_ID = ?", so the ID is parameter 3.
		STORE = "update WORKORDERLINEEMBLEMRESERVATION set " + FIELDS.replace(",", " = ?,") + " = ? where WORKORDERLINEEMBLEMRESERVATION_ID = ?";
		LOAD = "select " + FIELDS + " from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEMRESERVATION_ID = ?";
		REMOVE = "delete from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEMRESERVATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrderLineEmblemReservation po, long sysUserID) throws Exception {
		// An ID that is already set (above 0) is kept, so a reservation given its emblem line's ID
		// is stored under it; only an ID of 0 or less draws the next table ID.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "WORKORDERLINEEMBLEMRESERVATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrderLineEmblemReservation po, long sysUserID) throws Exception {
		// bindFields returns 3, the placeholder for the WHERE ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// Zero rows updated means no reservation has this ID; this is reported as SQLException
		// 1403, the same as a missing row on load.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, WorkOrderLineEmblemReservation po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getStockReservationPerGrade()));
		stmt.setInt(i++, po.getQuantity());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrderLineEmblemReservation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Checked with getObject first, because getLong would return 0 for NULL.
			po.setStockReservationPerGrade(rs.getObject(1) == null ? null : new StockReservationPerGrade(rs.getLong(1)));
			po.setQuantity(rs.getInt(2));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WorkOrderLineEmblemReservation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Hands the filtering by criteria to the inherited loadWhere with this table and its ID
		// column; WorkOrderLineEmblemReservation::new builds each result from its ID.
		return loadWhere("WORKORDERLINEEMBLEMRESERVATION", "WORKORDERLINEEMBLEMRESERVATION_ID", sc, WorkOrderLineEmblemReservation::new);
	}

	/** "id": the emblem line, whose ID its reservation has. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Any property other than "id" has no column and gives null.
		return "id".equals(property) ? "WORKORDERLINEEMBLEMRESERVATION_ID" : null;
	}

	/**
	 * Sums the quantity over all rows of the emblem line, one per stock reservation; for example,
	 * rows of 2 and 3 give 5. The sum is cast to int.
	 */
	public int getQuantityReserved(long workOrderLineEmblemID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select sum(QUANTITY) from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEMRESERVATION_ID = ?",
				workOrderLineEmblemID);
	}

	/** Per reservation of the emblem line: stock reservation, quantity, stock room location and grade. */
	public List<List<Object>> getCollectionForEmblemReservation(long workOrderLineEmblemID) throws ServerArchipelException {
		List<List<Object>> result = new ArrayList<>();
		// The inner join to STOCKRESERVATIONPERGRADE returns only reservations whose stock
		// reservation row exists, and adds its location and grade.
		for (Object[] row : DbUtils.queryRows("select r.STOCKRESERVATIONPERGRADE_ID, r.QUANTITY, srg.FIRSTLOCATION_ID, srg.QUALITYGRADE_ID from "
				+ "WORKORDERLINEEMBLEMRESERVATION r, STOCKRESERVATIONPERGRADE srg where srg.STOCKRESERVATIONPERGRADE_ID = r.STOCKRESERVATIONPERGRADE_ID "
				+ "and r.WORKORDERLINEEMBLEMRESERVATION_ID = ?", workOrderLineEmblemID)) {
			// Each row array is copied into its own ArrayList, because Arrays.asList alone gives a
			// fixed-size view of the array; the columns stay in select order.
			result.add(new ArrayList<>(Arrays.asList(row)));
		}
		return result;
	}

	public void removeWorkOrderLineEmblemReservation(WorkOrderLineEmblemReservation woler) throws ServerArchipelException {
		// Deletes only the row of this emblem line for this stock reservation, and its other
		// reservations stay; REMOVE, by contrast, matches on the ID alone.
		DbUtils.update("delete from WORKORDERLINEEMBLEMRESERVATION where WORKORDERLINEEMBLEMRESERVATION_ID = ? and STOCKRESERVATIONPERGRADE_ID = ?",
				woler.getID(), DbUtils.idOf(woler.getStockReservationPerGrade()));
	}
}
