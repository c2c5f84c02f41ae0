/*
 * Reads and writes CLIENTDELIVERYNOTELINESCAN rows; each row links one unique residential item to
 * the note line it was scanned out on and the line it was scanned in on, and either of these may
 * be null. create, store and loadInfo follow the same pattern as for note lines, and read maps the
 * LOAD columns for both loadInfo and query. getCollection adds a note filter that the criteria
 * cannot express, then loads every referenced line through the note line delegate. The other
 * finders run joins of their own.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.UniqueResidentialItem;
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
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNoteLineDelItems;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTDELIVERYNOTELINESCAN. */
@Repository
public class PDClientDeliveryNoteLineScan extends PersistenceDelegate<ClientDeliveryNoteLineScan> {

	public PDClientDeliveryNoteLineScan() {
		// The bind order in create and store and the column positions in read follow these lists.
		CREATE = "insert into CLIENTDELIVERYNOTELINESCAN (CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, OUTSCANCLIENTDELIVERYNOTELINE_ID, INSCANCLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CLIENTDELIVERYNOTELINESCAN set UNIQUERESIDENTIALITEM_ID = ?, OUTSCANCLIENTDELIVERYNOTELINE_ID = ?, INSCANCLIENTDELIVERYNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTELINESCAN_ID = ?";
		LOAD = "select CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, OUTSCANCLIENTDELIVERYNOTELINE_ID, INSCANCLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINESCAN where CLIENTDELIVERYNOTELINESCAN_ID = ?";
		REMOVE = "delete from CLIENTDELIVERYNOTELINESCAN where CLIENTDELIVERYNOTELINESCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientDeliveryNoteLineScan po, long sysUserID) throws Exception {
		// The ID is drawn before the insert, set on po and bound first. A null reference binds as
		// SQL NULL, and the timestamp is the time of the call.
		long id = getTableNextID(Transaction.getConnection(), "CLIENTDELIVERYNOTELINESCAN");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getUniqueResidentialItem() != null ? (Object) po.getUniqueResidentialItem().getID() : null,
			po.getOutscanClientDeliveryNoteLine() != null ? (Object) po.getOutscanClientDeliveryNoteLine().getID() : null,
			po.getInscanClientDeliveryNoteLine() != null ? (Object) po.getInscanClientDeliveryNoteLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientDeliveryNoteLineScan po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getUniqueResidentialItem() != null ? (Object) po.getUniqueResidentialItem().getID() : null,
			po.getOutscanClientDeliveryNoteLine() != null ? (Object) po.getOutscanClientDeliveryNoteLine().getID() : null,
			po.getInscanClientDeliveryNoteLine() != null ? (Object) po.getInscanClientDeliveryNoteLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that touches no row raises the same SQLException that loadInfo throws for a
		// missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientDeliveryNoteLineScan po) throws Exception {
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
	 * getObject is checked before getLong because getLong gives 0 for SQL NULL. The referenced
	 * lines get only their ID here.
	 */
	private static void read(ResultSet rs, ClientDeliveryNoteLineScan po) throws SQLException {
		po.setUniqueResidentialItem(rs.getObject(2) != null ? new UniqueResidentialItem(rs.getLong(2)) : null);
		po.setOutscanClientDeliveryNoteLine(rs.getObject(3) != null ? new ClientDeliveryNoteLine(rs.getLong(3)) : null);
		po.setInscanClientDeliveryNoteLine(rs.getObject(4) != null ? new ClientDeliveryNoteLine(rs.getLong(4)) : null);
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<ClientDeliveryNoteLineScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// "FILTER_FOR_CLIENT_DELIVERY_NOTE" (value: a note's ID) selects the scans whose outscan or inscan line is a line of that note
		SelectionCriteria.ConditionObject noteFilter = sc != null ? sc.getAndRemoveCondition("FILTER_FOR_CLIENT_DELIVERY_NOTE") : null;
		// The note filter has already been taken out of sc, so getSQLWhere builds the rest of the
		// where clause without it.
		String where = sc != null ? getSQLWhere(sc) : null;
		// The filter's clause goes first, and its value is bound twice as the leading params. The
		// criteria's variables in query therefore start at index 3, or at 1 when there is no
		// filter.
		if (noteFilter != null) {
			where = "(OUTSCANCLIENTDELIVERYNOTELINE_ID in (select CLIENTDELIVERYNOTELINE_ID from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ?) "
					+ "or INSCANCLIENTDELIVERYNOTELINE_ID in (select CLIENTDELIVERYNOTELINE_ID from CLIENTDELIVERYNOTELINE where CLIENTDELIVERYNOTE_ID = ?))" + (where != null ? " and " + where : "");
		}
		List<ClientDeliveryNoteLineScan> scans = query("select CLIENTDELIVERYNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_ID, OUTSCANCLIENTDELIVERYNOTELINE_ID, INSCANCLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTELINESCAN" + (where != null ? " where " + where : "") + " order by CLIENTDELIVERYNOTELINESCAN_ID", sc,
				noteFilter != null ? new Object[] { noteFilter.getValue(), noteFilter.getValue() } : new Object[0]);
		// the lines with their note (the move of a note tells its own outscan lines by it)
		IPersistenceDelegate<ClientDeliveryNoteLine> pdLine = PersistenceDelegate.getPersistenceDelegateByPO(ClientDeliveryNoteLine.class);
		// Each referenced line is loaded in full with its own query, so a scan costs up to two
		// extra queries.
		for (ClientDeliveryNoteLineScan scan : scans) {
			if (scan.getOutscanClientDeliveryNoteLine() != null) {
				pdLine.loadInfo(scan.getOutscanClientDeliveryNoteLine());
			}
			if (scan.getInscanClientDeliveryNoteLine() != null) {
				pdLine.loadInfo(scan.getInscanClientDeliveryNoteLine());
			}
		}
		return scans;
	}

	/** The rows of a select of all columns of CLIENTDELIVERYNOTELINESCAN (in the order of LOAD), the criteria bound when given. */
	private List<ClientDeliveryNoteLineScan> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientDeliveryNoteLineScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDeliveryNoteLineScan po = new ClientDeliveryNoteLineScan(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the scans read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
		// The items scanned on the line (in or out); with delayed only those scanned in on it and not out yet.
		List<ClientDeliveryNoteLineDelItems> result = new ArrayList<>();
		// The parameter array matches the placeholders of the chosen branch: the line ID once when
		// delayed, twice otherwise.
		for (Object[] row : DbUtils.queryRows("select URI.UNIQUERESIDENTIALITEM_ID, URI.PRIMARYID, URI.LASTINSCANDATE, URI.LASTOUTSCANDATE from CLIENTDELIVERYNOTELINESCAN S "
				+ "join UNIQUERESIDENTIALITEM URI on URI.UNIQUERESIDENTIALITEM_ID = S.UNIQUERESIDENTIALITEM_ID where "
				+ (delayed ? "S.INSCANCLIENTDELIVERYNOTELINE_ID = ? and S.OUTSCANCLIENTDELIVERYNOTELINE_ID is null" : "(S.INSCANCLIENTDELIVERYNOTELINE_ID = ? or S.OUTSCANCLIENTDELIVERYNOTELINE_ID = ?)")
				+ " order by URI.PRIMARYID", delayed ? new Object[] { clientDelNoteLineID } : new Object[] { clientDelNoteLineID, clientDelNoteLineID })) {
			// The two scan dates are cast to java.util.Date, which the JDBC Date and Timestamp
			// types extend.
			result.add(new ClientDeliveryNoteLineDelItems(((Number) row[0]).longValue(), (String) row[1], (java.util.Date) row[2], (java.util.Date) row[3]));
		}
		return result;
	}

	/**
	 * Only scans without an outscan line count. If the item has several such scans, the highest
	 * batch ID is taken. With no match the fallback is -1, and the method then returns null.
	 */
	public Batch getInscanBatch(long id) throws ServerArchipelException {
		// The batch in which the item was last scanned in, or null.
		long batchID = DbUtils.queryLong(-1, "select max(CDN.BATCH_ID) from CLIENTDELIVERYNOTELINESCAN S join CLIENTDELIVERYNOTELINE L on L.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELIVERYNOTELINE_ID "
				+ "join CLIENTDELIVERYNOTE CDN on CDN.CLIENTDELIVERYNOTE_ID = L.CLIENTDELIVERYNOTE_ID where S.UNIQUERESIDENTIALITEM_ID = ? and S.OUTSCANCLIENTDELIVERYNOTELINE_ID is null", id);
		return batchID > 0 ? new Batch(batchID) : null;
	}
}
