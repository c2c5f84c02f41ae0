/*
 * Maps the signal lights set components, one row per set and flag, to and from table
 * SIGNALLIGHTSSETCOMPONENT. A row is keyed by the pair of set id and flag id, and the component's
 * own id is the flag id. The inherited sequence machinery calls create, store and getParentID with
 * the statements built in the constructor. loadAll and read turn a set's rows into objects in
 * position order. switchPositionOfFlag moves a row by its position and does not use the flag.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.SignalLightsSetComponent;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOSequence;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The flags of a signal lights set (table SIGNALLIGHTSSETCOMPONENT), one per light position. */
@Repository
public class PDSignalLightsSetComponent extends PDPOSequence<SignalLightsSetComponent> {

	public PDSignalLightsSetComponent() {
		// The insert binds five values in column order, which create must follow. Update and
		// delete name both key columns, because a flag id alone does not pick out one row.
		super("insert into SIGNALLIGHTSSETCOMPONENT (SIGNALLIGHTSSET_ID, FLAG_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(5) + ")",
				"update SIGNALLIGHTSSETCOMPONENT set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIGNALLIGHTSSET_ID = ? and FLAG_ID = ?",
				"delete from SIGNALLIGHTSSETCOMPONENT where SIGNALLIGHTSSET_ID = ? and FLAG_ID = ?");
		// LOAD filters on FLAG_ID only, so a flag used in several sets can match more than one
		// row. Its column order is the one read expects.
		LOAD = "select FLAG_ID, SEQUENCENUMBER, SIGNALLIGHTSSET_ID, SYSTEMUSER_ID, TIMESTAMP from SIGNALLIGHTSSETCOMPONENT where FLAG_ID = ?";
		// REMOVE_ALL clears every component of a set in one statement. It is keyed on the parent
		// set id.
		REMOVE_ALL = "delete from SIGNALLIGHTSSETCOMPONENT where SIGNALLIGHTSSET_ID = ?";
	}

	/**
	 * The ResultSet must be on a row with the columns in the order FLAG_ID, SEQUENCENUMBER,
	 * SIGNALLIGHTSSET_ID, SYSTEMUSER_ID, TIMESTAMP. Both LOAD and loadAll select them in that
	 * order. Column 1 becomes the object's id, so a component's id is its flag id.
	 */
	private static SignalLightsSetComponent read(final ResultSet rs) throws SQLException {
		final SignalLightsSetComponent slsc = new SignalLightsSetComponent(rs.getLong(1));
		slsc.setSequenceNumber(rs.getShort(2));
		slsc.setSignalLightsSetID(rs.getLong(3));
		slsc.setSystemUserID(rs.getLong(4));
		slsc.setTimestamp(rs.getTimestamp(5));
		return slsc;
	}

	@Override
	public List<SignalLightsSetComponent> loadAll(final long parentID) throws ServerArchipelException {
		final List<SignalLightsSetComponent> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Sorting by SEQUENCENUMBER returns the list in light-position order, so list index
			// follows position.
			stmt = Transaction.getConnection().prepareStatement(
					"select FLAG_ID, SEQUENCENUMBER, SIGNALLIGHTSSET_ID, SYSTEMUSER_ID, TIMESTAMP from SIGNALLIGHTSSETCOMPONENT where SIGNALLIGHTSSET_ID = ? order by SEQUENCENUMBER");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				al.add(read(rs));
			}
		} catch (final SQLException e) {
			// When handle returns instead of throwing, the method returns whatever rows were added
			// before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	protected long create(final PreparedStatement stmt, final long parentID, final SignalLightsSetComponent po,
			final long sysUserID) throws Exception {
		// Values bind in the insert's column order: set id, flag id, sequence number, user, then
		// timestamp.
		int idx = 1;
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx++, po.getID());
		stmt.setShort(idx++, po.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		// The last parameter is bound without idx++ because no further parameter follows it.
		stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// The parent id is copied onto the object only after the insert succeeds. No new id is
		// generated, because the key is the given flag id.
		po.setSignalLightsSetID(parentID);
		return po.getID();
	}

	@Override
	protected void store(final PreparedStatement stmt, final long parentID, final SignalLightsSetComponent po,
			final long sysUserID) throws Exception {
		int idx = 1;
		// The three changed values come first and the two key parts last, matching the update's
		// SET list and then its WHERE clause.
		stmt.setShort(idx++, po.getSequenceNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(idx++, parentID);
		stmt.setLong(idx, po.getID());
		// When no row has this set and flag pair, the update changes nothing. The zero count is
		// turned into an SQLException so a missing row is not silently ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(final PersistentObject po) {
		// The cast throws ClassCastException for any other kind of PersistentObject.
		return ((SignalLightsSetComponent) po).getSignalLightsSetID();
	}

	/** Moves the component at position from of the set to position to. */
	public void switchPositionOfFlag(final long signalLightsSetID, final short from, final short to)
			throws ServerArchipelException {
		// The update selects rows by set and current position, not by flag. Only rows at from
		// change, and a row already at to keeps its position. Exchanging positions 1 and 3
		// therefore needs separate moves from the caller. The updated row count is not checked, so
		// a from with no row changes nothing and reports nothing.
		PreparedStatement stmt = null;
		try {
			final Connection con = Transaction.getConnection();
			stmt = con.prepareStatement(
					"update SIGNALLIGHTSSETCOMPONENT set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIGNALLIGHTSSET_ID = ? and SEQUENCENUMBER = ?");
			int idx = 1;
			stmt.setShort(idx++, to);
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx++, signalLightsSetID);
			stmt.setShort(idx, from);
			stmt.executeUpdate();
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
