/*
 * Maps SoilBagTag objects to SOILBAGTAG with the same create, store, load and query pattern as
 * PDRouteTransactionType. It adds a lookup by tag code, a list of the tag codes counted for a soil
 * ticket, and marking a tag as scanned. The generic paths read and write only CODE, user and
 * timestamp. STATUS is written only by updateStatus and is never loaded into the object.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.SoilBagTag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists SoilBagTag objects in SOILBAGTAG.
 */
@Repository
public class PDSoilBagTag extends PersistenceDelegate<SoilBagTag> {

	public PDSoilBagTag() {
		TABLENAME = "SOILBAGTAG";
		TABLENAME_ID = "SOILBAGTAG_ID";
		// STATUS is left out here, so create and store leave it as it is and loads don't see it.
		TABLE_FIELDS = "SOILBAGTAG_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SOILBAGTAG (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update SOILBAGTAG set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILBAGTAG_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from SOILBAGTAG where SOILBAGTAG_ID = ?";
		REMOVE = "delete from SOILBAGTAG where SOILBAGTAG_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILBAGTAG where SOILBAGTAG_ID = ? for update";
	}

	@Override
	public List<SoilBagTag> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<SoilBagTag> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<SoilBagTag> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows are ordered by ID, so getSoilBagTag's first match is the lowest ID; a null
			// clause selects every tag.
			String sql = "select " + TABLE_FIELDS + " from SOILBAGTAG" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SOILBAGTAG_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SoilBagTag obj = new SoilBagTag(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns normally, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilBagTag obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Three columns are read, so a call with idx 2 returns 5; a null SYSTEMUSER_ID reads as 0
		// through getLong.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilBagTag obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilBagTag obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises SQLException with vendor code 1403; the caller keeps
				// ownership of the statement.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, SoilBagTag obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A positive ID set by the caller is kept; otherwise the next table ID is drawn.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "SOILBAGTAG"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		// Create binds ID, CODE, user and time as parameters 1 to 4; store binds CODE, user and
		// time as 1 to 3 and the ID as 4 for its where clause.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row raises the same 1403 error as a failed load.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SoilBagTag obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilBagTag obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown property names map to null, and a null name throws NullPointerException from the
		// switch.
		switch (property) {
			case "ID": return "SOILBAGTAG_ID";
			case "code": return "CODE";
			default: return null;
		}
	}

	/** The soil bag tag with the number (code), or null. */
	public SoilBagTag getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CODE", 1, soilBagTagNumber, 9);
		// If several rows share the code, the one with the lowest ID is returned.
		List<SoilBagTag> found = getCollection(sc);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The numbers (codes) of the bag tags counted for the soil ticket's customer on its invoice date. */
	public List<Long> getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		// Each matching SOILCOUNT row yields one element, so a tag counted more than once for that
		// customer on that date appears more than once.
		for (Object[] row : DbUtils.queryRows("select B.CODE from SOILBAGTAG B join SOILCOUNT C on C.BAGTAG_ID = B.SOILBAGTAG_ID join SOILTICKET T"
				+ " on T.CUSTOMER_LINK_ID = C.CUSTOMER_ID and T.INVOICEDATE = C.COUNTDATE where T.SOILTICKET_ID = ? order by B.CODE", soilTicketID)) {
			// Codes are trimmed and then parsed, so " 00123" becomes 123; a non-numeric or null
			// code throws NumberFormatException.
			result.add(Long.valueOf(String.valueOf(row[0]).trim()));
		}
		return result;
	}

	/** Marks the bag tag of the scanned code as scanned (status 1). */
	public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException {
		// Every row with that code is updated; the number of rows changed isn't checked here, so
		// an unknown code passes silently.
		DbUtils.update("update SOILBAGTAG set STATUS = 1 where CODE = ?", scannedSoilBagTag);
	}
}
