/*
 * Maps invoice job schedules to rows of the INVOICEJOBSCHEDULE table over JDBC, taking connections
 * from Transaction.getConnection() or using a statement passed in by the caller. The constructor
 * fills the inherited insert, update, delete, single-row load and lock statement strings. create,
 * store and loadInfo bind or read the 28 columns in the order the SQL text lists them, so the
 * column lists and the index sequences must change together. Query methods add optional filters
 * and SelectionCriteria clauses to a base select, then bind parameters in the order those clauses
 * were appended. Other methods update status and result counters in place, find the latest cut-off
 * date across clusters, and recompute totals from invoice headers.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.CustomersPerCluster;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Registered as a Spring repository bean. The class declares no fields of its own, so each method
 * works only from its arguments and the current transaction's connection.
 */
@Repository
public class PDInvoiceJobSchedule extends PersistenceDelegate<InvoiceJobSchedule> {

	/**
	 * Assigns the inherited statement strings once per instance. LOCK_AND_GET_UPD_INFO reads
	 * SYSTEMUSER_ID and TIMESTAMP with "for update", which row-locks the selected schedule until
	 * the transaction ends.
	 */
	public PDInvoiceJobSchedule() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Returns every schedule matching the criteria, or all rows when getSQLWhere gives null. Each
	 * schedule's InvoiceJob holds only its ID, because this method does not call loadDetails.
	 */
	@Override
	public List<InvoiceJobSchedule> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceJobSchedule> schedules = null;

		try {

			// The base select ends in "where 0=0", so any criteria clause can be joined with " AND
			// " without checking whether a WHERE already exists.
			String sqlStatement = getSQLSelectAll();

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);
			// Variables are bound only when a clause was produced; otherwise the statement has no
			// placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The fetch size is only a driver hint, so it serves as an initial capacity and not as
			// a row count.
			schedules = new ArrayList<InvoiceJobSchedule>(rs.getFetchSize());

			while (rs.next()) {
				long scheduleId = rs.getLong(1);

				InvoiceJobSchedule jobSchedule = new InvoiceJobSchedule(scheduleId);

				// Column 1 has already been read as the ID, so reading begins at column 2, in the
				// same order as getSQLSelectAll.
				int index = 1;
				index++;
				long invoiceJobId = rs.getLong(index++);
				// getLong returns 0 for SQL NULL, so wasNull is what separates "no job" from a job
				// with ID 0.
				if (rs.wasNull()) {
					jobSchedule.setInvoiceJob(null);
				} else {
					jobSchedule.setInvoiceJob(new InvoiceJob(invoiceJobId));
				}
				jobSchedule.setProcessingDate(rs.getDate(index++));
				jobSchedule.setTypeRun(rs.getByte(index++));
				jobSchedule.setPriority(rs.getShort(index++));
				jobSchedule.setStatus(rs.getByte(index++));
				// Flag columns hold "Y" or "N"; any other value, including NULL, becomes false.
				jobSchedule.setAutoScheduleNextRun("Y".equals(rs.getString(index++)));
				jobSchedule.setCutOffDate(rs.getDate(index++));
				jobSchedule.setFromDate(rs.getDate(index++));
				jobSchedule.setToDate(rs.getDate(index++));
				jobSchedule.setFromDateNextPeriod(rs.getDate(index++));
				jobSchedule.setToDateNextPeriod(rs.getDate(index++));
				jobSchedule.setWeeksInAdvance(rs.getShort(index++));
				jobSchedule.setCorrections("Y".equals(rs.getString(index++)));
				jobSchedule.setGenerateCreditInvoice("Y".equals(rs.getString(index++)));
				jobSchedule.setInvoiceDate(rs.getDate(index++));
				// SQL NULL leaves the start timestamp null; the end timestamp below is handled the
				// same way.
				Timestamp startTimestamp = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					jobSchedule.setStartTimestamp(null);
				} else {
					jobSchedule.setStartTimestamp(startTimestamp);
				}
				Timestamp endTimestamp = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					jobSchedule.setEndTimestamp(null);
				} else {
					jobSchedule.setEndTimestamp(endTimestamp);
				}
				jobSchedule.setInvoiceCreated(rs.getInt(index++));
				jobSchedule.setInvoiceFailed(rs.getInt(index++));
				jobSchedule.setTotalValueExclVAT(rs.getDouble(index++));
				jobSchedule.setTotalValueInclVAT(rs.getDouble(index++));
				jobSchedule.setSystemUserID(rs.getLong(index++));
				jobSchedule.setTimestamp(rs.getTimestamp(index++));
				jobSchedule.setExportRevenue("Y".equals(rs.getString(index++)));
				jobSchedule.setWeekStatistics("Y".equals(rs.getString(index++)));
				jobSchedule.setResidentialServices(rs.getInt(index++));
				jobSchedule.setClientInvoices("Y".equals(rs.getString(index++)));
				schedules.add(jobSchedule);
			}

		} catch (Exception e) {
			// The final return happens only if the handler returns; schedules is still null if the
			// failure came before the list was created.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return schedules;
	}

	/**
	 * Reads the row for the ID already set on the object, binding it as parameter 1, which matches
	 * the single-row select. The object is filled in place.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJobSchedule po) throws Exception {
		ResultSet rs = null;

		try {
			int index = 1;
			InvoiceJobSchedule jobSchedule = po;

			stmt.setLong(1, jobSchedule.getID());
			rs = stmt.executeQuery();

			// A missing row raises an SQLException with empty message and state and vendor code
			// 1403, not a null result.
			if (!rs.next())
				throw new SQLException("", "", 1403);

			// Reading starts at column 2 because the object already carries its ID.
			index = 2;
			long invoiceJobId = rs.getLong(index++);
			if (rs.wasNull()) {
				jobSchedule.setInvoiceJob(null);
			} else {
				jobSchedule.setInvoiceJob(new InvoiceJob(invoiceJobId));
			}
			jobSchedule.setProcessingDate(rs.getDate(index++));
			jobSchedule.setTypeRun(rs.getByte(index++));
			jobSchedule.setPriority(rs.getShort(index++));
			jobSchedule.setStatus(rs.getByte(index++));
			jobSchedule.setAutoScheduleNextRun("Y".equals(rs.getString(index++)));
			jobSchedule.setCutOffDate(rs.getDate(index++));
			jobSchedule.setFromDate(rs.getDate(index++));
			jobSchedule.setToDate(rs.getDate(index++));
			jobSchedule.setFromDateNextPeriod(rs.getDate(index++));
			jobSchedule.setToDateNextPeriod(rs.getDate(index++));
			jobSchedule.setWeeksInAdvance(rs.getShort(index++));
			jobSchedule.setCorrections("Y".equals(rs.getString(index++)));
			jobSchedule.setGenerateCreditInvoice("Y".equals(rs.getString(index++)));
			jobSchedule.setInvoiceDate(rs.getDate(index++));
			Timestamp startTimestamp = rs.getTimestamp(index++);
			if (rs.wasNull()) {
				jobSchedule.setStartTimestamp(null);
			} else {
				jobSchedule.setStartTimestamp(startTimestamp);
			}
			Timestamp endTimestamp = rs.getTimestamp(index++);
			if (rs.wasNull()) {
				jobSchedule.setEndTimestamp(null);
			} else {
				jobSchedule.setEndTimestamp(endTimestamp);
			}
			jobSchedule.setInvoiceCreated(rs.getInt(index++));
			jobSchedule.setInvoiceFailed(rs.getInt(index++));
			jobSchedule.setTotalValueExclVAT(rs.getDouble(index++));
			jobSchedule.setTotalValueInclVAT(rs.getDouble(index++));
			jobSchedule.setSystemUserID(rs.getLong(index++));
			jobSchedule.setTimestamp(rs.getTimestamp(index++));
			jobSchedule.setExportRevenue("Y".equals(rs.getString(index++)));
			jobSchedule.setWeekStatistics("Y".equals(rs.getString(index++)));
			jobSchedule.setResidentialServices(rs.getInt(index++));
			jobSchedule.setClientInvoices("Y".equals(rs.getString(index++)));

		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Replaces the ID-only InvoiceJob left by the row readers with a fully loaded one. A schedule
	 * without a job is left unchanged.
	 */
	@Override
	public void loadDetails(InvoiceJobSchedule po) throws ServerArchipelException {
		InvoiceJobSchedule jobSchedule = po;
		if (jobSchedule.getInvoiceJob() != null) {
			genericLoadInfo(jobSchedule.getInvoiceJob());
		}
	}

	/**
	 * Shared binder for insert and update. On create the new ID goes first (parameter 1, then 27
	 * fields at 2..28). On update the 27 fields take 1..27 and the ID goes last, at 28, for the
	 * where clause. Returns the new ID on create and 0 on update.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		long id = 0;
		int index = 1;
		InvoiceJobSchedule jobSchedule = (InvoiceJobSchedule) po;

		// The ID comes from getTableNextID before the insert and is stored on the object first, so
		// the caller's object carries its key even if executeUpdate later fails.
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "INVOICEJOBSCHEDULE");
			} catch (Exception ex) {
				// Any failure fetching the next ID is wrapped in an SQLException whose message
				// comes from the resource bundle, keeping the original as its cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			jobSchedule.setID(id);

			stmt.setLong(1, jobSchedule.getID());
			index++;
		}

		if (jobSchedule.getInvoiceJob() == null) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, jobSchedule.getInvoiceJob().getID());
		}
		// The index moves on in both branches so every later column keeps its fixed position.
		index++;

		stmt.setDate(index++, jobSchedule.getProcessingDate());
		stmt.setByte(index++, jobSchedule.getTypeRun());
		stmt.setShort(index++, jobSchedule.getPriority());
		stmt.setByte(index++, jobSchedule.getStatus());
		stmt.setString(index++, jobSchedule.isAutoScheduleNextRun() ? "Y" : "N");
		stmt.setDate(index++, jobSchedule.getCutOffDate());
		stmt.setDate(index++, jobSchedule.getFromDate());
		stmt.setDate(index++, jobSchedule.getToDate());
		stmt.setDate(index++, jobSchedule.getFromDateNextPeriod());
		stmt.setDate(index++, jobSchedule.getToDateNextPeriod());
		stmt.setShort(index++, jobSchedule.getWeeksInAdvance());
		stmt.setString(index++, jobSchedule.isCorrections() ? "Y" : "N");
		stmt.setString(index++, jobSchedule.isGenerateCreditInvoice() ? "Y" : "N");
		stmt.setDate(index++, jobSchedule.getInvoiceDate());
		// A null start or end timestamp is written as SQL NULL; otherwise the full timestamp is
		// bound.
		if (jobSchedule.getStartTimestamp() == null) {
			stmt.setNull(index, Types.DATE);
		} else {
			stmt.setTimestamp(index, jobSchedule.getStartTimestamp());
		}
		index++;

		if (jobSchedule.getEndTimestamp() == null) {
			stmt.setNull(index, Types.DATE);
		} else {
			stmt.setTimestamp(index, jobSchedule.getEndTimestamp());
		}
		index++;

		stmt.setInt(index++, jobSchedule.getInvoiceCreated());
		stmt.setInt(index++, jobSchedule.getInvoiceFailed());
		stmt.setDouble(index++, jobSchedule.getTotalValueExclVAT());
		stmt.setDouble(index++, jobSchedule.getTotalValueInclVAT());
		// The audit columns take the sysUserID argument and the current time, not the values held
		// on the object.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setString(index++, jobSchedule.isExportRevenue() ? "Y" : "N");
		stmt.setString(index++, jobSchedule.isWeekStatistics() ? "Y" : "N");
		stmt.setInt(index++, jobSchedule.getResidentialServices());
		stmt.setString(index++, jobSchedule.isClientInvoices() ? "Y" : "N");

		// Only the update has the trailing where placeholder for the ID.
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		int rows = stmt.executeUpdate();

		// An update that matched no row raises the same 1403 SQLException as loadInfo. Insert row
		// counts are not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);

		return id;
	}

	/**
	 * Returns the ID assigned by createOrStore, which is also set on po.
	 */
	@Override
	public long create(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID) throws Exception {

		return createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * The row is found by po.getID(); a missing row surfaces as an SQLException.
	 */
	@Override
	public void store(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Column order here defines the read order in getCollection, loadInfo and
	 * getInvoiceJobSchedules.
	 */
	private static String getSQLSelectAll() {
		return "select INVOICEJOBSCHEDULE_ID, " + "INVOICEJOB_ID, " + "PROCESSINGDATE, " + "TYPERUN, " + "PRIORITY, "
				+ "STATUS, " + "AUTOSCHEDULENEXTRUN, " + "CUTOFFDATE, " + "FROMDATE, " + "TODATE, "
				+ "FROMDATENEXTPERIOD, " + "TODATENEXTPERIOD, " + "WEEKSINADVANCE, " + "CORRECTIONS, "
				+ "GENERATECREDITINVOICE, " + "INVOICEDATE, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, "
				+ "INVOICECREATED, " + "INVOICEFAILED, " + "TOTALVALUEEXCLVAT, " + "TOTALVALUEINCLVAT, "
				+ "SYSTEMUSER_ID, " + "TIMESTAMP,  " + "EXPORTREVENUE, " + "WEEKSTATISTICS, " + "RESIDENTIALSERVICES, "
				+ "CLIENTINVOICES from INVOICEJOBSCHEDULE where 0=0";
	}

	/**
	 * Same 28 columns as getSQLSelectAll, limited to one ID bound as parameter 1.
	 */
	private static String getSQLSelectOneRecord() {
		return "select INVOICEJOBSCHEDULE_ID, " + "INVOICEJOB_ID, " + "PROCESSINGDATE, " + "TYPERUN, " + "PRIORITY, "
				+ "STATUS, " + "AUTOSCHEDULENEXTRUN, " + "CUTOFFDATE, " + "FROMDATE, " + "TODATE, "
				+ "FROMDATENEXTPERIOD, " + "TODATENEXTPERIOD, " + "WEEKSINADVANCE, " + "CORRECTIONS, "
				+ "GENERATECREDITINVOICE, " + "INVOICEDATE, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, "
				+ "INVOICECREATED, " + "INVOICEFAILED, " + "TOTALVALUEEXCLVAT, " + "TOTALVALUEINCLVAT, "
				+ "SYSTEMUSER_ID, " + "TIMESTAMP,  " + "EXPORTREVENUE, " + "WEEKSTATISTICS, " + "RESIDENTIALSERVICES, "
				+ "CLIENTINVOICES from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
	}

	/**
	 * Lists the 28 columns in binding order and calls getParams with that same count.
	 */
	private static String getSQLInsert() {
		return "insert into INVOICEJOBSCHEDULE " + "(INVOICEJOBSCHEDULE_ID, " + "INVOICEJOB_ID, " + "PROCESSINGDATE, "
				+ "TYPERUN, " + "PRIORITY, " + "STATUS, " + "AUTOSCHEDULENEXTRUN, " + "CUTOFFDATE, " + "FROMDATE, "
				+ "TODATE, " + "FROMDATENEXTPERIOD, " + "TODATENEXTPERIOD, " + "WEEKSINADVANCE, " + "CORRECTIONS, "
				+ "GENERATECREDITINVOICE, " + "INVOICEDATE, " + "STARTTIMESTAMP, " + "ENDTIMESTAMP, "
				+ "INVOICECREATED, " + "INVOICEFAILED, " + "TOTALVALUEEXCLVAT, " + "TOTALVALUEINCLVAT, "
				+ "SYSTEMUSER_ID, " + "TIMESTAMP,  " + "EXPORTREVENUE, " + "WEEKSTATISTICS, " + "RESIDENTIALSERVICES, "
				+ "CLIENTINVOICES)" + " values ( " + getParams(28) + " )";
	}

	/**
	 * 27 assignments followed by the ID in the where clause, giving 28 parameters in the order
	 * createOrStore binds them.
	 */
	private static String getSQLUpdate() {
		return "update INVOICEJOBSCHEDULE set " + "INVOICEJOB_ID = ?, " + "PROCESSINGDATE = ?, " + "TYPERUN = ?, "
				+ "PRIORITY = ?, " + "STATUS = ?, " + "AUTOSCHEDULENEXTRUN = ?, " + "CUTOFFDATE = ?, "
				+ "FROMDATE = ?, " + "TODATE = ?, " + "FROMDATENEXTPERIOD = ?, " + "TODATENEXTPERIOD = ?, "
				+ "WEEKSINADVANCE = ?, " + "CORRECTIONS = ?, " + "GENERATECREDITINVOICE = ?, "
				+ "INVOICEDATE = ?, " + "STARTTIMESTAMP = ?, " + "ENDTIMESTAMP = ?, " + "INVOICECREATED = ?, "
				+ "INVOICEFAILED = ?, " + "TOTALVALUEEXCLVAT = ?, " + "TOTALVALUEINCLVAT = ?, "
				+ "SYSTEMUSER_ID = ?, " + "TIMESTAMP = ?, " + " EXPORTREVENUE = ?, " + "WEEKSTATISTICS = ?, "
				+ "RESIDENTIALSERVICES = ?, " + "CLIENTINVOICES = ?" + " where INVOICEJOBSCHEDULE_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
	}

	private static String getLockAndGetUpdateInfo() {
		return "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ? for update ";
	}

	/**
	 * Writes the new status directly, without going through store. Status 2 also stamps
	 * STARTTIMESTAMP and status 5 stamps ENDTIMESTAMP, both with the current time. The in-memory
	 * object's status is not changed.
	 */
	public void updateStatus(long status, InvoiceJobSchedule invoiceJobSchedule) throws ServerArchipelException {

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		try {
			String sql = "update INVOICEJOBSCHEDULE set STATUS = ? ";
			// the end timestamp placeholder exists only when the requested status is 5
			boolean withEndTimestamp = status == 5L;
			// For example, status 2 builds "STATUS = ? , STARTTIMESTAMP = ? where
			// INVOICEJOBSCHEDULE_ID = ?" with parameters 1, 2 and 3.
			if (status == 2L) {
				sql += ", STARTTIMESTAMP = ? ";
			}
			if (withEndTimestamp) {
				sql += ", ENDTIMESTAMP = ? ";
			}

			sql += " where INVOICEJOBSCHEDULE_ID = ? ";
			stmt = con.prepareStatement(sql);

			// a job already finished with errors keeps its error status
			if (status == 5L && invoiceJobSchedule.getStatus() == 4) {
				status = 4L;
			}

			// withEndTimestamp was fixed before the possible downgrade to 4. The end-timestamp
			// placeholder in the SQL therefore still gets its value even when 4 is written instead
			// of 5.
			stmt.setLong(1, status);
			int i = 2;
			if (status == 2L) {

				stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
				i++;
			}

			if (withEndTimestamp) {
				stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
				i++;
			}

			// i now points just past the optional timestamps. For example, it is 2 for status 1
			// and 3 for status 2 or 5.
			stmt.setLong(i, invoiceJobSchedule.getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Saves only the result counters and totals produced by a generation run. The row count is not
	 * checked, so a missing ID changes nothing without an error.
	 */
	public void updateAfterGeneratingProcess(InvoiceJobSchedule invoiceJobSched) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;

		String sql;
		try {
			sql = "update INVOICEJOBSCHEDULE "
					+ "\tset INVOICECREATED = ?, INVOICEFAILED = ?, TOTALVALUEEXCLVAT = ?,"
					+ "\tTOTALVALUEINCLVAT = ? where INVOICEJOBSCHEDULE_ID = ? ";

			stmt = con.prepareStatement(sql);

			// The int counters are bound with setLong, which the numeric columns accept.
			stmt.setLong(1, invoiceJobSched.getInvoiceCreated());
			stmt.setLong(2, invoiceJobSched.getInvoiceFailed());
			stmt.setDouble(3, invoiceJobSched.getTotalValueExclVAT());
			stmt.setDouble(4, invoiceJobSched.getTotalValueInclVAT());
			stmt.setLong(5, invoiceJobSched.getID());
			stmt.executeUpdate();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Translates a property name into its column. Only these 15 names are known; a null property
	 * throws NullPointerException from equals.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		if (property.equals("processingDate")) {
			return "PROCESSINGDATE";
		} else if (property.equals("typeRun")) {
			return "TYPERUN";
		} else if (property.equals("priority")) {
			return "PRIORITY";
		} else if (property.equals("status")) {
			return "STATUS";
		} else if (property.equals("cutOffDate")) {
			return "CUTOFFDATE";
		} else if (property.equals("fromDate")) {
			return "FROMDATE";
		} else if (property.equals("toDate")) {
			return "TODATE";
		} else if (property.equals("fromDateNextPeriod")) {
			return "FROMDATENEXTPERIOD";
		} else if (property.equals("toDateNextPeriod")) {
			return "TODATENEXTPERIOD";
		} else if (property.equals("weeksInAdvance")) {
			return "WEEKSINADVANCE";
		} else if (property.equals("invoiceDate")) {
			return "INVOICEDATE";
		} else if (property.equals("invoiceCreated")) {
			return "INVOICECREATED";
		} else if (property.equals("invoiceFailed")) {
			return "INVOICEFAILED";
		} else if (property.equals("totalValueExclVAT")) {
			return "TOTALVALUEEXCLVAT";
		} else if (property.equals("totalValueInclVAT")) {
			return "TOTALVALUEINCLVAT";
		} else if (property.equals("invoiceJob")) {
			return "INVOICEJOB_ID";
		} else {
			// Flags, timestamps and audit columns are not mapped, so for example "corrections"
			// also ends up here.
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	/**
	 * Like getCollection, but can limit results to processing dates on or after a date and to
	 * status 1. Each job is fully loaded through loadDetails.
	 */
	public List<InvoiceJobSchedule> getInvoiceJobSchedules(SelectionCriteria sc, Date processingDate, boolean onlyScheduledJobs) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceJobSchedule> schedules = null;

		try {

			String sqlStatement = getSQLSelectAll();

			// Fixed filters are appended before the criteria clause, and the binding below must
			// follow the same order.
			if (processingDate != null) {
				sqlStatement += " and PROCESSINGDATE >= ? ";
			}

			if (onlyScheduledJobs) {
				sqlStatement += " and STATUS = ? ";
			}

			String sqlWhere = getSQLWhere(sc);

			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			// With both filters set, the date is parameter 1, status 1 is parameter 2 and the
			// criteria variables start at 3.
			int idx = 1;
			if (processingDate != null) {
				stmt.setDate(idx++, processingDate);
			}

			if (onlyScheduledJobs) {
				stmt.setInt(idx++, 1);
			}

			if (sqlWhere != null) {
				// This overload receives the next free index, so the criteria binding continues
				// after the fixed filters.
				doBindVariables(idx, stmt, sc);
			}

			rs = stmt.executeQuery();
			schedules = new ArrayList<InvoiceJobSchedule>(rs.getFetchSize());

			while (rs.next()) {
				long scheduleId = rs.getLong(1);

				InvoiceJobSchedule jobSchedule = new InvoiceJobSchedule(scheduleId);

				int index = 1;
				index++;
				long invoiceJobId = rs.getLong(index++);
				if (rs.wasNull()) {
					jobSchedule.setInvoiceJob(null);
				} else {
					jobSchedule.setInvoiceJob(new InvoiceJob(invoiceJobId));
				}
				jobSchedule.setProcessingDate(rs.getDate(index++));
				jobSchedule.setTypeRun(rs.getByte(index++));
				jobSchedule.setPriority(rs.getShort(index++));
				jobSchedule.setStatus(rs.getByte(index++));
				jobSchedule.setAutoScheduleNextRun("Y".equals(rs.getString(index++)));
				jobSchedule.setCutOffDate(rs.getDate(index++));
				jobSchedule.setFromDate(rs.getDate(index++));
				jobSchedule.setToDate(rs.getDate(index++));
				jobSchedule.setFromDateNextPeriod(rs.getDate(index++));
				jobSchedule.setToDateNextPeriod(rs.getDate(index++));
				jobSchedule.setWeeksInAdvance(rs.getShort(index++));
				jobSchedule.setCorrections("Y".equals(rs.getString(index++)));
				jobSchedule.setGenerateCreditInvoice("Y".equals(rs.getString(index++)));
				jobSchedule.setInvoiceDate(rs.getDate(index++));
				Timestamp startTimestamp = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					jobSchedule.setStartTimestamp(null);
				} else {
					jobSchedule.setStartTimestamp(startTimestamp);
				}
				Timestamp endTimestamp = rs.getTimestamp(index++);
				if (rs.wasNull()) {
					jobSchedule.setEndTimestamp(null);
				} else {
					jobSchedule.setEndTimestamp(endTimestamp);
				}
				jobSchedule.setInvoiceCreated(rs.getInt(index++));
				jobSchedule.setInvoiceFailed(rs.getInt(index++));
				jobSchedule.setTotalValueExclVAT(rs.getDouble(index++));
				jobSchedule.setTotalValueInclVAT(rs.getDouble(index++));
				jobSchedule.setSystemUserID(rs.getLong(index++));
				jobSchedule.setTimestamp(rs.getTimestamp(index++));
				jobSchedule.setExportRevenue("Y".equals(rs.getString(index++)));
				jobSchedule.setWeekStatistics("Y".equals(rs.getString(index++)));
				jobSchedule.setResidentialServices(rs.getInt(index++));
				jobSchedule.setClientInvoices("Y".equals(rs.getString(index++)));

				// One extra load per schedule that has a job, run while the result set is still
				// open.
				loadDetails(jobSchedule);
				schedules.add(jobSchedule);
			}

		} catch (SQLException e) {
			// Only SQLException goes to the handler; any other exception propagates after the
			// finally block closes the cursor.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return schedules;
	}

	/**
	 * Returns the latest cut-off date, up to today, among schedules with status 5 or 4 whose job
	 * belongs to one of the given clusters. Returns null when there is none.
	 */
	public Date getMostRecentCutOffDateFromClusters(List<CustomersPerCluster> clusters) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;

		try {

			// One placeholder per cluster. With 3 clusters, the IDs take parameters 1 to 3, today
			// takes 4, and the two statuses take 5 and 6.
			sqlStatement = "  select max(ijs.cutoffdate) "
					+ "    from invoicejobschedule ijs, invoicejob ij " + "   where ij.invoicejob_id = ijs.invoicejob_id "
					+ "     and ij.cluster_id in (" + getParams(clusters.size()) + ") "
					+ "     and ijs.cutoffdate <= ? and ijs.status in (? , ?) ";

			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			for (CustomersPerCluster cc : clusters) {
				stmt.setLong(index++, cc.getCluster().getID());
			}
			stmt.setDate(index++, Date.valueOf(LocalDate.now()));
			stmt.setInt(index++, 5);
			stmt.setInt(index++, 4);

			rs = stmt.executeQuery();

			// max() always returns one row, so a lack of matches shows up as a NULL value, which
			// is checked next.
			if (!rs.next())
				return null;

			Date cutOffDate = rs.getDate(1);

			if (rs.wasNull())
				return null;

			return cutOffDate;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception.
		return null;
	}

	/**
	 * Recomputes the created count and both totals from the invoice headers linked to this
	 * schedule. The totals come from TOTALAMOUNTEXCLVAT and PAYTHISAMOUNT, and invoiceFailed is
	 * left untouched. Returns the same object, changed in place.
	 */
	public InvoiceJobSchedule loadInvoiceRelatedInfo(InvoiceJobSchedule invoiceJobSched)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql;
		try {
			// The aggregate query always returns one row. With no invoices the count is 0 and the
			// sums are NULL, which getDouble turns into 0.0.
			sql = "select count(IH.INVOICEHEADER_ID),\r\n" + "       sum(IH.TOTALAMOUNTEXCLVAT),\r\n"
					+ "       sum(IH.PAYTHISAMOUNT)\r\n" + "  from INVOICEHEADER IH\r\n"
					+ " where IH.INVOICEJOBSCHEDULE_ID = ? ";

			stmt = con.prepareStatement(sql);

			stmt.setLong(1, invoiceJobSched.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				invoiceJobSched.setInvoiceCreated(rs.getInt(1));
				invoiceJobSched.setTotalValueExclVAT(rs.getDouble(2));
				invoiceJobSched.setTotalValueInclVAT(rs.getDouble(3));
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return invoiceJobSched;
	}
}
