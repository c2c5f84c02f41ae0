/*
 * Maps LicenseInfoAdjustment objects to LICENSEINFOADJUSTMENT rows, each pairing a server and a
 * client licence info ID with a plant. create and store share bind, which fills the data
 * parameters and returns the next index for the ID. read fills an object from a COLUMNS row after
 * its ID, for both loadInfo and select. isPlantAffectedByNewLicense is a lookup on the full triple
 * of IDs.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.LicenseInfoAdjustment;
import obvatia.bl.plant.Plant;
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

/** Persistence for LICENSEINFOADJUSTMENT rows: the plants whose licence changed between two licence infos. */
@Repository
public class PDLicenseInfoAdjustment extends PersistenceDelegate<LicenseInfoAdjustment> {

	protected static final String COLUMNS = "T.LICENSEINFOADJUSTMENT_ID, T.SERVERLICENSEINFO_ID, T.CLIENTLICENSEINFO_ID, T.PLANT_ID, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDLicenseInfoAdjustment() {
		CREATE = "insert into LICENSEINFOADJUSTMENT (LICENSEINFOADJUSTMENT_ID, SERVERLICENSEINFO_ID, CLIENTLICENSEINFO_ID, PLANT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update LICENSEINFOADJUSTMENT set SERVERLICENSEINFO_ID = ?, CLIENTLICENSEINFO_ID = ?, PLANT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LICENSEINFOADJUSTMENT_ID = ?";
		LOAD = "select " + COLUMNS + " from LICENSEINFOADJUSTMENT T where T.LICENSEINFOADJUSTMENT_ID = ?";
		REMOVE = "delete from LICENSEINFOADJUSTMENT where LICENSEINFOADJUSTMENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, LicenseInfoAdjustment po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "LICENSEINFOADJUSTMENT");
		stmt.setLong(1, id);
		// Here bind fills parameters 2 to 6 and returns 7, covering CREATE's six placeholders.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LicenseInfoAdjustment po, long sysUserID) throws Exception {
		// Here bind fills parameters 1 to 5; the returned 6 is the ID in STORE's where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, LicenseInfoAdjustment po, long sysUserID) throws SQLException {
		// Both licence info IDs are primitive longs and always written; only the plant may be SQL
		// NULL.
		stmt.setLong(index++, po.getServerLicenseInfoID());
		stmt.setLong(index++, po.getClientLicenseInfoID());
		if (po.getPlant() != null) {
			stmt.setLong(index++, po.getPlant().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is the current local time; the object's own timestamp is not
		// changed.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LicenseInfoAdjustment po) throws Exception {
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

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, LicenseInfoAdjustment po) throws SQLException {
		int index = 2;
		po.setServerLicenseInfoID(rs.getLong(index++));
		po.setClientLicenseInfoID(rs.getLong(index++));
		long plantID = rs.getLong(index++);
		// wasNull right after getLong keeps a NULL PLANT_ID from turning into a Plant with ID 0.
		po.setPlant(rs.wasNull() ? null : new Plant(plantID));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<LicenseInfoAdjustment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// When getSQLWhere gives null, no where clause is written and every row is listed by ID.
		String where = getSQLWhere(sc);
		return select("select " + COLUMNS + " from LICENSEINFOADJUSTMENT T" + (where == null ? "" : " where " + where) + " order by T.LICENSEINFOADJUSTMENT_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<LicenseInfoAdjustment> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<LicenseInfoAdjustment> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values and params both start at parameter 1, so a query uses one or the
			// other.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				LicenseInfoAdjustment po = new LicenseInfoAdjustment(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "serverLicenseInfoID": return "T.SERVERLICENSEINFO_ID";
		case "clientLicenseInfoID": return "T.CLIENTLICENSEINFO_ID";
		case "plant": return "T.PLANT_ID";
		// Unmapped properties fall back to the upper-cased name, so "timestamp" becomes
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	/** True when the plant's licence differs between the server's and the client's licence info. */
	public boolean isPlantAffectedByNewLicense(long serverLicenseInfoID, long clientLicenseInfoID, long plantID) throws ServerArchipelException {
		// Only whether a row exists matters. Any matching row makes the result true, though each
		// one is still read into an object.
		return !select("select " + COLUMNS + " from LICENSEINFOADJUSTMENT T where T.SERVERLICENSEINFO_ID = ? and T.CLIENTLICENSEINFO_ID = ? "
				+ "and T.PLANT_ID = ?", null, serverLicenseInfoID, clientLicenseInfoID, plantID).isEmpty();
	}
}
