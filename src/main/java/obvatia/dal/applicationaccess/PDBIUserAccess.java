/*
 * Maps BIUserAccess objects to the BIUSERACCESS table. Each row links a user name to a system user
 * held in BISYSTEMUSER_ID, and also stores the SYSTEMUSER_ID and TIMESTAMP columns that bind fills
 * on every write. create and store share bind, so insert and update parameter orders match the
 * column lists. loadInfo and the private select share read, which fills every field but the id.
 * The finders run through select with positional parameters, and removeAllBIUserAccessRecords
 * deletes every link for one linked user on the transaction's connection.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BIUserAccess;
import obvatia.bl.applicationaccess.SysUserProfile;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for BIUSERACCESS rows: the business-intelligence users and the system users they are linked to. */
@Repository
public class PDBIUserAccess extends PersistenceDelegate<BIUserAccess> {

	protected static final String COLUMNS = "T.BIUSERACCESS_ID, T.USERNAME, T.BISYSTEMUSER_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDBIUserAccess() {
		// The id is first in the insert and last in the update. bind starting at 1 fills 1 to 4
		// and returns 5, where store puts the id; create binds the id at 1 and bind fills 2 to 5.
		CREATE = "insert into BIUSERACCESS (BIUSERACCESS_ID, USERNAME, BISYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update BIUSERACCESS set USERNAME = ?, BISYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BIUSERACCESS_ID = ?";
		LOAD = "select " + COLUMNS + " from BIUSERACCESS T where T.BIUSERACCESS_ID = ?";
		REMOVE = "delete from BIUSERACCESS where BIUSERACCESS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BIUserAccess po, long sysUserID) throws Exception {
		// The id is allocated before the insert and set on po only after executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "BIUSERACCESS");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BIUserAccess po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// No updated row means the id is absent; this is reported as an SQLException with vendor
		// code 1403, as loadInfo does.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, BIUserAccess po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getUserName());
		// Without a linked user, SQL NULL is written, and read maps it back to null.
		if (po.getBiSystemUser() != null) {
			stmt.setLong(index++, po.getBiSystemUser().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BIUserAccess po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, BIUserAccess po) throws SQLException {
		// Reads fixed positions 2 to 5 of COLUMNS. Column 3, BISYSTEMUSER_ID, is checked with
		// wasNull, so NULL gives a null link rather than a SysUserProfile with id 0.
		po.setUserName(rs.getString(2));
		long systemUserId = rs.getLong(3);
		po.setBiSystemUser(rs.wasNull() ? null : new SysUserProfile(systemUserId));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<BIUserAccess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// There is no order by, so the row order is whatever the database returns.
		return select("select " + COLUMNS + " from BIUSERACCESS T" + (where == null ? "" : " where " + where), sc);
	}

	/** The BI user of the name, or null. */
	public BIUserAccess findBIUser(String userName) throws ServerArchipelException {
		// upper on both sides makes the match case-insensitive, so 'abc' finds 'ABC'. If several
		// rows differ only by case, the first one returned is used.
		List<BIUserAccess> list = select("select " + COLUMNS + " from BIUSERACCESS T where upper(T.USERNAME) = upper(?)", null, userName);
		return list.isEmpty() ? null : list.get(0);
	}

	public boolean existsRecordForSystemUser(long systemUserId) throws ServerArchipelException {
		// Matches the linked user in BISYSTEMUSER_ID, not SYSTEMUSER_ID, which bind fills from the
		// writer's sysUserID.
		return !select("select " + COLUMNS + " from BIUSERACCESS T where T.BISYSTEMUSER_ID = ?", null, systemUserId).isEmpty();
	}

	public void removeAllBIUserAccessRecords(long systemUserId) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes zero or more rows; finding no row is not an error here, unlike in store.
			stmt = Transaction.getConnection().prepareStatement("delete from BIUSERACCESS where BISYSTEMUSER_ID = ?");
			stmt.setLong(1, systemUserId);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private List<BIUserAccess> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BIUserAccess> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values are bound only when they yield a where clause, so criteria that
			// produce no clause bind nothing. The finders pass null criteria and bind only params,
			// from index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BIUserAccess po = new BIUserAccess(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// When the handler returns, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
