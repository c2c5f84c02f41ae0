/*
 * Maps STERILIZATIONRUN rows to SterilizationRun objects and provides the single-column updates
 * and lookups that the sterilization flow uses. The constructor fills the inherited statements,
 * and bindColumns and readColumns share SELECT's order of 18 columns between create, store,
 * loadInfo and select. create draws a new ID with getTableNextID before inserting. Lookups go
 * through first, which returns the match with the highest ID. The update methods change one or a
 * few columns directly, outside the object's store, and updatePackForSterilizationRun writes the
 * pack's stay and charge number.
 */
package obvatia.dal.ors;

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
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link SterilizationRun} objects (table STERILIZATIONRUN).
 */
@Repository
public class PDSterilizationRun extends PersistenceDelegate<SterilizationRun> {

	/**
	 * STERILIZATIONRUN_ID is column 1, and readColumns reads columns 2 to 18 in this order.
	 */
	private static final String SELECT = "select STERILIZATIONRUN_ID, STERILIZER_ID, CHARGENUMBER, EMPLOYEE_ID, TREATMENTTYPE_ID, REJECTREASONCODE_ID, STERILIZATIONTIMESTAMP, STATUS, COOLDOWNSTARTTIME, COOLDOWNENDTIME, REJECTEMPLOYEE_ID, REJECTTIMESTAMP, RECALLEMPLOYEE_ID, RECALLREASONCODE_ID, RECALLREPORTPRINTED, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from STERILIZATIONRUN";

	/**
	 * CREATE binds the ID and then bindColumns' 17 values; STORE binds the 17 values and then the
	 * ID as parameter 18.
	 */
	public PDSterilizationRun() {
		TABLENAME = "STERILIZATIONRUN";
		TABLENAME_ID = "STERILIZATIONRUN_ID";
		LOAD = SELECT + " where STERILIZATIONRUN_ID = ?";
		CREATE = "insert into STERILIZATIONRUN (STERILIZATIONRUN_ID, STERILIZER_ID, CHARGENUMBER, EMPLOYEE_ID, TREATMENTTYPE_ID, REJECTREASONCODE_ID, STERILIZATIONTIMESTAMP, STATUS, COOLDOWNSTARTTIME, COOLDOWNENDTIME, REJECTEMPLOYEE_ID, REJECTTIMESTAMP, RECALLEMPLOYEE_ID, RECALLREASONCODE_ID, RECALLREPORTPRINTED, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		STORE = "update STERILIZATIONRUN set STERILIZER_ID = ?, CHARGENUMBER = ?, EMPLOYEE_ID = ?, TREATMENTTYPE_ID = ?, REJECTREASONCODE_ID = ?, STERILIZATIONTIMESTAMP = ?, STATUS = ?, COOLDOWNSTARTTIME = ?, COOLDOWNENDTIME = ?, REJECTEMPLOYEE_ID = ?, REJECTTIMESTAMP = ?, RECALLEMPLOYEE_ID = ?, RECALLREASONCODE_ID = ?, RECALLREPORTPRINTED = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STERILIZATIONRUN_ID = ?";
		REMOVE = "delete from STERILIZATIONRUN where STERILIZATIONRUN_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, SterilizationRun obj, long sysUserID, int idx) throws SQLException {
		// Reference columns are bound as NUMERIC objects taken from DbUtils.idOf, rather than
		// through the explicit setNull branches the ProductORPack delegate uses.
		stmt.setObject(idx++, DbUtils.idOf(obj.getSterilizer()), Types.NUMERIC);
		stmt.setString(idx++, obj.getChargeNumber());
		stmt.setObject(idx++, DbUtils.idOf(obj.getEmployee()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getTreatmentType()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getRejectReasonCode()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getSterilizationTimestamp());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setTimestamp(idx++, obj.getCoolDownStartTime());
		stmt.setTimestamp(idx++, obj.getCoolDownEndTime());
		stmt.setObject(idx++, DbUtils.idOf(obj.getRejectEmployee()), Types.NUMERIC);
		// REJECTTIMESTAMP is bound and read as java.sql.Date, like the value that
		// updateRejectionStatusReasonCodeAndEmployee writes.
		stmt.setDate(idx++, obj.getRejectTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getRecallEmployee()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getRecallReasonCode()), Types.NUMERIC);
		// The flag is stored as 'Y' or 'N'. readColumns treats anything other than "Y", including
		// NULL, as false.
		stmt.setString(idx++, obj.isRecallReportPrinted() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(obj.getBusinessUnit()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is always the current server time, not the object's value.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Starting at 2 returns 19; starting at 1 returns 18, the where-clause placeholder of
		// STORE.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, SterilizationRun obj) throws SQLException {
		// Column 1 is the ID, which the caller already holds.
		int idx = 2;
		// After each getLong, wasNull separates NULL from 0. A NULL reference leaves the field as
		// it was.
		long sterilizerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSterilizer(new Sterilizer(sterilizerID));
		}
		obj.setChargeNumber(rs.getString(idx++));
		long employeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setEmployee(new Employee(employeeID));
		}
		long treatmentTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTreatmentType(new TreatmentType(treatmentTypeID));
		}
		long rejectReasonCodeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRejectReasonCode(new ReasonCode(rejectReasonCodeID));
		}
		obj.setSterilizationTimestamp(rs.getTimestamp(idx++));
		// A NULL status reads as 0.
		obj.setStatus(rs.getInt(idx++));
		obj.setCoolDownStartTime(rs.getTimestamp(idx++));
		obj.setCoolDownEndTime(rs.getTimestamp(idx++));
		long rejectEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRejectEmployee(new Employee(rejectEmployeeID));
		}
		obj.setRejectTimestamp(rs.getDate(idx++));
		long recallEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRecallEmployee(new Employee(recallEmployeeID));
		}
		long recallReasonCodeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRecallReasonCode(new ReasonCode(recallReasonCodeID));
		}
		obj.setRecallReportPrinted("Y".equals(rs.getString(idx++)));
		long businessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setBusinessUnit(new BusinessUnit(businessUnitID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, SterilizationRun obj, long sysUserID) throws Exception {
		// The new ID comes from the transaction's connection and is set on the object before
		// execute, so the caller sees it through the object as well as through the return value.
		long id = getTableNextID(Transaction.getConnection(), "STERILIZATIONRUN");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SterilizationRun obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		// The ID is parameter 18, the where clause of STORE.
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no run has this ID, and that is raised as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SterilizationRun obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("STERILIZATIONRUN " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<SterilizationRun> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// A null where clause means no condition and no bound criteria; rows always come ordered
		// by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by STERILIZATIONRUN_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<SterilizationRun> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SterilizationRun> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria come first, then positional parameters from 1. getCollection passes only
			// criteria, and first passes only parameters.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SterilizationRun obj = new SterilizationRun(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns, the runs read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * All matching runs are read in descending ID order and the first is kept, so the highest ID
	 * wins. Example: runs 12 and 15 match, so 15 is returned; no match gives null.
	 */
	private SterilizationRun first(String condition, Object... params) throws ServerArchipelException {
		List<SterilizationRun> runs = select(SELECT + " where " + condition + " order by STERILIZATIONRUN_ID desc", null, params);
		return runs.isEmpty() ? null : runs.get(0);
	}

	/** The run in which the cleanroom batch's contents were sterilized, or null. */
	public SterilizationRun findSterilizationRunForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
		// Matches the runs named by any content of the cleanroom batch.
		return first("STERILIZATIONRUN_ID in (select CBC.STERILIZATIONRUN_ID from CLEANROOMBATCHCONTENT CBC where CBC.CLEANROOMBATCH_ID = ?)", cleanroomBatchID);
	}

	/** Records the employee who approved the run. */
	public void updateApprovalEmp(long sterilizationRunID, long employeeID) throws ServerArchipelException {
		// APPROVALEMPLOYEE_ID is not in SELECT or STORE, so it is never loaded into objects, and
		// store leaves it untouched.
		DbUtils.update("update STERILIZATIONRUN set APPROVALEMPLOYEE_ID = ? where STERILIZATIONRUN_ID = ?", employeeID, sterilizationRunID);
	}

	/** Whether no run has the charge number. */
	public boolean isChargeNumberUnique(String chargeNumber) throws ServerArchipelException {
		// Counts runs in every business unit, so a run that already has the number makes it not
		// unique.
		return DbUtils.queryLong(0, "select count(*) from STERILIZATIONRUN where CHARGENUMBER = ?", chargeNumber) == 0;
	}

	/** Marks the recall report of the run as to be printed again. */
	public void updateSterilizationRunReprintRecallReport(long sterilizationRunID) throws ServerArchipelException {
		// The 'N' is read back as recallReportPrinted false.
		DbUtils.update("update STERILIZATIONRUN set RECALLREPORTPRINTED = 'N' where STERILIZATIONRUN_ID = ?", sterilizationRunID);
	}

	/** Rejects the run: the reason, the employee and the time. */
	public void updateRejectionStatusReasonCodeAndEmployee(long sterilizationRunID, long rejectReasonCodeID, long employeeID) throws ServerArchipelException {
		// The date is today as java.sql.Date. The status is not changed here;
		// updateStatusSRForRejection does that in a separate call.
		DbUtils.update("update STERILIZATIONRUN set REJECTREASONCODE_ID = ?, REJECTEMPLOYEE_ID = ?, REJECTTIMESTAMP = ? where STERILIZATIONRUN_ID = ?",
				rejectReasonCodeID, employeeID, new Date(System.currentTimeMillis()), sterilizationRunID);
	}

	/** Sets the status of the rejected run. */
	public void updateStatusSRForRejection(long sterilizationRunID, long status) throws ServerArchipelException {
		// Here the status is bound as a long, while updateStatus binds an int.
		DbUtils.update("update STERILIZATIONRUN set STATUS = ? where STERILIZATIONRUN_ID = ?", status, sterilizationRunID);
	}

	/** The open cleanroom run (status 1) of the sterilizer with the code, or null. */
	public SterilizationRun findSterilizationRunCleanRoomChargeForSterilizer(String sterilizerCode) throws ServerArchipelException {
		// Only runs with status 1 match. The "=" subselect must find at most one sterilizer for
		// the code, or the database rejects the query.
		return first("STATUS = 1 and STERILIZER_ID = (select S.STERILIZER_ID from STERILIZER S where S.CODE = ?)", sterilizerCode);
	}

	/** Starts the cool-down of the run now, ending after the minutes. */
	public void updateCoolDownTime(long sterilizationRunID, int coolDownMinutes) throws ServerArchipelException {
		long now = System.currentTimeMillis();
		// Both times come from one clock reading, and minutes are turned into milliseconds in long
		// arithmetic. Example: 30 minutes gives an end 1,800,000 ms after the start, and large
		// values cannot overflow an int.
		DbUtils.update("update STERILIZATIONRUN set COOLDOWNSTARTTIME = ?, COOLDOWNENDTIME = ? where STERILIZATIONRUN_ID = ?", new Timestamp(now),
				new Timestamp(now + coolDownMinutes * 60_000L), sterilizationRunID);
	}

	/** The last run that the cart was sterilized in, or null. */
	public SterilizationRun getSterilizationRunForDock(long cartID) throws ServerArchipelException {
		// Among the runs that contain the cart, the highest run ID is returned.
		return first("STERILIZATIONRUN_ID in (select UOPS.STERILIZATIONRUN_ID from UNIQUEORPACKSTERILE UOPS where UOPS.CART_ID = ?)", cartID);
	}

	/** The status of the run, or -1. */
	public int getSRStatus(long sterilizationRunID) throws ServerArchipelException {
		// The -1 passed to queryLong is the fallback when no status is found.
		return (int) DbUtils.queryLong(-1, "select STATUS from STERILIZATIONRUN where STERILIZATIONRUN_ID = ?", sterilizationRunID);
	}

	/** The open run (status 1) of the sterilizer at the address and port that the scanned cart is in, or null. */
	public SterilizationRun getSterilizationRunForSterilizerScan(String ipAddress, long port, long cartID) throws ServerArchipelException {
		// The parameters bind in placeholder order: address and port for the sterilizer subselect,
		// then the cart.
		return first("STATUS = 1 and STERILIZER_ID = (select S.STERILIZER_ID from STERILIZER S where S.IPADDRESS = ? and S.PORT = ?)"
				+ " and STERILIZATIONRUN_ID in (select UOPS.STERILIZATIONRUN_ID from UNIQUEORPACKSTERILE UOPS where UOPS.CART_ID = ?)", ipAddress, port, cartID);
	}

	/** Sets the charge number of the run. */
	public void updateChargeNumber(long sterilizationRunID, String chargeNumber) throws ServerArchipelException {
		DbUtils.update("update STERILIZATIONRUN set CHARGENUMBER = ? where STERILIZATIONRUN_ID = ?", chargeNumber, sterilizationRunID);
	}

	/** The number of carts in the run. */
	public int getNumberOfCarts(long sterilizationRunID) throws ServerArchipelException {
		// Counted with distinct, so several packs on one cart count as one cart.
		return (int) DbUtils.queryLong(0, "select count(distinct CART_ID) from UNIQUEORPACKSTERILE where STERILIZATIONRUN_ID = ?", sterilizationRunID);
	}

	/** The business unit's run with the charge number, or null. */
	public SterilizationRun findSterilizationRunForChargeNumberAndBU(long businessUnitID, String chargeNumber) throws ServerArchipelException {
		// If several runs share the charge number in the unit, the one with the highest ID is
		// returned.
		return first("BUSINESSUNIT_ID = ? and CHARGENUMBER = ?", businessUnitID, chargeNumber);
	}

	/** Confirms the sterilization of the pack: its stay and the charge number of its unique item. */
	public void updatePackForSterilizationRun(UniqueORPackSterile pack, long stayID, String chargeNumber) throws ServerArchipelException {
		// Both statements are keyed by the pack's ID. The sterile record gets the stay, and the
		// unique item gets the same stay plus the charge number as its BATCHNUMBER.
		DbUtils.update("update UNIQUEORPACKSTERILE set STAY_ID = ? where UNIQUEITEM_ID = ?", stayID, pack.getID());
		DbUtils.update("update UNIQUEITEM set STAY_ID = ?, BATCHNUMBER = ? where UNIQUEITEM_ID = ?", stayID, chargeNumber, pack.getID());
	}

	/** Sets the run's status. */
	public void updateStatus(long sterilizationRunID, int status) throws ServerArchipelException {
		// Same statement as updateStatusSRForRejection, with the status bound as an int.
		obvatia.dal.DbUtils.update("update STERILIZATIONRUN set STATUS = ? where STERILIZATIONRUN_ID = ?", status, sterilizationRunID);
	}
}
