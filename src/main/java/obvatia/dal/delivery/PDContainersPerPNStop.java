/*
 * Persists the link between a containers-per-stop record and the packing note it belongs to, as
 * rows of CONTAINERSPERPNSTOP keyed by both IDs. loadAll reads every link for one
 * containers-per-stop ID, fills each object through genericLoadInfo and attaches a packing note
 * that holds only its ID. create and store share one binder that orders parameters for the insert
 * or update statement handed in by the parent-child base class.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.ContainersPerPNStop;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContainersPerPNStop extends PDPOChild<ContainersPerPNStop> {

	public PDContainersPerPNStop() {
		super("insert into CONTAINERSPERPNSTOP\r\n" + "  (CONTAINERSPERSTOP_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, timestamp)\r\n"
				+ "values\r\n" + "  (?, ?, ?, ?)",
				"update CONTAINERSPERPNSTOP set SYSTEMUSER_ID = ?, timestamp = ?   where CONTAINERSPERSTOP_ID = ? and PACKINGNOTE_ID = ? ",
				"delete from CONTAINERSPERPNSTOP where CONTAINERSPERSTOP_ID = ? and PACKINGNOTE_ID = ?");
		// The parent ID passed to loadAll fills the single placeholder, so loading is by
		// containers-per-stop ID only.
		LOAD = "select CONTAINERSPERSTOP_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, timestamp from CONTAINERSPERPNSTOP where CONTAINERSPERSTOP_ID = ?";
	}

	@Override
	public List<ContainersPerPNStop> loadAll(long parentID) throws ServerArchipelException {
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		List<ContainersPerPNStop> al = null;

		try {
			stmtLoadAll = Transaction.getConnection().prepareStatement(LOAD);

			stmtLoadAll.setLong(1, parentID);
			rs = stmtLoadAll.executeQuery();

			al = new ArrayList<>();
			while (rs.next()) {
				int idx = 1;

				long cpsID = rs.getLong(idx++);

				ContainersPerPNStop containersPerPnStop = new ContainersPerPNStop(cpsID);
				// The object is filled using ContainersPerStop.class rather than its own class,
				// before the remaining columns of this row are read.
				genericLoadInfo(containersPerPnStop, ContainersPerStop.class);

				// Inverse reference, load PackingNote only
				long pnID = rs.getLong(idx++);
				containersPerPnStop.setPackingNote(new PackingNote(pnID));
				containersPerPnStop.setSystemUserID(rs.getLong(idx++));

				containersPerPnStop.setTimestamp(rs.getTimestamp(idx++));

				al.add(containersPerPnStop);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}

		return al;
	}

	@Override
	public long create(PreparedStatement stmt, long parentID, ContainersPerPNStop po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, long parentID, ContainersPerPNStop po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private long createOrStore(PreparedStatement stmt, ContainersPerPNStop containersPerPnStop, long sysUserID,
			boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;

		// Insert binds both keys first and update binds them last: on create, 1 and 2 are the keys
		// and 3 and 4 the user and time; on store, 1 and 2 are the user and time and 3 and 4 the
		// keys. getPackingNote must be non-null on both paths.
		if (createOperation) {
			stmt.setLong(index++, containersPerPnStop.getID());
			stmt.setLong(index++, containersPerPnStop.getPackingNote().getID());
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(index++, containersPerPnStop.getID());
			stmt.setLong(index, containersPerPnStop.getPackingNote().getID());
		}
		int rows = stmt.executeUpdate();
		// An update matching no row raises an SQLException with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ContainersPerPNStop containersPerPnStop = (ContainersPerPNStop) po;
		return containersPerPnStop.getID();
	}

}
