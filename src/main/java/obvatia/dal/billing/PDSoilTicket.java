/*
 * Maps SoilTicket objects to rows of SOILTICKET. A ticket links to a customer, route control and
 * stop, and carries its number, a copy count and a processed flag. Generic reads and writes use
 * getCollectionWhere, readDataIntoObject and createOrStore in the column order the constructor's
 * statements fix. The other methods work on the table by direct SQL: they find route controls that
 * have no ticket, read how many copies to print, move tickets by number to another route control
 * and stop, and set the processed flag.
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
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists SoilTicket objects in SOILTICKET.
 */
@Repository
public class PDSoilTicket extends PersistenceDelegate<SoilTicket> {

	public PDSoilTicket() {
		TABLENAME = "SOILTICKET";
		TABLENAME_ID = "SOILTICKET_ID";
		// Eleven columns; CREATE uses getParams(11) to match, and readDataIntoObject and
		// createOrStore follow this order.
		TABLE_FIELDS = "SOILTICKET_ID, SOILTICKETNUMBER, CUSTOMER_LINK_ID, INVOICEDATE, ROUTECONTROL_ID, STOP_ID, ROUTESTOPNUMBER, NOSOILTICKETSFROMRS, PROCESSED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SOILTICKET (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		// The ID is the last marker of STORE, after the ten data columns.
		STORE = "update SOILTICKET set SOILTICKETNUMBER = ?, CUSTOMER_LINK_ID = ?, INVOICEDATE = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTESTOPNUMBER = ?, NOSOILTICKETSFROMRS = ?, PROCESSED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILTICKET_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from SOILTICKET where SOILTICKET_ID = ?";
		REMOVE = "delete from SOILTICKET where SOILTICKET_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILTICKET where SOILTICKET_ID = ? for update";
	}

	@Override
	public List<SoilTicket> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<SoilTicket> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<SoilTicket> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by SOILTICKET_ID keeps the result order stable between calls.
			String sql = "select " + TABLE_FIELDS + " from SOILTICKET" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SOILTICKET_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SoilTicket obj = new SoilTicket(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, SoilTicket obj, int idx) throws SQLException {
		// SOILTICKETNUMBER is read with getInt, so NULL becomes 0.
		obj.setSoilTicketNumber(rs.getInt(idx++));
		long customerID = rs.getLong(idx++);
		// wasNull after getLong turns a NULL link into a null object instead of an object with ID
		// 0.
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		obj.setInvoiceDate(rs.getDate(idx++));
		long routeControlID = rs.getLong(idx++);
		obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long stopID = rs.getLong(idx++);
		obj.setStop(rs.wasNull() ? null : new Stop(stopID));
		// Both counts are read with getInt, so NULL becomes 0 here, although getNoOfCopiesToPrint
		// treats a NULL copy count as 1.
		obj.setRouteStopNumber(rs.getInt(idx++));
		obj.setNoSoilTicketsFromRS(rs.getInt(idx++));
		// Only 'Y' reads as true; 'N', NULL or any other text reads as false, and createOrStore
		// writes back only 'Y' or 'N'.
		obj.setProcessed("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilTicket obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilTicket obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row has the ID, an SQLException with vendor code 1403 is thrown.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, SoilTicket obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or below gets the next one from getTableNextID before being bound as the
			// first marker.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "SOILTICKET"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setInt(idx++, obj.getSoilTicketNumber());
		// Null customer, route control and stop are written as NUMERIC NULL.
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		stmt.setDate(idx++, obj.getInvoiceDate());
		if (obj.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		}
		if (obj.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getStop().getID());
		}
		stmt.setInt(idx++, obj.getRouteStopNumber());
		stmt.setInt(idx++, obj.getNoSoilTicketsFromRS());
		// The boolean is stored as 'Y' or 'N', which readDataIntoObject turns back into true or
		// false.
		stmt.setString(idx++, obj.isProcessed() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp bound here is also set on the object after success, so both agree.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row throws SQLException 1403; an insert does not check the
		// count.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SoilTicket obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilTicket obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Properties not listed return null, and a null name throws NullPointerException from the
		// switch.
		switch (property) {
			case "ID": return "SOILTICKET_ID";
			case "soilTicketNumber": return "SOILTICKETNUMBER";
			case "customer": return "CUSTOMER_LINK_ID";
			case "invoiceDate": return "INVOICEDATE";
			case "routeControl": return "ROUTECONTROL_ID";
			case "stop": return "STOP_ID";
			case "routeStopNumber": return "ROUTESTOPNUMBER";
			case "noSoilTicketsFromRS": return "NOSOILTICKETSFROMRS";
			case "processed": return "PROCESSED";
			default: return null;
		}
	}

	/** The route controls among the IDs that have no soil ticket. */
	public List<RouteControl> getMissingSoilTicketRouteControls(List<Long> routeControlIDs) throws ServerArchipelException {
		List<RouteControl> result = new ArrayList<>();
		// Runs one count query per ID and keeps the input order. An ID given twice appears twice,
		// and an empty list returns an empty result without any query.
		for (Long id : routeControlIDs) {
			if (DbUtils.queryLong(0, "select count(*) from SOILTICKET where ROUTECONTROL_ID = ?", id) == 0) {
				RouteControl rc = new RouteControl(id);
				// Each route control without a ticket is fully loaded before it is added.
				genericLoadInfo(rc);
				result.add(rc);
			}
		}
		return result;
	}

	/** The number of soil tickets to print for the ticket's route stop. */
	public int getNoOfCopiesToPrint(long soilTicketID) throws ServerArchipelException {
		// coalesce turns a NULL NOSOILTICKETSFROMRS into 1, so a ticket without a stored count
		// prints one copy.
		return (int) DbUtils.queryLong(1, "select coalesce(NOSOILTICKETSFROMRS, 1) from SOILTICKET where SOILTICKET_ID = ?", soilTicketID);
	}

	/** Moves the soil ticket of the number to the route control and stop (null: none). */
	public void updateRouteControl(long soilTicketNumber, RouteControl routeControl, Stop stop) throws ServerArchipelException {
		// The match is on SOILTICKETNUMBER, not the ID, so every ticket with this number is moved;
		// SYSTEMUSER_ID and TIMESTAMP keep their values.
		DbUtils.update("update SOILTICKET set ROUTECONTROL_ID = ?, STOP_ID = ? where SOILTICKETNUMBER = ?", DbUtils.idOf(routeControl), DbUtils.idOf(stop), soilTicketNumber);
	}

	/** Marks the completed soil ticket as processed (its quantities were checked). */
	public void updateSoilReasonability(SoilTicket soilTicket) throws ServerArchipelException {
		// Only PROCESSED changes in the row, not the user or timestamp. The object is then set to
		// match, so no reload is needed.
		DbUtils.update("update SOILTICKET set PROCESSED = 'Y' where SOILTICKET_ID = ?", soilTicket.getID());
		soilTicket.setProcessed(true);
	}
}
