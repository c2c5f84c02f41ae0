/*
 * Maps WEIGHINGHISTORY rows to WeighingHistory objects and back, and adds the queries and direct
 * updates other code runs on that table. The inherited machinery runs the LOAD, CREATE, STORE and
 * REMOVE statements set in the constructor and hands their prepared statements to create, store
 * and loadInfo. These share bindColumns and readColumns, whose column order must match SELECT and
 * the insert and update lists. Queries that return whole objects go through select on the current
 * transaction's connection, while sums and single-column updates go straight through DbUtils.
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
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link WeighingHistory} objects (table WEIGHINGHISTORY).
 */
@Repository
public class PDWeighingHistory extends PersistenceDelegate<WeighingHistory> {

	/**
	 * Column 1 is always the ID, and readColumns reads the rest in exactly this order. A new
	 * column must therefore go here, into both statements of the constructor, and into both column
	 * helpers at the same position.
	 */
	private static final String SELECT = "select WEIGHINGHISTORY_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEIGHINGCATEGORY_LINK_ID, WEIGHINGDATE, CLEANWEIGHT, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, SOILWEIGHT, DAYNUMBER, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP from WEIGHINGHISTORY";

	public PDWeighingHistory() {
		TABLENAME = "WEIGHINGHISTORY";
		TABLENAME_ID = "WEIGHINGHISTORY_ID";
		LOAD = SELECT + " where WEIGHINGHISTORY_ID = ?";
		// The insert names 15 columns, so getParams is given 15; the ID takes position 1 and
		// bindColumns fills positions 2 to 15.
		CREATE = "insert into WEIGHINGHISTORY (WEIGHINGHISTORY_ID, CUSTOMER_LINK_ID, DEPARTMENT_LINK_ID, DISTRIBUTIONPOINT_LINK_ID, WEIGHINGCATEGORY_LINK_ID, WEIGHINGDATE, CLEANWEIGHT, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, SOILWEIGHT, DAYNUMBER, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		// The ID comes last here, so store binds the 14 columns from position 1 and then the ID at
		// position 15.
		STORE = "update WEIGHINGHISTORY set CUSTOMER_LINK_ID = ?, DEPARTMENT_LINK_ID = ?, DISTRIBUTIONPOINT_LINK_ID = ?, WEIGHINGCATEGORY_LINK_ID = ?, WEIGHINGDATE = ?, CLEANWEIGHT = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, SOILWEIGHT = ?, DAYNUMBER = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGHISTORY_ID = ?";
		REMOVE = "delete from WEIGHINGHISTORY where WEIGHINGHISTORY_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, WeighingHistory obj, long sysUserID, int idx) throws SQLException {
		// setObject with Types.NUMERIC is used for links instead of setLong so that a null ID can
		// be bound as SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomerLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDepartmentLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPointLink()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getWeighingCategoryLink()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getWeighingDate());
		stmt.setDouble(idx++, obj.getCleanWeight());
		stmt.setObject(idx++, DbUtils.idOf(obj.getProcessBusinessUnit()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getInvoiceBusinessUnit()), Types.NUMERIC);
		stmt.setDouble(idx++, obj.getSoilWeight());
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getYear());
		// The row records the user passed by the caller and the time of binding, not the object's
		// own SYSTEMUSER_ID and TIMESTAMP; the object is not updated with either.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, WeighingHistory obj) throws SQLException {
		// Reading starts at 2 because the caller already has the ID from column 1: select passes
		// it to the constructor and loadInfo holds it before the query.
		int idx = 2;
		long customerLinkID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull tells a missing link from an ID of 0. On NULL
		// the setter is skipped and the object keeps its own value.
		if (!rs.wasNull()) {
			obj.setCustomerLink(new CustomerLink(customerLinkID));
		}
		long departmentLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDepartmentLink(new DepartmentLink(departmentLinkID));
		}
		long distributionPointLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPointLink(new DistributionPointLink(distributionPointLinkID));
		}
		long weighingCategoryLinkID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWeighingCategoryLink(new WeighingCategoryLink(weighingCategoryLinkID));
		}
		obj.setWeighingDate(rs.getDate(idx++));
		// Plain numeric columns are read without a null check, so NULL becomes 0 here.
		obj.setCleanWeight(rs.getDouble(idx++));
		long processBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProcessBusinessUnit(new BusinessUnit(processBusinessUnitID));
		}
		long invoiceBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
		}
		obj.setSoilWeight(rs.getDouble(idx++));
		obj.setDayNumber(rs.getInt(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// The last column is read without incrementing idx, since nothing follows it.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
		// The ID is drawn through getTableNextID before anything is bound and is written into the
		// object at once, so the object carries the new ID even if the insert then fails.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGHISTORY");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingHistory obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has the object's ID. This is raised as an SQLException
		// with vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingHistory obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An ID with no row ends in NoDataFoundException; the finally block closes the
				// result set in every case.
				throw new NoDataFoundException("WEIGHINGHISTORY " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WeighingHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are passed on for binding only when they produced a where clause; rows come
		// back in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by WEIGHINGHISTORY_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<WeighingHistory> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingHistory> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters are bound by position, starting at 1, in the order given. The callers
			// here pass either criteria or parameters, never both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes a new object built from the ID in column 1 and then filled by
				// readColumns.
				WeighingHistory obj = new WeighingHistory(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the returned list holds only the rows
			// read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and the statement; the connection belongs to the transaction
			// and stays open.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The history row of the customer, department, distribution point, weighing category, date and processing business unit, or null. */
	public PersistentObject getUnique(long customerID, long departmentID, long distributionPointID, long weighingCategoryID, Date weighingDate,
			long processBusinessUnitID) throws ServerArchipelException {
		// Every link and the date must match exactly. There is no order by, so when several rows
		// match, the database decides which one comes first.
		List<WeighingHistory> list = select(SELECT + " where CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ?"
				+ " and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ? and PROCESSBUSINESSUNIT_ID = ?", null, customerID, departmentID,
				distributionPointID, weighingCategoryID, weighingDate, processBusinessUnitID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The soil and clean weights per customer (and department) and weighing category between the dates, for the weights report. */
	public List<ReportParam> getWeightsForReport(long minCustomer, long maxCustomer, long minDepartment, long maxDepartment, String minWeighingCategory,
			String maxWeighingCategory, Date minDate, Date maxDate, boolean showDepartments) throws ServerArchipelException {
		// The same fragment goes into both the select list and the group by. With departments,
		// each department gets its own row; without them, the constant 0 merges all departments of
		// a customer and category. Example: departments 1 and 2 with soil weights 5 and 7 give two
		// rows with 5 and 7, or one row with department 0 and 12.
		String dept = showDepartments ? ", D.DEPARTMENTNUMBER" : ", 0";
		List<ReportParam> result = new ArrayList<>();
		// The department join and range apply even when departments are not shown, so history rows
		// with no department link, or with a department outside the range, never count.
		for (Object[] row : DbUtils.queryRows("select C.CUSTOMERNUMBER" + dept + ", WC.CODE, sum(WH.SOILWEIGHT), sum(WH.CLEANWEIGHT)"
				+ " from WEIGHINGHISTORY WH, CUSTOMER C, DEPARTMENT D, WEIGHINGCATEGORY WC where C.CUSTOMER_ID = WH.CUSTOMER_LINK_ID"
				+ " and D.DEPARTMENT_ID = WH.DEPARTMENT_LINK_ID and WC.WEIGHINGCATEGORY_ID = WH.WEIGHINGCATEGORY_LINK_ID"
				+ " and C.CUSTOMERNUMBER between ? and ? and D.DEPARTMENTNUMBER between ? and ? and WC.CODE between ? and ? and WH.WEIGHINGDATE between ? and ?"
				+ " group by C.CUSTOMERNUMBER" + dept + ", WC.CODE order by 1, 2, 3", minCustomer, maxCustomer, minDepartment, maxDepartment,
				minWeighingCategory, maxWeighingCategory, minDate, maxDate)) {
			ReportParam rp = new ReportParam();
			// The customer and department numbers become text through String.valueOf, the category
			// code in column 3 is cast, and the two sums become numbers 1 and 2.
			rp.setStringValue(String.valueOf(row[0]));
			rp.setStringValue1(String.valueOf(row[1]));
			rp.setStringValue2((String) row[2]);
			rp.setNumber1Value(DbUtils.asDouble(row[3]));
			rp.setNumber2Value(DbUtils.asDouble(row[4]));
			result.add(rp);
		}
		return result;
	}

	/** The history row of the line's ticket (customer, line's department, distribution point, weighing category and weighing date), or null. */
	public WeighingHistory getWeighingHistoryForECA(WeighingTicketLine wtl) throws ServerArchipelException {
		// Customer and date come from the line's ticket, while department, distribution point and
		// category come from the line itself. Unlike getUnique, the processing business unit is
		// not matched, so the first of several matching rows may belong to any unit.
		List<WeighingHistory> list = select(SELECT + " where CUSTOMER_LINK_ID = ? and DEPARTMENT_LINK_ID = ? and DISTRIBUTIONPOINT_LINK_ID = ?"
				+ " and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ?", null, DbUtils.idOf(wtl.getWeighingTicket().getCustomer()),
				DbUtils.idOf(wtl.getDepartment()), DbUtils.idOf(wtl.getDistributionPoint()), DbUtils.idOf(wtl.getWeighingCategory()),
				wtl.getWeighingTicket().getWeighingDate());
		return list.isEmpty() ? null : list.get(0);
	}

	/** Stores the clean weight of the history row. */
	public void updateWeighingHistoryCleanWeightForECA(WeighingHistory wh) throws ServerArchipelException {
		// Only the clean weight changes; SYSTEMUSER_ID and TIMESTAMP keep their old values, unlike
		// with a full store.
		DbUtils.update("update WEIGHINGHISTORY set CLEANWEIGHT = ? where WEIGHINGHISTORY_ID = ?", wh.getCleanWeight(), wh.getID());
	}

	/** Moves the customer's history of the weighing category from the old to the new date (a resident client's note). */
	public void updateWeighingHistoryForClientResident(long clientID, long noteID, long customerID, long weighingCategoryID, Date oldDate, Date newDate)
			throws ServerArchipelException {
		// Every row of the customer and category on the old date moves, whatever its department,
		// distribution point or business unit.
		DbUtils.update("update WEIGHINGHISTORY set WEIGHINGDATE = ? where CUSTOMER_LINK_ID = ? and WEIGHINGCATEGORY_LINK_ID = ? and WEIGHINGDATE = ?",
				newDate, customerID, weighingCategoryID, oldDate);
	}

	/** Moves the customer's history of the weighing category from the old to the new date (a private person's note). */
	public void updateWeighingHistoryForClientPrivatePerson(long clientID, long noteID, long customerID, long weighingCategoryID, Date oldDate, Date newDate)
			throws ServerArchipelException {
		// Delegates to the resident variant, so both kinds of client run the same update.
		updateWeighingHistoryForClientResident(clientID, noteID, customerID, weighingCategoryID, oldDate, newDate);
	}
}
