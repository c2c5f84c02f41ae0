/*
 * Maps LTXSORTSESSIONLOCCONTENTS rows to LTXSortSessionLocContents objects and back. Each row
 * links a sort-session location to a client, a delivery note, a room and a customer name. create,
 * store and loadInfo bind the marks of CREATE, STORE and LOAD. Every select goes through query,
 * which hands each row to read by column position. offLoadGetLocationsForSortDeviceScan reuses
 * LOAD by swapping its where clause, so LOAD's column list and read's column numbers must change
 * together.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.bl.pwb.ClientDeliveryNote;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for LTXSORTSESSIONLOCCONTENTS. */
@Repository
public class PDLTXSortSessionLocContents extends PersistenceDelegate<LTXSortSessionLocContents> {

	public PDLTXSortSessionLocContents() {
		CREATE = "insert into LTXSORTSESSIONLOCCONTENTS (LTXSORTSESSIONLOCCONTENTS_ID, CLIENTDELIVERYNOTE_ID, ROOM, CUSTOMERNAME, CLIENT_ID, LTXSORTSESSIONLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update LTXSORTSESSIONLOCCONTENTS set CLIENTDELIVERYNOTE_ID = ?, ROOM = ?, CUSTOMERNAME = ?, CLIENT_ID = ?, LTXSORTSESSIONLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LTXSORTSESSIONLOCCONTENTS_ID = ?";
		LOAD = "select LTXSORTSESSIONLOCCONTENTS_ID, CLIENTDELIVERYNOTE_ID, ROOM, CUSTOMERNAME, CLIENT_ID, LTXSORTSESSIONLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ?";
		REMOVE = "delete from LTXSORTSESSIONLOCCONTENTS where LTXSORTSESSIONLOCCONTENTS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LTXSortSessionLocContents po, long sysUserID) throws Exception {
		// The key from getTableNextID is set on po before the insert, so po carries its ID as well
		// as the caller getting it back.
		long id = getTableNextID(Transaction.getConnection(), "LTXSORTSESSIONLOCCONTENTS");
		po.setID(id);
		// Values follow the column order of CREATE. A missing delivery note, client or location
		// binds SQL NULL instead of an ID, and TIMESTAMP is always the current time, never po's
		// own value.
		DbUtils.bind(stmt, id,
			po.getClientDeliveryNote() != null ? (Object) po.getClientDeliveryNote().getID() : null,
			po.getRoom(),
			po.getCustomerName(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getLtxSortSessionLocation() != null ? (Object) po.getLtxSortSessionLocation().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LTXSortSessionLocContents po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getClientDeliveryNote() != null ? (Object) po.getClientDeliveryNote().getID() : null,
			po.getRoom(),
			po.getCustomerName(),
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getLtxSortSessionLocation() != null ? (Object) po.getLtxSortSessionLocation().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no row has po's ID. It is reported as an SQLException with empty
		// reason and state and vendor code 1403, not ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LTXSortSessionLocContents po) throws Exception {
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

	/**
	 * Copies columns 2 to 8 in LOAD order; column 1, the ID, is already on po. References are
	 * tested with getObject first because getLong gives 0 for SQL NULL, so a NULL reference
	 * becomes null, while a NULL SYSTEMUSER_ID becomes 0.
	 */
	private static void read(ResultSet rs, LTXSortSessionLocContents po) throws SQLException {
		po.setClientDeliveryNote(rs.getObject(2) != null ? new ClientDeliveryNote(rs.getLong(2)) : null);
		po.setRoom(rs.getString(3));
		po.setCustomerName(rs.getString(4));
		po.setClient(rs.getObject(5) != null ? new Client(rs.getLong(5)) : null);
		po.setLtxSortSessionLocation(rs.getObject(6) != null ? new LTXSortSessionLocation(rs.getLong(6)) : null);
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<LTXSortSessionLocContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, or when getSQLWhere gives null, every row comes back, ordered by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select LTXSORTSESSIONLOCCONTENTS_ID, CLIENTDELIVERYNOTE_ID, ROOM, CUSTOMERNAME, CLIENT_ID, LTXSORTSESSIONLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP from LTXSORTSESSIONLOCCONTENTS" + (where != null ? " where " + where : "") + " order by LTXSORTSESSIONLOCCONTENTS_ID", sc);
	}

	/** The rows of a select of all columns of LTXSORTSESSIONLOCCONTENTS (in the order of LOAD), the criteria bound when given. */
	private List<LTXSortSessionLocContents> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LTXSortSessionLocContents> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Explicit params take the first marks, and the criteria binding starts right after
			// them, at params.length + 1. getCollection passes none, so it starts at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LTXSortSessionLocContents po = new LTXSortSessionLocContents(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read so far, possibly none, are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	/**
	 * The single mark now takes ltxSortSessionID, and rows come ordered by location ID, not
	 * content ID. The replaced text must match LOAD exactly, or replace changes nothing.
	 */
	public List<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
		// The contents of the session's locations, to be off-loaded.
		return query(LOAD.replace("where LTXSORTSESSIONLOCCONTENTS_ID = ?", "where LTXSORTSESSIONLOCATION_ID in (select LTXSORTSESSIONLOCATION_ID from LTXSORTSESSIONLOCATION "
				+ "where LTXSORTSESSION_ID = ?) order by LTXSORTSESSIONLOCATION_ID"), null, ltxSortSessionID);
	}
}
