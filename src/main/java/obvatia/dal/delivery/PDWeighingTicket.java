/*
 * Maps WEIGHINGTICKET rows to WeighingTicket objects and back, and gathers the ticket queries used
 * for cleanup, cancelling, reprinting, corrections, exchange carts and invoicing. The inherited
 * machinery runs the statements set in the constructor and calls create, store and loadInfo with
 * them, while bindColumns and readColumns keep one column order for all three. Object queries go
 * through select, which binds positional parameters, or through selectWithCriteria, which binds a
 * condition's parameters before those of the selection criteria. Counts and single-column updates
 * go through DbUtils. The invoice link and the correction columns are not in SELECT or STORE, so
 * only the dedicated queries here read or write them.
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
import java.util.Collection;
import java.util.List;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeightInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link WeighingTicket} objects (table WEIGHINGTICKET).
 */
@Repository
public class PDWeighingTicket extends PersistenceDelegate<WeighingTicket> {

	/**
	 * Column 1 is always the ID, and readColumns reads columns 2 to 21 in exactly this order. A
	 * change here must be matched in the insert, the update and both column helpers.
	 */
	private static final String SELECT = "select WEIGHINGTICKET_ID, SOILTICKET, WEIGHINGDATE, STATUS_ID, ORIGIN, CREATIONTIMESTAMP, DAYNUMBER, DELIVERYDATE, CUSTOMER_ID, TICKETNUMBER, CANCELTIMESTAMP, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CREATIONWORKSTATION_ID, INTERNALPROCESSINGBU_ID, CREATIONSYSTEMUSERID, LASTINDATE, EMPLOYEE_ID, CANCELSYSTEMUSERID, SYSTEMUSER_ID, TIMESTAMP from WEIGHINGTICKET";

	public PDWeighingTicket() {
		TABLENAME = "WEIGHINGTICKET";
		TABLENAME_ID = "WEIGHINGTICKET_ID";
		LOAD = SELECT + " where WEIGHINGTICKET_ID = ?";
		// The insert names 21 columns, so getParams is given 21; the ID takes position 1 and
		// bindColumns fills positions 2 to 21.
		CREATE = "insert into WEIGHINGTICKET (WEIGHINGTICKET_ID, SOILTICKET, WEIGHINGDATE, STATUS_ID, ORIGIN, CREATIONTIMESTAMP, DAYNUMBER, DELIVERYDATE, CUSTOMER_ID, TICKETNUMBER, CANCELTIMESTAMP, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, CREATIONWORKSTATION_ID, INTERNALPROCESSINGBU_ID, CREATIONSYSTEMUSERID, LASTINDATE, EMPLOYEE_ID, CANCELSYSTEMUSERID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
		// The ID comes last, so store binds the 20 columns from position 1 and the ID at position
		// 21. INVOICEHEADER_ID is not listed, so a store never changes the invoice link.
		STORE = "update WEIGHINGTICKET set SOILTICKET = ?, WEIGHINGDATE = ?, STATUS_ID = ?, ORIGIN = ?, CREATIONTIMESTAMP = ?, DAYNUMBER = ?, DELIVERYDATE = ?, CUSTOMER_ID = ?, TICKETNUMBER = ?, CANCELTIMESTAMP = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, CREATIONWORKSTATION_ID = ?, INTERNALPROCESSINGBU_ID = ?, CREATIONSYSTEMUSERID = ?, LASTINDATE = ?, EMPLOYEE_ID = ?, CANCELSYSTEMUSERID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEIGHINGTICKET_ID = ?";
		REMOVE = "delete from WEIGHINGTICKET where WEIGHINGTICKET_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, WeighingTicket obj, long sysUserID, int idx) throws SQLException {
		// The kind is stored as "Y" for a soil ticket and "N" for a clean one, the same flags the
		// queries below compare against.
		stmt.setString(idx++, obj.isSoilTicket() ? "Y" : "N");
		stmt.setDate(idx++, obj.getWeighingDate());
		// setObject with Types.NUMERIC is used for links so that a null ID can be bound as SQL
		// NULL, which setLong cannot do.
		stmt.setObject(idx++, DbUtils.idOf(obj.getStatus()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getOrigin());
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setLong(idx++, obj.getTicketNumber());
		stmt.setTimestamp(idx++, obj.getCancelTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getProcessBU()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getInvoiceBU()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCreationWorkstation()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getInternalProcessingBu()), Types.NUMERIC);
		// The creating and cancelling user IDs are plain longs, so they are always bound as
		// numbers and never as NULL.
		stmt.setLong(idx++, obj.getCreationSystemUserID());
		stmt.setDate(idx++, obj.getLastInDate());
		stmt.setObject(idx++, DbUtils.idOf(obj.getEmployee()), Types.NUMERIC);
		stmt.setLong(idx++, obj.getCancelSystemUserID());
		// The row records the caller's user and the time of binding rather than the object's own
		// values; the object itself is not updated with them.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, WeighingTicket obj) throws SQLException {
		int idx = 2;
		// Any value other than "Y", NULL included, reads as a clean ticket.
		obj.setSoilTicket("Y".equals(rs.getString(idx++)));
		obj.setWeighingDate(rs.getDate(idx++));
		long statusID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is checked before each link. On NULL the setter is
		// skipped and the object keeps its own value.
		if (!rs.wasNull()) {
			obj.setStatus(new Status(statusID));
		}
		obj.setOrigin(rs.getInt(idx++));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setDayNumber(rs.getInt(idx++));
		obj.setDeliveryDate(rs.getDate(idx++));
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		obj.setTicketNumber(rs.getLong(idx++));
		obj.setCancelTimestamp(rs.getTimestamp(idx++));
		long processBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProcessBU(new BusinessUnit(processBUID));
		}
		long invoiceBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceBU(new BusinessUnit(invoiceBUID));
		}
		long creationWorkstationID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCreationWorkstation(new Workstation(creationWorkstationID));
		}
		long internalProcessingBuID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInternalProcessingBu(new BusinessUnit(internalProcessingBuID));
		}
		// Plain numeric columns have no null check, so NULL reads as 0.
		obj.setCreationSystemUserID(rs.getLong(idx++));
		obj.setLastInDate(rs.getDate(idx++));
		long employeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setEmployee(new Employee(employeeID));
		}
		obj.setCancelSystemUserID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, WeighingTicket obj, long sysUserID) throws Exception {
		// The ID is taken through getTableNextID and written into the object before the insert
		// runs, so the object holds it even if the insert fails.
		long id = getTableNextID(Transaction.getConnection(), "WEIGHINGTICKET");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WeighingTicket obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero row count means no row has the object's ID. It is raised as an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WeighingTicket obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("WEIGHINGTICKET " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The subquery is correlated through WEIGHINGTICKET.CUSTOMER_ID, which works because SELECT
	 * uses the table's own name without an alias. Every other property maps to null.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// the customer's number, of which the cancel and reprint selections give a range
		return "customernumber".equals(property) ? "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = WEIGHINGTICKET.CUSTOMER_ID)" : null;
	}

	@Override
	public List<WeighingTicket> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are handed on for binding only when they produced a where clause; tickets
		// come back in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by WEIGHINGTICKET_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<WeighingTicket> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingTicket> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				// Parameters are bound from position 1 in the order given. The callers here pass
				// either criteria or parameters, never both.
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingTicket obj = new WeighingTicket(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list holds only the rows read before
			// the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and the statement; the connection belongs to the transaction
			// and stays open.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The plant's tickets not processed yet (weighing ticket status below completed, WN 30) of weighing dates before the date, locked for update. */
	public List<WeighingTicket> getCollectionForCleanUpAndBlockForUpdate(Date date, long plantID) throws ServerArchipelException {
		// Status codes are compared as text, so codes 10 and 20 fall below '30'. The plant is
		// matched through the business units that belong to it, and for update locks the selected
		// rows for the rest of the current transaction.
		return select(SELECT + " where WEIGHINGDATE < ? and STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'WN' and S.CODE < '30')"
				+ " and PROCESSBUSINESSUNIT_ID in (select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ?) for update", null, date, plantID);
	}

	/** Whether the ticket is a transfer ticket (origin 3). */
	public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException {
		// Counting instead of loading means an unknown ticket ID simply answers false.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and ORIGIN = 3", weighingTicketID) > 0;
	}

	/** The tickets that the criteria select whose status code is one of the given ones. */
	public List<WeighingTicket> getCollectionForTSSearchField(SelectionCriteria sc, List<String> possibleStatuses) throws ServerArchipelException {
		// A null or empty list gives the always-true condition "1 = 1", so only the criteria
		// filter. Otherwise one mark is added per status code.
		String statusIn = possibleStatuses == null || possibleStatuses.isEmpty() ? "1 = 1" : "STATUS_ID in (select S.STATUS_ID from STATUS S where S.CODE in ("
				+ addMarksInSQLStatement(possibleStatuses.size()) + "))";
		List<Object> params = new ArrayList<>();
		// For an empty list nothing is added, so the number of marks and the number of parameters
		// stay equal.
		if (possibleStatuses != null) {
			params.addAll(possibleStatuses);
		}
		return selectWithCriteria(statusIn, params, sc);
	}

	/** Runs a select of the condition with its parameters, and of the criteria when given (bound after the parameters). */
	private List<WeighingTicket> selectWithCriteria(String condition, List<Object> params, SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = sc != null ? getSQLWhere(sc) : null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<WeighingTicket> result = new ArrayList<>();
		try {
			// The criteria are wrapped in brackets so that an or inside them cannot escape the
			// leading condition. Results are in ticket-number order, unlike getCollection.
			stmt = con.prepareStatement(SELECT + " where " + condition + (sqlWhere != null ? " and (" + sqlWhere + ")" : "") + " order by TICKETNUMBER");
			DbUtils.bind(stmt, params.toArray());
			if (sqlWhere != null) {
				// The condition's marks come first in the statement, so the criteria are bound
				// after them. With two status codes, for example, the criteria start at position
				// 3.
				doBindVariables(params.size() + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WeighingTicket obj = new WeighingTicket(rs.getLong(1));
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

	/** The tickets of weighing dates up to the date of the kinds and states asked (status codes 10/20 in progress, 30 processed, 99 cancelled). */
	public List<WeighingTicket> getWeighingTicketsForCleanUp(boolean soil, boolean clean, boolean processed, boolean inProgress, boolean cancelled,
			Date date) throws ServerArchipelException {
		// Each requested state adds its codes; for example, processed and cancelled together give
		// ["30", "99"].
		List<String> codes = new ArrayList<>();
		if (inProgress) {
			codes.add("10");
			codes.add("20");
		}
		if (processed) {
			codes.add("30");
		}
		if (cancelled) {
			codes.add("99");
		}
		// With no state asked, or neither kind, no ticket can match, so an empty list is returned
		// without running a query.
		if (codes.isEmpty() || (!soil && !clean)) {
			return new ArrayList<>();
		}
		// Asking for both kinds means no kind filter; otherwise only soil ("Y") or only clean
		// ("N") tickets are kept.
		String kind = soil && clean ? "" : (soil ? " and SOILTICKET = 'Y'" : " and SOILTICKET = 'N'");
		// The parameters follow the order of the marks: status codes first, then the date. For the
		// example above this gives ["30", "99", date], and WEIGHINGDATE <= ? keeps tickets on that
		// date.
		List<Object> params = new ArrayList<>(codes);
		params.add(date);
		return selectWithCriteria("STATUS_ID in (select S.STATUS_ID from STATUS S where S.CODE in (" + addMarksInSQLStatement(codes.size()) + "))"
				+ kind + " and WEIGHINGDATE <= ?", params, null);
	}

	/** The tickets that the criteria select that are not cancelled nor invoiced; only those with zero weight lines when asked. */
	public List<WeighingTicket> getCollectionForCancel(SelectionCriteria sc, boolean onlyZeroWeights) throws ServerArchipelException {
		// The zero-weight filter rejects a ticket as soon as one of its lines has a net weight
		// (gross minus tare) other than 0; a ticket with no lines passes. The condition has no
		// marks, so the criteria are bound from position 1.
		return selectWithCriteria("CANCELTIMESTAMP is null and INVOICEHEADER_ID is null"
				+ (onlyZeroWeights ? " and not exists (select 1 from WEIGHINGTICKETLINE WTL where WTL.WEIGHINGTICKET_ID = WEIGHINGTICKET.WEIGHINGTICKET_ID"
						+ " and WTL.GROSSWEIGHT - WTL.TAREWEIGHT <> 0)" : ""), new ArrayList<>(), sc);
	}

	/** The tickets that the criteria select that are not cancelled. */
	public List<WeighingTicket> getCollectionForReprint(SelectionCriteria sc) throws ServerArchipelException {
		// Invoiced tickets are kept here, as long as they are not cancelled.
		return selectWithCriteria("CANCELTIMESTAMP is null", new ArrayList<>(), sc);
	}

	/** The line's ticket: the open ticket of the customer, kind and weighing date or a new one; the line is created on it. */
	public WeighingTicketLine existOrCreateWeighingTicketAndLine(WeighingTicketLine wtl) throws ServerArchipelException {
		WeighingTicket ticket = wtl.getWeighingTicket();
		// Open means neither cancelled nor invoiced. The customer, kind and weighing date come
		// from the ticket the line already holds.
		List<WeighingTicket> open = select(SELECT + " where CUSTOMER_ID = ? and SOILTICKET = ? and WEIGHINGDATE = ? and CANCELTIMESTAMP is null"
				+ " and INVOICEHEADER_ID is null order by WEIGHINGTICKET_ID", null, DbUtils.idOf(ticket.getCustomer()), ticket.isSoilTicket() ? "Y" : "N",
				ticket.getWeighingDate());
		if (open.isEmpty()) {
			// With no open ticket, the line's own ticket is inserted, which gives it its ID before
			// the line refers to it.
			create(ticket);
		} else {
			// Otherwise the line is moved to the open ticket with the lowest ID, and its own
			// ticket is not stored.
			wtl.setWeighingTicket(open.get(0));
		}
		// The line is created through the delegate registered for WeighingTicketLine, after its
		// ticket is settled.
		PersistenceDelegate.getPersistenceDelegateByPO(WeighingTicketLine.class).create(wtl);
		return wtl;
	}

	/** Whether the ticket is invoiced. */
	public boolean isTicketInvoiced(long weighingTicketID) throws ServerArchipelException {
		// Invoiced means INVOICEHEADER_ID is set; an unknown ID answers false.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and INVOICEHEADER_ID is not null", weighingTicketID) > 0;
	}

	/** Whether another correction than the given one already corrects the ticket (or delivery note). */
	public boolean isTicketAlreadyCorrected(long correctedID, long correctionTicketID, boolean isCorrectionForDeliveryNote) throws ServerArchipelException {
		// The flag chooses whether CORRECTEDPACKINGNOTE_ID or CORRECTEDTICKET_ID is compared, and
		// the given correction and cancelled ones are left out. Example: if ticket 7 is corrected
		// by 12, asking with correctionTicketID 12 answers false unless another live correction of
		// 7 exists.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET where " + (isCorrectionForDeliveryNote ? "CORRECTEDPACKINGNOTE_ID" : "CORRECTEDTICKET_ID")
				+ " = ? and WEIGHINGTICKET_ID <> ? and CANCELTIMESTAMP is null", correctedID, correctionTicketID) > 0;
	}

	/** The soil and clean weights of the containers of the customer's exchange carts, from their last tickets. */
	public List<WeightInfo> getWeightsForExchangeCart(long customerID) throws ServerArchipelException {
		List<WeightInfo> result = new ArrayList<>();
		// Net weight is gross minus tare per line. It is summed separately into soil and clean by
		// the ticket's kind, per container of the customer's exchange carts, over all tickets not
		// cancelled. Example: soil lines of 50−10 and 30−5 give a soil weight of 65.
		for (Object[] row : DbUtils.queryRows("select WTL.CONTAINER_ID, sum(case when WT.SOILTICKET = 'Y' then WTL.GROSSWEIGHT - WTL.TAREWEIGHT else 0 end),"
				+ " sum(case when WT.SOILTICKET = 'N' then WTL.GROSSWEIGHT - WTL.TAREWEIGHT else 0 end) from WEIGHINGTICKET WT, WEIGHINGTICKETLINE WTL, EXCHANGECART EC"
				+ " where WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID and EC.CONTAINER_ID = WTL.CONTAINER_ID and EC.CUSTOMER_ID = ? and WT.CANCELTIMESTAMP is null"
				+ " group by WTL.CONTAINER_ID", customerID)) {
			WeightInfo info = new WeightInfo();
			// Column 1 is the container ID, and columns 2 and 3 are the soil and clean sums,
			// converted through DbUtils.
			info.setContainerID(DbUtils.asLong(row[0]));
			info.setSoilWeight(DbUtils.asDouble(row[1]));
			info.setCleanWeight(DbUtils.asDouble(row[2]));
			result.add(info);
		}
		return result;
	}

	/** Cancels the tickets. */
	public void cancelWeighingTickets(long[] weighingTicketIDs) throws ServerArchipelException {
		// Each ID gets its own update with its own current time and the session's user, so the
		// timestamps within one call can differ slightly.
		for (long id : weighingTicketIDs) {
			DbUtils.update("update WEIGHINGTICKET set CANCELTIMESTAMP = ?, CANCELSYSTEMUSERID = ? where WEIGHINGTICKET_ID = ?",
					Timestamp.valueOf(LocalDateTime.now()), getSession().getSysUserProfile().getID(), id);
		}
	}

	/** Whether the customer has tickets of the weighing category up to the date that are not invoiced nor cancelled. */
	public boolean existsNotInvoicedWeighingTicket(long customerID, long weighingCategoryID, Date endDate, int invoiceMethod) throws ServerArchipelException {
		// The category is held by the lines, so a ticket counts if any of its lines has it; the
		// end date is inclusive.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET WT where WT.CUSTOMER_ID = ? and WT.WEIGHINGDATE <= ? and WT.INVOICEHEADER_ID is null"
				+ " and WT.CANCELTIMESTAMP is null and exists (select 1 from WEIGHINGTICKETLINE WTL where WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID"
				+ " and WTL.WEIGHINGCATEGORY_ID = ?)", customerID, endDate, weighingCategoryID) > 0;
	}

	/** Whether a clean return ticket (clean, origin 4) exists for the exchange cart's container. */
	public boolean existsCleanReturnWeighingTicket(ExchangeCart exchangeCart) throws ServerArchipelException {
		// The container is held by the lines, so a clean origin-4 ticket counts if any of its
		// lines uses the cart's container.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET WT, WEIGHINGTICKETLINE WTL where WTL.WEIGHINGTICKET_ID = WT.WEIGHINGTICKET_ID"
				+ " and WT.SOILTICKET = 'N' and WT.ORIGIN = 4 and WT.CANCELTIMESTAMP is null and WTL.CONTAINER_ID = ?", DbUtils.idOf(exchangeCart.getContainer())) > 0;
	}

	/** Whether the customer's ticket with the number is a clean ticket. */
	public boolean isCorrectionForCleanWeighingTicket(long ticketNumber, long customerID) throws ServerArchipelException {
		// Answers true if any ticket of that customer with the number is clean, cancelled ones
		// included.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET where TICKETNUMBER = ? and CUSTOMER_ID = ? and SOILTICKET = 'N'", ticketNumber, customerID) > 0;
	}

	/** Whether the ticket is processed (status code 30 or more) or cancelled. */
	public boolean isWeighingTicketProcessedOrCancelled(long weighingTicketID) throws ServerArchipelException {
		// The inner join with STATUS means a ticket without a status answers false even if it is
		// cancelled. Codes are compared as text, so '30' and '99' both count as processed.
		return DbUtils.queryLong(0, "select count(*) from WEIGHINGTICKET WT, STATUS S where S.STATUS_ID = WT.STATUS_ID and WT.WEIGHINGTICKET_ID = ?"
				+ " and (S.CODE >= '30' or WT.CANCELTIMESTAMP is not null)", weighingTicketID) > 0;
	}

	/** The customer's tickets of the status and kind between the dates that are not invoiced (of the invoice business unit when given). */
	public ArrayList<WeighingTicket> getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBusinessUnitID, Date startDate,
			Date endDate, boolean forecast, List<CustomerActivities> customerActivities) throws ServerArchipelException {
		// The business unit is bound twice: a value of 0 or less makes the first test true and
		// turns the filter off, while a positive value keeps only that unit. Example: 0 gives
		// every unit, 5 gives unit 5 only. Both dates are inclusive, and tickets come in date
		// order.
		return new ArrayList<>(select(SELECT + " where CUSTOMER_ID = ? and STATUS_ID = ? and SOILTICKET = ? and (? <= 0 or INVOICEBUSINESSUNIT_ID = ?)"
				+ " and WEIGHINGDATE between ? and ? and INVOICEHEADER_ID is null and CANCELTIMESTAMP is null order by WEIGHINGDATE", null,
				customerID, statusID, soil ? "Y" : "N", invoiceBusinessUnitID, invoiceBusinessUnitID, startDate, endDate));
	}

	/** The customer's tickets of the status and kind up to the invoice date that are not invoiced. */
	public ArrayList<WeighingTicket> getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBusinessUnitID, Date invoiceDate,
			boolean forecast, boolean fromProcess) throws ServerArchipelException {
		// Follows the same unit rule as the overload above, taking every ticket on or before the
		// invoice date.
		return new ArrayList<>(select(SELECT + " where CUSTOMER_ID = ? and STATUS_ID = ? and SOILTICKET = ? and (? <= 0 or INVOICEBUSINESSUNIT_ID = ?)"
				+ " and WEIGHINGDATE <= ? and INVOICEHEADER_ID is null and CANCELTIMESTAMP is null order by WEIGHINGDATE", null,
				customerID, statusID, soil ? "Y" : "N", invoiceBusinessUnitID, invoiceBusinessUnitID, invoiceDate));
	}

	/** The customer's correction tickets (origin) of the status and kind before the start date that are not invoiced. */
	public ArrayList<WeighingTicket> getOldNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBusinessUnitID, Date startDate,
			int origin) throws ServerArchipelException {
		// Unlike the overloads above, the date bound is strict, so tickets on the start date
		// itself are left out.
		return new ArrayList<>(select(SELECT + " where CUSTOMER_ID = ? and STATUS_ID = ? and SOILTICKET = ? and (? <= 0 or INVOICEBUSINESSUNIT_ID = ?)"
				+ " and WEIGHINGDATE < ? and ORIGIN = ? and INVOICEHEADER_ID is null and CANCELTIMESTAMP is null order by WEIGHINGDATE", null,
				customerID, statusID, soil ? "Y" : "N", invoiceBusinessUnitID, invoiceBusinessUnitID, startDate, origin));
	}

	/** Links the tickets to the invoice. */
	public void setWeighingTicketsToInvoiced(Collection<WeighingTicket> tickets, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (WeighingTicket ticket : tickets) {
			// One update runs per ticket and only the invoice link changes. The tickets in memory,
			// and the user and timestamp columns, stay as they were.
			DbUtils.update("update WEIGHINGTICKET set INVOICEHEADER_ID = ? where WEIGHINGTICKET_ID = ?", invoiceHeader.getID(), ticket.getID());
		}
	}

	/** Sets the status of the ticket. */
	public void updateWeighingTicketStatus(long weighingTicketID, long statusID) throws ServerArchipelException {
		// The new status is written without checking the current one.
		DbUtils.update("update WEIGHINGTICKET set STATUS_ID = ? where WEIGHINGTICKET_ID = ?", statusID, weighingTicketID);
	}
}
