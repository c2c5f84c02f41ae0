/*
 * Reads and writes one sort address per washing process and plant, taking the plant from the
 * current session's business unit each time. getSortAddress returns that row's address.
 * storeSortAddress replaces the row by first deleting any existing one and then inserting a new
 * row only when the address contains text, which keeps at most one row per washing process and
 * plant. Both methods work on Transaction.getConnection and hand SQLExceptions to
 * ExceptionHandlerServer.
 */
package obvatia.dal.garment;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/** The sort address of a washing process in the plant of the current business unit (table SORTADDRESSPERWASHPROCESS). */
@Repository
public class PDSortAddressWashProcess {

	/**
	 * Depends on a current session whose business unit has a plant; it is looked up again on each
	 * call.
	 */
	private static long currentPlantID() {
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID();
	}

	/** The sort address, or null when the plant has none for it. */
	public String getSortAddress(final long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select SORTADDRESS from SORTADDRESSPERWASHPROCESS where WASHINGPROCESS_ID = ? and PLANT_ID = ?");
			stmt.setLong(1, id);
			stmt.setLong(2, currentPlantID());
			rs = stmt.executeQuery();
			// Only the first row is used; writes through storeSortAddress never leave more than
			// one row per process and plant.
			return rs.next() ? rs.getString(1) : null;
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an SQLException rather than throwing.
		return null;
	}

	/** Stores the sort address for the current plant; an empty one removes the row. */
	public void storeSortAddress(final long id, final String sortAddress) throws ServerArchipelException {
		final Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			final long plantID = currentPlantID();
			// Delete first so that a new address, a changed one and a removal all go the same way;
			// no existing row means nothing is deleted.
			stmt = con.prepareStatement("delete from SORTADDRESSPERWASHPROCESS where WASHINGPROCESS_ID = ? and PLANT_ID = ?");
			stmt.setLong(1, id);
			stmt.setLong(2, plantID);
			stmt.executeUpdate();
			// The delete statement is closed and the variable set to null before reuse, so the
			// finally block closes only an insert statement if one was prepared.
			DbUtils.close(stmt);
			stmt = null;
			// A null, empty or whitespace-only address skips the insert, leaving the washing
			// process without an address in this plant.
			if (sortAddress != null && !sortAddress.isBlank()) {
				stmt = con.prepareStatement(
						"insert into SORTADDRESSPERWASHPROCESS (WASHINGPROCESS_ID, PLANT_ID, SORTADDRESS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
				int idx = 1;
				stmt.setLong(idx++, id);
				stmt.setLong(idx++, plantID);
				stmt.setString(idx++, sortAddress);
				// The stored row carries the session user's profile ID and the current time.
				stmt.setLong(idx++, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
				stmt.executeUpdate();
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
