/*
 * Maps WEIGHINGTICKETLINE rows to WeighingTicketLine objects and back, through the LOAD, CREATE,
 * STORE and REMOVE statements the constructor sets for the base class. bindColumns and readColumns
 * are the only places that know the column order, and both follow SELECT. create, store, loadInfo
 * and every query go through them, so a new column must be added to SELECT, CREATE, STORE and both
 * helpers at the same position. Referenced ticket, category, department, distribution point,
 * container and container type come back as objects that hold only their ID. The private select
 * runs on the transaction's connection and also serves the invoicing queries, which join
 * WEIGHINGTICKET.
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
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link WeighingTicketLine} objects (table WEIGHINGTICKETLINE).
 */
@Repository
public class PDWeighingTicketLine extends PersistenceDelegate<WeighingTicketLine> {

	/**
	 * Column 1 is always the ID, so readColumns starts at column 2. columnsOf cuts the text after
	 * the ID up to " from ", so the leading "select WEIGHINGTICKETLINE_ID, " and the ", "
	 * separators must stay exactly as they are.
	 */
	private static final String SELECT = "select WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, SEQUENCENUMBER, WEIGHINGCATEGORY_ID, WEIGHTDECIMALS, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, CONTAINER_ID, GROSSWEIGHT, TAREWEIGHT, CONTAINERTYPE_ID, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from WEIGHINGTICKETLINE";

	public PDWeighingTicketLine() {
		TABLENAME = "WEIGHINGTICKETLINE";
		TABLENAME_ID = "WEIGHINGTICKETLINE_ID";
		LOAD = SELECT + " where WEIGHINGTICKETLINE_ID = ?";
		// getParams(15) gives the placeholders: the ID at 1 plus the 14 columns that bindColumns
		// fills from index 2.
		CREATE = "insert into WEIGHINGTICKETLINE (WEIGHINGTICKETLINE_ID, WEIGHINGTICKET_ID, SEQUENCENUMBER, WEIGHINGCATEGORY_ID, WEIGHTDECIMALS, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, CONTAINER_ID, GROSSWEIGHT, TAREWEIGHT, CONTAINERTYPE_ID, WEIGHINGSEQUENCENR, WEIGHINGTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		// The ID comes last here, which is why store binds the columns from 1 and puts the ID at
		// the index bindColumns returns.
		STORE = "update WEIGHINGTICKETLINE set WEIGHINGTICKET_ID = ?, SEQUENCENUMBER = ?, WEIGHINGCATEGORY_ID = ?, WEIGHTDECIMALS = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, CONTAINER_ID = ?, GROSSWEIGHT = ?, TAREWEIGHT = ?, CONTAINERTYPE_ID = ?, WEIGHINGSEQUENCENR = ?, WEIGHINGTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKETLINE_ID = ?";
		REMOVE = "delete from WEIGHINGTICKETLINE where WEIGHINGTICKETLINE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, WeighingTicketLine obj, long sysUserID, int idx) throws SQLException {
		// Each reference is bound as the ID that DbUtils.idOf gives for it, with the SQL type
		// stated as NUMERIC.
		stmt.setObject(idx++, DbUtils.idOf(obj.getWeighingTicket()), Types.NUMERIC);
		stmt.setShort(idx++, obj.getSequenceNumber());
		stmt.setObject(idx++, DbUtils.idOf(obj.getWeighingCategory()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getWeightDecimals());
		stmt.setObject(idx++, DbUtils.idOf(obj.getDepartment()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getContainer()), Types.NUMERIC);
		stmt.setDouble(idx++, obj.getGrossWeight());
		stmt.setDouble(idx++, obj.getTareWeight());
		stmt.setObject(idx++, DbUtils.idOf(obj.getContainerType()), Types.NUMERIC);
		stmt.setString(idx++, obj.getWeighingSequenceNr());
		stmt.setTimestamp(idx++, obj.getWeighingTimestamp());
		// SYSTEMUSER_ID comes from the caller, not from the object; the object's own system user
		// and timestamp fields are not changed.
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP is the server's clock at the moment of binding, not a value held by the
		// object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Starting at 1 (store) it returns 15, the position of the ID in STORE; starting at 2
		// (create) it returns 16, which is not used.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, WeighingTicketLine obj) throws SQLException {
		// The ID in column 1 is already in the object, either set before loadInfo or passed to the
		// constructor by select.
		int idx = 2;
		// getLong gives 0 for SQL NULL, so wasNull decides whether the reference is set at all; a
		// NULL foreign key leaves the reference as the object had it.
		long weighingTicketID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// Only the ID is filled in; the ticket itself is not loaded.
			obj.setWeighingTicket(new WeighingTicket(weighingTicketID));
		}
		// Plain numbers are read without a wasNull check, so NULL arrives as 0.
		obj.setSequenceNumber(rs.getShort(idx++));
		long weighingCategoryID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWeighingCategory(new WeighingCategory(weighingCategoryID));
		}
		obj.setWeightDecimals(rs.getInt(idx++));
		long departmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDepartment(new Department(departmentID));
		}
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long containerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainer(new Container(containerID));
		}
		obj.setGrossWeight(rs.getDouble(idx++));
		obj.setTareWeight(rs.getDouble(idx++));
		long containerTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainerType(new ContainerType(containerTypeID));
		}
		obj.setWeighingSequenceNr(rs.getString(idx++));
		obj.setWeighingTimestamp(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		// The last column is read at idx itself, which is 15 by this point.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, WeighingTicketLine obj, long sysUserID) throws Exception {
		// The ID is drawn before binding and set on the object at once, so the object carries it
		// even if execute then fails.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGTICKETLINE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingTicketLine obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row means the line no longer exists; it is raised as an
		// SQLException instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTicketLine obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises NoDataFoundException naming the ID, rather than leaving the
				// object unfilled.
				throw new NoDataFoundException("WEIGHINGTICKETLINE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed here; the statement is passed in and is not closed.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WeighingTicketLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are bound only when they produced a where clause; rows come back in ID
		// order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by WEIGHINGTICKETLINE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<WeighingTicketLine> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// Uses the current transaction's connection, which is not closed here; only the statement
		// and the result set are.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingTicketLine> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Positional parameters always start at 1, so each caller here passes either criteria
			// or parameters, never both.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID from column 1 goes into the constructor, and readColumns fills in the
				// rest.
				WeighingTicketLine obj = new WeighingTicketLine(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; if that returns, the rows read so
			// far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The clean weight of the container's last clean return (clean ticket of origin 4): the line's ID, with the net weight as number2. */
	public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException {
		// Only uncancelled clean tickets (SOILTICKET 'N') of origin 4 count. The newest weighing
		// comes first, so the first row is the latest. The net weight is computed in SQL: gross
		// 12.5 minus tare 2.0 gives 10.5.
		List<Object[]> rows = DbUtils.queryRows("select WTL.WEIGHINGTICKETLINE_ID, WTL.GROSSWEIGHT - WTL.TAREWEIGHT from WEIGHINGTICKETLINE WTL, WEIGHINGTICKET WT"
				+ " where WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID and WT.SOILTICKET = 'N' and WT.ORIGIN = 4 and WT.CANCELTIMESTAMP is null"
				+ " and WTL.CONTAINER_ID = ? order by WTL.WEIGHINGTIMESTAMP desc", containerID);
		// With no such line the result is ID -1 with weight 0, so callers can tell "no return"
		// apart from a zero weight.
		return rows.isEmpty() ? new DTODouble(-1, 0, 0) : new DTODouble(DbUtils.asLong(rows.get(0)[0]), 0, DbUtils.asDouble(rows.get(0)[1]));
	}

	/** The lines of the customer's tickets of the status and kind up to the invoice date that are not invoiced (of the business unit when given). */
	public ArrayList<WeighingTicketLine> getLinesToInvoice(long customerID, long statusID, boolean soil, long invoiceBusinessUnitID, Date invoiceDate,
			boolean fromProcess) throws ServerArchipelException {
		// The placeholders bind in order: customer, status, 'Y' or 'N' for soil, the business unit
		// twice, then the date. With a unit of 0 or less, "? <= 0" is true and every unit matches;
		// with 7, only unit 7 matches. Rows come ordered by ticket, then by line sequence.
		return new ArrayList<>(select("select WTL.WEIGHINGTICKETLINE_ID, " + columnsOf("WTL") + " from WEIGHINGTICKETLINE WTL, WEIGHINGTICKET WT"
				+ " where WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID and WT.CUSTOMER_ID = ? and WT.STATUS_ID = ? and WT.SOILTICKET = ?"
				+ " and (? <= 0 or WT.INVOICEBUSINESSUNIT_ID = ?) and WT.WEIGHINGDATE <= ? and WT.INVOICEHEADER_ID is null and WT.CANCELTIMESTAMP is null"
				+ " order by WTL.WEIGHINGTICKET_ID, WTL.SEQUENCENUMBER", null, customerID, statusID, soil ? "Y" : "N", invoiceBusinessUnitID,
				invoiceBusinessUnitID, invoiceDate));
	}

	/** The columns of SELECT after the ID, prefixed with the alias. */
	private static String columnsOf(String alias) {
		// Takes the text between the leading ID column and " from ", for example
		// "WEIGHINGTICKET_ID, SEQUENCENUMBER, …".
		String cols = SELECT.substring("select WEIGHINGTICKETLINE_ID, ".length(), SELECT.indexOf(" from "));
		// Prefixes the first column, and through replace every column after a ", ". Alias WTL
		// gives "WTL.WEIGHINGTICKET_ID, WTL.SEQUENCENUMBER, …", which keeps the joined query's
		// columns in the order readColumns expects.
		return alias + "." + cols.replace(", ", ", " + alias + ".");
	}

	/** Gives each ticket its lines, in their sequence. */
	public void fillLinesToInvoice(List<WeighingTicket> tickets, List<CustomerActivities> customerActivities, List<?> weighingCategoriesPerCustomer)
			throws ServerArchipelException {
		// A null list does nothing, and an empty list runs no query.
		if (tickets == null) {
			return;
		}
		for (WeighingTicket ticket : tickets) {
			// Runs one query per ticket; each ticket's list is replaced by its lines in
			// SEQUENCENUMBER order, empty when it has none.
			ticket.setLinesToInvoice(select(SELECT + " where WEIGHINGTICKET_ID = ? order by SEQUENCENUMBER", null, ticket.getID()));
		}
	}
}
