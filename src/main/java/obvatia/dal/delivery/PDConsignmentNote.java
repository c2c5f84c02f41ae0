/*
 * Maps CONSIGNMENTNOTE rows to ConsignmentNote objects for the inherited persistence cycle. It
 * adds queries that find notes by customer, route, route control or note number, read the products
 * on their packing notes, and list notes to send by e-mail. Writes bind through bindColumns and
 * reads go through readColumns, which share the column order of SELECT; references come back
 * holding only their ID until loadDetails fills status and customer. Ad hoc statements go through
 * the private queryValue and execute helpers or through DbUtils, all on the connection of the
 * current Transaction.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ConsignmentNote} objects (table CONSIGNMENTNOTE).
 */
@Repository
public class PDConsignmentNote extends PersistenceDelegate<ConsignmentNote> {

	/**
	 * Column 1 is the ID and column 2 the note number; readColumns reads columns 2 to 13 in this
	 * order.
	 */
	private static final String SELECT = "select CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID, STATUS_ID, EMPLOYEE_ID, REMARK, DELIVERYDATE, ROUTE_ID, STOPNUMBER, BUSINESSUNIT_ID, EXTERNALORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP from CONSIGNMENTNOTE";

	public PDConsignmentNote() {
		TABLENAME = "CONSIGNMENTNOTE";
		TABLENAME_ID = "CONSIGNMENTNOTE_ID";
		LOAD = SELECT + " where CONSIGNMENTNOTE_ID = ?";
		// 13 placeholders: the ID, then the 12 columns that bindColumns binds from index 2.
		CREATE = "insert into CONSIGNMENTNOTE (CONSIGNMENTNOTE_ID, CONSIGNMENTNOTENUMBER, CUSTOMER_ID, STATUS_ID, EMPLOYEE_ID, REMARK, DELIVERYDATE, ROUTE_ID, STOPNUMBER, BUSINESSUNIT_ID, EXTERNALORDERNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		// bindColumns fills the 12 set columns from index 1 and returns 13, the index of the ID.
		STORE = "update CONSIGNMENTNOTE set CONSIGNMENTNOTENUMBER = ?, CUSTOMER_ID = ?, STATUS_ID = ?, EMPLOYEE_ID = ?, REMARK = ?, DELIVERYDATE = ?, ROUTE_ID = ?, STOPNUMBER = ?, BUSINESSUNIT_ID = ?, EXTERNALORDERNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONSIGNMENTNOTE_ID = ?";
		REMOVE = "delete from CONSIGNMENTNOTE where CONSIGNMENTNOTE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ConsignmentNote obj, long sysUserID, int idx) throws SQLException {
		// Each reference is bound as its ID, or as a NUMERIC NULL when absent; the order must stay
		// that of SELECT.
		stmt.setLong(idx++, obj.getNoteNumber());
		if (obj.getCustomer() != null) {
			stmt.setLong(idx++, obj.getCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getStatus() != null) {
			stmt.setLong(idx++, obj.getStatus().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getEmployee() != null) {
			stmt.setLong(idx++, obj.getEmployee().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getRemark());
		stmt.setDate(idx++, obj.getDeliveryDate());
		if (obj.getRoute() != null) {
			stmt.setLong(idx++, obj.getRoute().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getStopNumber());
		if (obj.getBusinessUnit() != null) {
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getExternalOrderNumber());
		// The audit columns use the caller's user and the current time. Started at 2 this returns
		// 14, and started at 1 it returns 13.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ConsignmentNote obj) throws SQLException {
		// Starts at 2 because the caller reads column 1, the ID.
		int idx = 2;
		obj.setNoteNumber(rs.getLong(idx++));
		long customerID = rs.getLong(idx++);
		// wasNull tells a NULL reference apart from ID 0; on NULL the field is left as it was.
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long statusID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStatus(new Status(statusID));
		}
		long employeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setEmployee(new Employee(employeeID));
		}
		obj.setRemark(rs.getString(idx++));
		obj.setDeliveryDate(rs.getDate(idx++));
		long routeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRoute(new Route(routeID));
		}
		// STOPNUMBER has no NULL check and reads NULL as 0.
		obj.setStopNumber(rs.getInt(idx++));
		long businessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setBusinessUnit(new BusinessUnit(businessUnitID));
		}
		obj.setExternalOrderNumber(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
		// The next ID is fetched and set on the object before binding, so a failed insert still
		// leaves the ID on the object.
		long id = getTableNextID(Transaction.getConnection(), "CONSIGNMENTNOTE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ConsignmentNote obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row becomes an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The note's status (its code) and customer, which the client shows and sends back with the note. */
	@Override
	public void loadDetails(ConsignmentNote obj) throws ServerArchipelException {
		// readColumns creates both references holding only an ID, and genericLoadInfo loads the
		// rest. A null reference is skipped.
		if (obj.getStatus() != null) {
			genericLoadInfo(obj.getStatus());
		}
		if (obj.getCustomer() != null) {
			genericLoadInfo(obj.getCustomer());
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ConsignmentNote obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row throws NoDataFoundException. The caller's statement stays open; only
			// the result set is closed.
			if (!rs.next()) {
				throw new NoDataFoundException("CONSIGNMENTNOTE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ConsignmentNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// sc is bound only when it produced a where clause; the notes come in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CONSIGNMENTNOTE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<ConsignmentNote> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ConsignmentNote> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				// Criteria are bound before the positional params; each caller here uses only one
				// of them.
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ConsignmentNote obj = new ConsignmentNote(rs.getLong(1));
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

	/** The first column of the first row of the query with the given parameters, or null. */
	private Object queryValue(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Returns null both when there is no row and when the first column is NULL, so callers
			// cannot tell the two apart.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only after an exception was passed to the handler.
		return null;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			// Returns the affected row count. The 0 below is returned after a handled exception,
			// which is the same value as an update that matched nothing.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/** Detaches the packing notes from the consignment note; the caller sets its status. */
	public void cancelConsignmentNote(long consignmentNoteID) throws ServerArchipelException {
		// Only the packing notes change; the consignment note row itself, with its status, is not
		// touched here.
		execute("update PACKINGNOTE set CONSIGNMENTNOTE_ID = null where CONSIGNMENTNOTE_ID = ?", consignmentNoteID);
	}

	/**
	 * Sets the status CN/40 (cancelled) on the consignment notes of the route and delivery date that
	 * no packing note refers to.
	 */
	public void cancelEmptyConsNotesBelongingToRoute(long routeID, Date deliveryDate) throws ServerArchipelException {
		// The status comes from a scalar subquery on type CN and code 40. If no such status
		// exists, STATUS_ID is set to NULL, and more than one such row makes the update fail.
		// Notes that still have a packing note keep their status.
		execute("update CONSIGNMENTNOTE CN set CN.STATUS_ID = (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'CN' and S.CODE = '40')"
				+ " where CN.ROUTE_ID = ? and CN.DELIVERYDATE = ?"
				+ " and not exists (select 1 from PACKINGNOTE PN where PN.CONSIGNMENTNOTE_ID = CN.CONSIGNMENTNOTE_ID)",
				routeID, deliveryDate);
	}

	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(Date deliveryDate, long customerID, String minBU, String maxBU,
			String cnReference) throws ServerArchipelException {
		// A null or empty reference means no filter on EXTERNALORDERNUMBER.
		boolean withReference = cnReference != null && !cnReference.isEmpty();
		// The parameter arrays follow the placeholder order: date, customer, the minimum and
		// maximum code for BU_RANGE, then the reference. The array is passed as the varargs
		// itself.
		return select(SELECT + " where DELIVERYDATE = ? and CUSTOMER_ID = ?" + BU_RANGE
				+ (withReference ? " and EXTERNALORDERNUMBER = ?" : "") + " order by CONSIGNMENTNOTENUMBER", null,
				withReference ? new Object[] { deliveryDate, customerID, minBU, maxBU, cnReference }
						: new Object[] { deliveryDate, customerID, minBU, maxBU });
	}

	/** The consignment notes of the delivery date on the routes with a route number in the range. */
	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, int fromRoute, int toRoute, String minBU, String maxBU)
			throws ServerArchipelException {
		// Route numbers are compared with between, so both ends are included: 3 and 5 give routes
		// 3, 4 and 5.
		return select(SELECT + " where DELIVERYDATE = ? and ROUTE_ID in (select R.ROUTE_ID from ROUTE R where R.ROUTENUMBER between ? and ?)"
				+ BU_RANGE + " order by CONSIGNMENTNOTENUMBER", null, deliveryDate, fromRoute, toRoute, minBU, maxBU);
	}

	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, long routeID, String minBU, String maxBU)
			throws ServerArchipelException {
		// Matches one route by ID; the business unit codes are bound last, for BU_RANGE.
		return select(SELECT + " where DELIVERYDATE = ? and ROUTE_ID = ?" + BU_RANGE + " order by CONSIGNMENTNOTENUMBER", null,
				deliveryDate, routeID, minBU, maxBU);
	}

	/** The numbers of the consignment notes of the packing notes of the route control. */
	public List<Long> getConsignmentNotesForRouteControl(long routeControlID) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		// Loads whole notes and keeps only their numbers, in note number order. A note with
		// several packing notes of the route control appears once, because the in-subquery does
		// not repeat rows.
		for (ConsignmentNote note : select(SELECT + " where CONSIGNMENTNOTE_ID in (select PN.CONSIGNMENTNOTE_ID from PACKINGNOTE PN"
				+ " where PN.ROUTECONTROL_ID = ?) order by CONSIGNMENTNOTENUMBER", null, routeControlID)) {
			result.add(note.getNoteNumber());
		}
		return result;
	}

	/** The status ID of the consignment note with the number, or -1. */
	public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
		// If several notes share the number, the first row returned is used; no order is given.
		List<ConsignmentNote> notes = select(SELECT + " where CONSIGNMENTNOTENUMBER = ?", null, noteNumber);
		// -1 stands both for no note and for a note without a status.
		return notes.isEmpty() || notes.get(0).getStatus() == null ? -1 : notes.get(0).getStatus().getID();
	}

	/** The language code of the customer of the consignment note with the number, or null. */
	public String getLanguageCodeForConsignmentNote(long noteNumber) throws ServerArchipelException {
		// The joins are inner joins, so a note without a customer, or a customer without a
		// language, gives null just like a missing note.
		Object code = queryValue("select L.CODE from CONSIGNMENTNOTE CN join CUSTOMER C on C.CUSTOMER_ID = CN.CUSTOMER_ID"
				+ " join LANGUAGES L on L.LANGUAGE_ID = C.LANGUAGE_ID where CN.CONSIGNMENTNOTENUMBER = ?", noteNumber);
		return code == null ? null : code.toString();
	}

	/**
	 * The cleanroom batch and the invoice of the packing note of the consignment note; each is -1
	 * when there is none.
	 */
	public long[] hasCleanrommBatchPNAndInvoice(long consignmentNoteID) throws ServerArchipelException {
		// -1 in either slot means not found.
		long[] result = { -1, -1 };
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only packing notes with a cleanroom batch count. If several match, only the first
			// row read is used, in no set order.
			stmt = con.prepareStatement("select PN.CLEANROOMBATCH_ID, PN.INVOICEHEADER_ID from PACKINGNOTE PN where PN.CONSIGNMENTNOTE_ID = ?"
					+ " and PN.CLEANROOMBATCH_ID is not null");
			stmt.setLong(1, consignmentNoteID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The where clause rules out a NULL batch, so only the invoice needs a wasNull
				// check.
				result[0] = rs.getLong(1);
				long invoiceID = rs.getLong(2);
				result[1] = rs.wasNull() ? -1 : invoiceID;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Business unit code range condition; binds the minimum and maximum code. */
	private static final String BU_RANGE = " and BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.CODE between ? and ?)";

	/** The products delivered on the consignment note's packing notes, per product, size and finishing method, in packing sequence. */
	public List<obvatia.dto.product.DTOProductForConsNote> getAllProductsOnConsignmentNote(long consignmentNoteID) throws ServerArchipelException {
		List<obvatia.dto.product.DTOProductForConsNote> result = new ArrayList<>();
		// Lines are grouped per product, size definition and finishing method, with NULL amounts
		// counted as 0; custom code, description and put-up type take the minimum over the group.
		// order by 6, 1, 2, 3 sorts on the packing sequence, then product, size and finishing
		// method.
		for (Object[] row : DbUtils.queryRows("select PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID, sum(nvl(PNL.DELIVEREDAMOUNT, 0)), sum(nvl(PNL.DELIVEREDCOGQTY, 0)),"
				+ " min(nvl(P.PACKINGSEQUENCE, 0)), min(PNL.CUSTOMCODE), min(PNL.CUSTOMDESC), min(nvl(PNL.PUTUPTYPE, 0)) from PACKINGNOTELINE PNL, PACKINGNOTE PN, PRODUCT P"
				+ " where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and P.PRODUCT_ID = PNL.PRODUCT_ID and PN.CONSIGNMENTNOTE_ID = ?"
				+ " group by PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID order by 6, 1, 2, 3", consignmentNoteID)) {
			obvatia.dto.product.DTOProductForConsNote dto = new obvatia.dto.product.DTOProductForConsNote();
			// The DTO's ID is the product ID.
			dto.setID(DbUtils.asLong(row[0]));
			// A NULL size definition or finishing method stays null instead of becoming a
			// reference to ID 0.
			dto.setSizeDefinition(row[1] == null ? null : new obvatia.bl.product.SizeDefinition(DbUtils.asLong(row[1])));
			dto.setFinishingMethod(row[2] == null ? null : new obvatia.bl.product.FinishingMethod(DbUtils.asLong(row[2])));
			dto.setDeliveredQty((int) DbUtils.asLong(row[3]));
			dto.setDeliveredCogQty((int) DbUtils.asLong(row[4]));
			dto.setProductPackingSeq((int) DbUtils.asLong(row[5]));
			dto.setPlpcCustomCode((String) row[6]);
			dto.setPlpcCustomDesc((String) row[7]);
			dto.setProductPutUpType((int) DbUtils.asLong(row[8]));
			result.add(dto);
		}
		return result;
	}

	/** The consignment notes of the plant's business units that are ready to be sent by e-mail (status 1), with the customer's consignment contact. */
	public List<obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity> getConsignmentNotesToBeSendByEmail(long plantID) throws ServerArchipelException {
		List<obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity> result = new ArrayList<>();
		// The left join keeps notes whose customer has no contact with CONSIGNMENTNOTELEVEL above
		// 0. A customer with several such contacts yields one entry per contact for the same note.
		for (Object[] row : DbUtils.queryRows("select CN.CONSIGNMENTNOTE_ID, CN.CONSIGNMENTNOTENUMBER, C.CUSTOMERNUMBER, C.NAME, CP.CONTACTPERSONNUMBER, CP.LASTNAME, CP.EMAIL"
				+ " from CONSIGNMENTNOTE CN join CUSTOMER C on C.CUSTOMER_ID = CN.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = CN.BUSINESSUNIT_ID"
				+ " left join CONTACTPERSON CP on CP.CUSTOMER_ID = C.CUSTOMER_ID and CP.CONSIGNMENTNOTELEVEL > 0 where BU.PLANT_ID = ? and CN.EMAILSTATUS = 1"
				+ " order by CN.CONSIGNMENTNOTENUMBER", plantID)) {
			// The flag before the last argument is true only when the contact has an e-mail
			// address; the address is NULL for notes without a matching contact.
			result.add(new obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2]),
					(String) row[3], DbUtils.asLong(row[4]), (String) row[5], (String) row[6], row[6] != null, 0));
		}
		return result;
	}
}
