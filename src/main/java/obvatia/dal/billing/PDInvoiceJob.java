/*
 * Reads and writes invoice jobs in INVOICEJOB and serves the invoice job process: which schedules
 * are due on a date, and which invoice frequency applies to a business unit's plant or to a
 * cluster. Rows become InvoiceJob objects through readDataIntoObject, which getCollectionWhere and
 * loadInfo share. create and store share createOrStore, which binds in the column order of CREATE
 * or STORE. loadDetails adds the job's business units through their own delegate. The two
 * frequency lookups share selectID, which turns a missing row or a NULL into a value the caller
 * chooses.
 */
package obvatia.dal.billing;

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
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Cluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceJob objects in INVOICEJOB.
 */
@Repository
public class PDInvoiceJob extends PersistenceDelegate<InvoiceJob> {

	public PDInvoiceJob() {
		TABLENAME = "INVOICEJOB";
		TABLENAME_ID = "INVOICEJOB_ID";
		// These fifteen names must match getParams(15) in CREATE, the order in which
		// readDataIntoObject reads from column 2, and the order in which createOrStore binds. A
		// change must keep all four in step.
		TABLE_FIELDS = "INVOICEJOB_ID, CODE, DESCRIPTION, ACTIVE, INVOICETYPE, CLUSTER_ID, INVOICEFREQUENCY_ID, EXCLUDECUSTOMERSINCLUSTER, EMAILADDRESSSUMMARY, SIMULATIONRUNFREQUENCY_ID, SIMULATIONRUNJOBDAY, GENERATIONRUNFREQUENCY_ID, GENERATIONRUNJOBDAY, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICEJOB (" + TABLE_FIELDS + ") values (" + getParams(15) + ")";
		STORE = "update INVOICEJOB set CODE = ?, DESCRIPTION = ?, ACTIVE = ?, INVOICETYPE = ?, CLUSTER_ID = ?, INVOICEFREQUENCY_ID = ?, EXCLUDECUSTOMERSINCLUSTER = ?, EMAILADDRESSSUMMARY = ?, SIMULATIONRUNFREQUENCY_ID = ?, SIMULATIONRUNJOBDAY = ?, GENERATIONRUNFREQUENCY_ID = ?, GENERATIONRUNJOBDAY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOB_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEJOB where INVOICEJOB_ID = ?";
		REMOVE = "delete from INVOICEJOB where INVOICEJOB_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOB where INVOICEJOB_ID = ? for update";
	}

	@Override
	public List<InvoiceJob> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceJob> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceJob> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come back ordered by job ID, so repeated calls list jobs the same way.
			String sql = "select " + TABLE_FIELDS + " from INVOICEJOB" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEJOB_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The constructor takes the key from column 1, and readDataIntoObject starts after
				// it.
				InvoiceJob obj = new InvoiceJob(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJob obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		// Flags are stored as "Y" or "N"; any other value, NULL included, reads as false, and
		// createOrStore writes false back as "N".
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setInvoiceType(rs.getInt(idx++));
		long clusterID = rs.getLong(idx++);
		// wasNull right after getLong keeps a NULL cluster as null rather than a Cluster with ID
		// 0. The three frequency columns below are read the same way.
		obj.setCluster(rs.wasNull() ? null : new Cluster(clusterID));
		long invoiceFrequencyID = rs.getLong(idx++);
		obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		obj.setExcludeCustomersIncluster("Y".equals(rs.getString(idx++)));
		obj.setEmailAddressSummary(rs.getString(idx++));
		long simulationRunFrequencyID = rs.getLong(idx++);
		obj.setSimulationRunFrequency(rs.wasNull() ? null : new InvoiceFrequency(simulationRunFrequencyID));
		// The run job days are plain ints, so a NULL column reads as 0.
		obj.setSimulationRunJobDay(rs.getInt(idx++));
		long generationRunFrequencyID = rs.getLong(idx++);
		obj.setGenerationRunFrequency(rs.wasNull() ? null : new InvoiceFrequency(generationRunFrequencyID));
		obj.setGenerationRunJobDay(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// With idx 2, the fourteen columns after the key are read and 16 is returned.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJob obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJob obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A job ID with no row ends in an SQLException with error code 1403, the same one
				// store raises.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceJob obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or less is replaced by the next table ID before the insert; the object
			// keeps the new ID and create returns it.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEJOB"));
			}
			// For an insert the key is the first marker; for an update it is the last one, bound
			// near the end of this method.
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setInt(idx++, obj.getInvoiceType());
		// A null reference is bound as a NUMERIC NULL, otherwise its ID is stored. The three
		// frequency references below follow the same rule.
		if (obj.getCluster() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCluster().getID());
		}
		if (obj.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
		}
		stmt.setString(idx++, obj.isExcludeCustomersIncluster() ? "Y" : "N");
		stmt.setString(idx++, obj.getEmailAddressSummary());
		if (obj.getSimulationRunFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSimulationRunFrequency().getID());
		}
		stmt.setInt(idx++, obj.getSimulationRunJobDay());
		if (obj.getGenerationRunFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGenerationRunFrequency().getID());
		}
		stmt.setInt(idx++, obj.getGenerationRunJobDay());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp goes into the row and, once the statement has run, into the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touched no row means no job had this ID; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object takes the user and the time only after executeUpdate returned, so a failed
		// statement leaves them as they were.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceJob obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceJob obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties, and the user and timestamp columns, map to null.
		switch (property) {
			case "ID": return "INVOICEJOB_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "active": return "ACTIVE";
			case "invoiceType": return "INVOICETYPE";
			case "cluster": return "CLUSTER_ID";
			case "invoiceFrequency": return "INVOICEFREQUENCY_ID";
			case "excludeCustomersIncluster": return "EXCLUDECUSTOMERSINCLUSTER";
			case "emailAddressSummary": return "EMAILADDRESSSUMMARY";
			case "simulationRunFrequency": return "SIMULATIONRUNFREQUENCY_ID";
			case "simulationRunJobDay": return "SIMULATIONRUNJOBDAY";
			case "generationRunFrequency": return "GENERATIONRUNFREQUENCY_ID";
			case "generationRunJobDay": return "GENERATIONRUNJOBDAY";
			default: return null;
		}
	}

	/** Schedule statuses that the invoice job process takes up: 1 scheduled, 3 generated (to close), 6 waiting for an SQ process. */
	private static final String STATUSES_TO_PROCESS = "(1, 3, 6)";

	/** The schedules due on the date that the invoice job process has to run, by priority. */
	public ArrayList<InvoiceJobSchedule> getInvoiceJobScheduleForProcess(Date processingDate) throws ServerArchipelException {
		ArrayList<InvoiceJobSchedule> schedules = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The status list is concatenated into the text, not bound. Ordering by priority and
			// then by schedule ID keeps schedules of equal priority in a fixed order.
			stmt = Transaction.getConnection().prepareStatement("select INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID from INVOICEJOBSCHEDULE "
					+ "where PROCESSINGDATE = ? and STATUS in " + STATUSES_TO_PROCESS + " order by PRIORITY, INVOICEJOBSCHEDULE_ID");
			// Only schedules whose PROCESSINGDATE equals the given date are returned.
			stmt.setDate(1, processingDate);
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceJobSchedule schedule = new InvoiceJobSchedule(rs.getLong(1));
				// Each schedule gets a job that carries only its ID; no other job column is read
				// here.
				schedule.setInvoiceJob(new InvoiceJob(rs.getLong(2)));
				schedules.add(schedule);
			}
		} catch (SQLException e) {
			// Only SQLException is caught here; the finally block closes the result set and the
			// statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return schedules;
	}

	/** Loads the business units of the invoice job. */
	@Override
	public void loadDetails(InvoiceJob invoiceJob) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The condition ties the collection to this job's INVOICEJOB_ID column.
		sc.addCondition("INVOICEJOB_ID", 1, invoiceJob.getID(), 9);
		// The InvoiceJobBusinessUnit delegate also loads each unit's business unit, plant and
		// language, so this call costs those loads once per unit.
		invoiceJob.setAllInvoiceJobBusinessUnits(getPersistenceDelegateByPO(InvoiceJobBusinessUnit.class).getCollection(sc));
	}

	/**
	 * Runs a query with one marker and returns the first column of the first row, or none.
	 */
	private long selectID(String sql, long id, long none) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			// Only the first row is used; any further rows are ignored.
			if (rs.next()) {
				long found = rs.getLong(1);
				// getLong gives 0 for NULL, so wasNull is needed to return none instead of 0.
				return rs.wasNull() ? none : found;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return none;
	}

	/** The (shortest) invoice frequency defined for the plant of the business unit, -999 when there is none. */
	public long getInvoiceFrequencyID(long businessUnitID) throws ServerArchipelException {
		// An aggregate over no rows still returns one row holding NULL. So a business unit with no
		// plant frequencies, or an unknown business unit, gives -999 through the wasNull check in
		// selectID.
		return selectID("select min(PIF.INVOICEFREQUENCY_ID) from PLANTINVOICEFREQUENCY PIF, BUSINESSUNIT BU "
				+ "where PIF.PLANT_ID = BU.PLANT_ID and BU.BUSINESSUNIT_ID = ?", businessUnitID, -999L);
	}

	/** The invoice frequency of the cluster, 0 when it has none. */
	public long getInvoiceFrequencyFromCluster(long clusterID) throws ServerArchipelException {
		// An unknown cluster gives no row and a cluster with a NULL frequency gives NULL; both
		// return 0.
		return selectID("select INVOICEFREQUENCY_ID from CLUSTER where CLUSTER_ID = ?", clusterID, 0L);
	}
}
