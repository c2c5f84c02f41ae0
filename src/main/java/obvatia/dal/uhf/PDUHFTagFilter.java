/*
 * Maps UHFTagFilter objects to UHFTAGFILTER rows and stores the container flag as "Y" or "N".
 * create draws a new id from getTableNextID, binds the same fields as store through bind, and sets
 * the id on the object after the insert. getCollection reads matching ids, closes its cursor, then
 * loads each filter through the base load. existsUHFTagForContainers answers whether any row is
 * flagged 'Y'.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFTagFilter;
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

/** Persistence for UHFTAGFILTER: the tag filters that the UHF concentrators apply; CONTAINERTAG marks filters of container tags. */
@Repository
public class PDUHFTagFilter extends PersistenceDelegate<UHFTagFilter> {

	public PDUHFTagFilter() {
		CREATE = "insert into UHFTAGFILTER (UHFTAGFILTER_ID, CONTAINERTAG, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update UHFTAGFILTER set CONTAINERTAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFTAGFILTER_ID = ?";
		LOAD = "select UHFTAGFILTER_ID, CONTAINERTAG, SYSTEMUSER_ID, TIMESTAMP from UHFTAGFILTER where UHFTAGFILTER_ID = ?";
		REMOVE = "delete from UHFTAGFILTER where UHFTAGFILTER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFTagFilter po, long sysUserID) throws Exception {
		// The id is drawn on the transaction's connection before the insert and set on po only
		// once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "UHFTAGFILTER");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UHFTagFilter po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No updated row means the id is unknown; the not-found code is the same one loadInfo
		// uses.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, UHFTagFilter po, long sysUserID) throws SQLException {
		// The boolean is written as "Y" or "N"; loadInfo and existsUHFTagForContainers both rely
		// on the exact "Y".
		stmt.setString(idx++, po.isContainerTag() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFTagFilter po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Any value other than "Y", including NULL or a lowercase "y", reads as false.
			po.setContainerTag("Y".equals(rs.getString(2)));
			po.setSystemUserID(rs.getLong(3));
			po.setTimestamp(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UHFTagFilter> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<UHFTagFilter> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select UHFTAGFILTER_ID from UHFTAGFILTER" + (where == null ? "" : " where " + where) + " order by UHFTAGFILTER_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new UHFTagFilter(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each filter is loaded in full only after the id query is closed, one query per id.
		for (UHFTagFilter po : list) {
			load(po);
		}
		return list;
	}

	/** Whether a tag filter for container tags exists. */
	public boolean existsUHFTagForContainers() throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The first row is enough, so one or many container filters both give true.
			stmt = Transaction.getConnection().prepareStatement("select 1 from UHFTAGFILTER where CONTAINERTAG = 'Y'");
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
