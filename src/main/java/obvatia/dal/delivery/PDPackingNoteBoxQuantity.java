/*
 * Maps the quantity of a packing note line held in a box to rows of PACKINGNOTEBOXQUANTITY, with
 * the same bind and read helpers as the box delegate. Beyond plain create, store and load, it
 * counts scanned items. updateBoxQuantityForPNLAndPNB looks up the note's box for a container and
 * the note's line for a product and size. It then raises or lowers that pair's delivered quantity
 * by one, and creates the row on the first item. Lists and the pair lookup go through select,
 * which fills only the IDs of box and line.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNoteBoxQuantity} objects (table PACKINGNOTEBOXQUANTITY).
 */
@Repository
public class PDPackingNoteBoxQuantity extends PersistenceDelegate<PackingNoteBoxQuantity> {

	/**
	 * Column 1 is the ID and readColumns starts at 2, so the order here must match CREATE, STORE,
	 * bindColumns and readColumns.
	 */
	private static final String SELECT = "select PACKINGNOTEBOXQUANTITY_ID, PACKINGNOTEBOX_ID, PACKINGNOTELINE_ID, DELIVEREDQUANTITY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTEBOXQUANTITY";

	public PDPackingNoteBoxQuantity() {
		TABLENAME = "PACKINGNOTEBOXQUANTITY";
		TABLENAME_ID = "PACKINGNOTEBOXQUANTITY_ID";
		LOAD = SELECT + " where PACKINGNOTEBOXQUANTITY_ID = ?";
		CREATE = "insert into PACKINGNOTEBOXQUANTITY (PACKINGNOTEBOXQUANTITY_ID, PACKINGNOTEBOX_ID, PACKINGNOTELINE_ID, DELIVEREDQUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PACKINGNOTEBOXQUANTITY set PACKINGNOTEBOX_ID = ?, PACKINGNOTELINE_ID = ?, DELIVEREDQUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTEBOXQUANTITY_ID = ?";
		REMOVE = "delete from PACKINGNOTEBOXQUANTITY where PACKINGNOTEBOXQUANTITY_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID, int idx) throws SQLException {
		// The explicit NUMERIC type lets setObject write SQL NULL when idOf yields null for a
		// missing box or line.
		stmt.setObject(idx++, DbUtils.idOf(obj.getPackingNoteBox()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getPackingNoteLine()), Types.NUMERIC);
		stmt.setLong(idx++, obj.getDeliveredQuantity());
		stmt.setLong(idx++, sysUserID);
		// The current time and the given user ID are written on every create and store, whatever
		// the object holds.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNoteBoxQuantity obj) throws SQLException {
		// Column 1 is the ID, already set by the caller.
		int idx = 2;
		long packingNoteBoxID = rs.getLong(idx++);
		// getLong returns 0 for NULL, so wasNull separates a missing reference from ID 0. A
		// missing one leaves the field untouched.
		if (!rs.wasNull()) {
			obj.setPackingNoteBox(new PackingNoteBox(packingNoteBoxID));
		}
		long packingNoteLineID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPackingNoteLine(new PackingNoteLine(packingNoteLineID));
		}
		obj.setDeliveredQuantity(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
		// The fetched ID goes both to placeholder 1 and to the object, so the caller sees the new
		// ID.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTEBOXQUANTITY");
		stmt.setLong(1, id);
		obj.setID(id);
		// Placeholders 2 to 6 receive the five columns.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNoteBoxQuantity obj, long sysUserID) throws Exception {
		// Binds placeholders 1 to 5 and returns 6 for the ID in the where clause.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A missing row raises an SQLException with vendor code 1403 instead of being ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNoteBoxQuantity obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTEBOXQUANTITY " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNoteBoxQuantity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when they produced a where clause.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTEBOXQUANTITY_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<PackingNoteBoxQuantity> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNoteBoxQuantity> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				// Parameters always start at index 1, so they are not combined with criteria
				// variables in one call.
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PackingNoteBoxQuantity obj = new PackingNoteBoxQuantity(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The quantity of the packing note line in the box, or null. */
	public PackingNoteBoxQuantity loadBoxLabelWithNumber(long packingNoteLineID, long packingNoteBoxID) throws ServerArchipelException {
		// The line ID binds to the first placeholder and the box ID to the second. Only the first
		// matching row is returned.
		List<PackingNoteBoxQuantity> list = select(SELECT + " where PACKINGNOTELINE_ID = ? and PACKINGNOTEBOX_ID = ?", null, packingNoteLineID, packingNoteBoxID);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Adds 1 (removes 1 when remove is set) to the quantity of the packing note's line of the product and size in the note's box in the container;
	 * creates the quantity row when there is none.
	 */
	public void updateBoxQuantityForPNLAndPNB(long packingNoteID, long productID, long sizeDefinitionID, long containerID, boolean remove) throws ServerArchipelException {
		// min picks the lowest box ID when the note has several boxes in the container. -1 is
		// passed as the first argument to queryLong, and a negative result is treated below as no
		// box.
		long boxID = DbUtils.queryLong(-1, "select min(PACKINGNOTEBOX_ID) from PACKINGNOTEBOX where PACKINGNOTE_ID = ? and CONTAINER_ID = ?", packingNoteID, containerID);
		// In the same way, the lowest line ID is taken when the note has several lines for the
		// product and size.
		long lineID = DbUtils.queryLong(-1, "select min(PACKINGNOTELINE_ID) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ?",
				packingNoteID, productID, sizeDefinitionID);
		// Without both a box and a line the method changes nothing and raises no error.
		if (boxID < 0 || lineID < 0) {
			return;
		}
		PackingNoteBoxQuantity quantity = loadBoxLabelWithNumber(lineID, boxID);
		if (quantity == null) {
			// Removing from a pair that has no quantity row does nothing, so no row is created for
			// a removal.
			if (remove) {
				return;
			}
			quantity = new PackingNoteBoxQuantity();
			quantity.setPackingNoteBox(new PackingNoteBox(boxID));
			quantity.setPackingNoteLine(new PackingNoteLine(lineID));
			quantity.setDeliveredQuantity(1L);
			// Example: the first scan of an item into a box creates its row with quantity 1. These
			// one-argument create and store calls are the inherited ones, not the statement-taking
			// overrides above.
			create(quantity);
		} else {
			// Example: a stored quantity of 2 becomes 3 on a scan and 1 on a removal.
			quantity.setDeliveredQuantity(quantity.getDeliveredQuantity() + (remove ? -1 : 1));
			store(quantity);
		}
	}
}
