/*
 * Maps UniqueCurtain objects to and from the UNIQUECURTAIN table for the generic persistence base,
 * with SELECT setting the column order that bindColumns writes and readColumns reads. Alongside
 * create, store, load and criteria queries, it runs direct updates for scan handling. These
 * updates write LASTSCANTIMESTAMP, STAY_ID, REWASH and REPAIR, columns outside SELECT, so a loaded
 * curtain never carries them. An out scan touches two tables: it updates the curtain and then
 * appends a history row to UNIQUECURTAINOUTSCAN.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link UniqueCurtain} objects (table UNIQUECURTAIN).
 */
@Repository
public class PDUniqueCurtain extends PersistenceDelegate<UniqueCurtain> {

	/**
	 * UNIQUECURTAIN_ID must stay first; select and loadInfo take the ID from column 1 and
	 * readColumns starts at 2.
	 */
	private static final String SELECT = "select UNIQUECURTAIN_ID, PRIMARYID, DISTRIBUTIONPOINT_LINK_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUECURTAIN";

	public PDUniqueCurtain() {
		TABLENAME = "UNIQUECURTAIN";
		TABLENAME_ID = "UNIQUECURTAIN_ID";
		LOAD = SELECT + " where UNIQUECURTAIN_ID = ?";
		// Six placeholders: the ID at 1, which create binds, then the five columns that
		// bindColumns binds from 2.
		CREATE = "insert into UNIQUECURTAIN (UNIQUECURTAIN_ID, PRIMARYID, DISTRIBUTIONPOINT_LINK_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update UNIQUECURTAIN set PRIMARYID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, WASHINGPROCESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUECURTAIN_ID = ?";
		REMOVE = "delete from UNIQUECURTAIN where UNIQUECURTAIN_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, UniqueCurtain obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getPrimaryID());
		// With Types.NUMERIC given, the driver gets the SQL type even when the bound value is
		// null, so an unlinked distribution point or washing process is stored as NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getWashingProcess()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The timestamp is taken at binding time from the server clock, not from the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, UniqueCurtain obj) throws SQLException {
		int idx = 2;
		obj.setPrimaryID(rs.getString(idx++));
		// DISTRIBUTIONPOINT_LINK_ID becomes the curtain's distribution point; a NULL, detected
		// with wasNull since getLong gives 0, leaves the link unset.
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long washingProcessID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWashingProcess(new WashingProcess(washingProcessID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, UniqueCurtain obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert executes, and the same value is
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUECURTAIN");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueCurtain obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the ID no longer exists; this raises an SQLException with vendor
		// code 1403 rather than returning quietly.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueCurtain obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("UNIQUECURTAIN " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UniqueCurtain> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// When getSQLWhere yields null, the criteria are not bound and all curtains are returned,
		// ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by UNIQUECURTAIN_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<UniqueCurtain> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueCurtain> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Positional params are bound from index 1, so they are used only when no criteria are
			// bound.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueCurtain obj = new UniqueCurtain(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The ID of the curtain with the primary ID, or -1. */
	public long getCurtainIDByPrimaryID(String primaryID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select UNIQUECURTAIN_ID from UNIQUECURTAIN where PRIMARYID = ?", primaryID);
	}

	/** Registers a scan of the curtain (its last scan moment). */
	public void registerUniqueCurtainScan(long uniqueCurtainID) throws ServerArchipelException {
		// The scan time comes from the application server clock, and no row count is checked, so
		// an unknown ID changes nothing without error.
		DbUtils.update("update UNIQUECURTAIN set LASTSCANTIMESTAMP = ? where UNIQUECURTAIN_ID = ?", new Timestamp(System.currentTimeMillis()), uniqueCurtainID);
	}

	/** Marks the curtain for rewash (true) or repair (false). */
	public void processRewashRepair(long uniqueCurtainID, boolean rewash) throws ServerArchipelException {
		// Exactly one flag is set: rewash true writes REWASH 'Y' and REPAIR 'N'; false writes the
		// reverse.
		DbUtils.update("update UNIQUECURTAIN set REWASH = ?, REPAIR = ? where UNIQUECURTAIN_ID = ?", rewash ? "Y" : "N", rewash ? "N" : "Y", uniqueCurtainID);
	}

	/** Scans the curtain out into the stay: records the out scan and sets the stay. */
	public void processOutscan(long uniqueCurtainID, long stayID) throws ServerArchipelException {
		// The curtain row is updated first, then the out-scan history row is inserted; each
		// statement reads the clock separately, so the two timestamps can differ slightly.
		DbUtils.update("update UNIQUECURTAIN set STAY_ID = ?, LASTSCANTIMESTAMP = ? where UNIQUECURTAIN_ID = ?", stayID, new Timestamp(System.currentTimeMillis()), uniqueCurtainID);
		// This overload of getTableNextID takes only the table name, unlike create, which passes
		// the transaction's connection.
		DbUtils.update("insert into UNIQUECURTAINOUTSCAN (UNIQUECURTAINOUTSCAN_ID, UNIQUECURTAIN_ID, STAY_ID, OUTSCANTIMESTAMP) values (?, ?, ?, ?)",
				getTableNextID("UNIQUECURTAINOUTSCAN"), uniqueCurtainID, stayID, new Timestamp(System.currentTimeMillis()));
	}

	/** The curtain with the primary ID, or null. */
	public UniqueCurtain getCurtain(String primaryID) throws ServerArchipelException {
		// A primary ID shared by several rows yields whichever comes first, as there is no order
		// by.
		List<UniqueCurtain> list = select(SELECT + " where PRIMARYID = ?", null, primaryID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The number of the customer's curtains scanned today. */
	public int getNumberOfScannedCurtainsPerCustomer(long customerID) throws ServerArchipelException {
		// Curtains reach the customer through distribution point and department. The bound value
		// is a java.sql.Date built from the current instant, compared against LASTSCANTIMESTAMP,
		// and the count is narrowed from long to int.
		return (int) DbUtils.queryLong(0, "select count(*) from UNIQUECURTAIN UC, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = UC.DISTRIBUTIONPOINT_LINK_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ? and UC.LASTSCANTIMESTAMP >= ?", customerID, new Date(System.currentTimeMillis()));
	}
}
