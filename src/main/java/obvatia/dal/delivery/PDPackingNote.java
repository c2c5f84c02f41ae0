/*
 * Maps packing notes to and from the PACKINGNOTE table, and offers the targeted queries and
 * updates that the delivery, routing, scanning, invoicing and export code runs against that table.
 * Every full row goes through one column order: SELECT reads 63 table columns plus four joined
 * values, bindColumns writes them for CREATE and STORE, and readColumns turns them back into a
 * note, so these three must change together. The many finder and updater methods build their SQL
 * as strings and run it through the small helpers select, notes, queryValue, exists, longValue,
 * ids and execute. All of these use the connection from Transaction.getConnection(), so they join
 * the caller's transaction and never commit on their own. Statuses are matched inside the SQL by
 * type PN and code through STATUS_PN. A note's lines and containers are written by their own
 * delegates after the note is created or stored.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNote} objects (table PACKINGNOTE).
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	/**
	 * The column order here is a contract. Column 1 is the ID, which the callers read themselves.
	 * Columns 2 to 63 are read by readColumns in this exact order. joined() appends four scalar
	 * subqueries as columns 64 to 67.
	 */
	private static final String SELECT = "select PACKINGNOTE_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, REMARK, REFERENCENUMBER, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NOTENUMBER, ORIGIN, STATUS_ID, PRODUCTIONDATE, ORIGINALDATE, WEEK, DAYNUMBER, YEAR, SEQUENCENUMBER, OCCUPANCY, ROUTECONTROL_ID, ROUTE_ID, STOP_ID, STOPNUMBER, CONSIGNMENTNOTE_ID, CUSTOMER_ID, PNREMARK, INPROCESSATWORKSTATION_ID, PARKEDBYEMPLOYEE_ID, CORRECTEDNOTENUMBER, BULKPACKINGNOTE_ID, CONTAINERSCANTIMESTAMP, PARENTPACKINGNOTE_ID, EMPLOYEE_ID, DEPARTMENT_ID, ENDDATEFORUSE, INPROCESSSTARTTIMESTAMP, CLEANRETURN, FREEOFCHARGEREASON_ID, CREATIONTIMESTAMP, PRICESCALCULATED, EMAILMAYBESENT, EMAILSTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, CORRECTCONSIGNMENTNOTE, CORRECTIONFORNOTE_ID, INTERNALPROCESSINGBU_ID, DEADLINE, FOLLOWUPFORREJECTNOTE_ID, CLEANROOMBATCH, NUMBEROFCOLLI, NOOFINVOICEHEADERIDS, INVOICESTATUS, INVOICEHEADER_ID, NOOFLOCKERS, STRAIGHTEVENRETURN, CREATIONSYSTEMUSER_ID, SALESNOTE, SHOWONINVOICEAPPENDIX, DELIVERYNOTEREMARK_ID, SYSTEMUSER_ID, TIMESTAMP" + joined("PACKINGNOTE") + " from PACKINGNOTE";

	/** The number of the table's columns in SELECT, CREATE and STORE. */
	private static final int COLUMNS = 63;

	/** After the columns: the customer of the note's delivery point, the code of its status and the department and customer of its distribution point, which the notes' readers take from them. */
	private static String joined(String table) {
		// The table argument is the correlation name of the outer query: "PACKINGNOTE" for SELECT
		// and "PN" for SELECT_PN. Each scalar subquery yields NULL when nothing matches, and
		// readColumns tests for that with wasNull.
		return ", (select DP.CUSTOMER_ID from DELIVERYPOINT DP where DP.DELIVERYPOINT_ID = " + table + ".DELIVERYPOINT_ID), (select S.CODE from STATUS S where S.STATUS_ID = "
				+ table + ".STATUS_ID), (select D.DEPARTMENT_ID from DISTRIBUTIONPOINT D where D.DISTRIBUTIONPOINT_ID = " + table + ".DISTRIBUTIONPOINT_ID),"
				+ " (select DE.CUSTOMER_ID from DISTRIBUTIONPOINT D, DEPARTMENT DE where DE.DEPARTMENT_ID = D.DEPARTMENT_ID and D.DISTRIBUTIONPOINT_ID = "
				+ table + ".DISTRIBUTIONPOINT_ID)";
	}

	/**
	 * Fills the statement strings that create, store and loadInfo below bind against. Their
	 * placeholder order has to match bindColumns.
	 */
	public PDPackingNote() {
		TABLENAME = "PACKINGNOTE";
		TABLENAME_ID = "PACKINGNOTE_ID";
		// LOAD has a single placeholder for the ID, which loadInfo binds at index 1 before reading
		// the row with readColumns.
		LOAD = SELECT + " where PACKINGNOTE_ID = ?";
		// Locks the row and reads the audit pair that bindColumns always writes last: the system
		// user and the write time.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE where PACKINGNOTE_ID = ? for update";
		// There are 63 placeholders. create binds the new ID at 1, and bindColumns then fills 2 to
		// 63 and returns 64.
		CREATE = "insert into PACKINGNOTE (PACKINGNOTE_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, REMARK, REFERENCENUMBER, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NOTENUMBER, ORIGIN, STATUS_ID, PRODUCTIONDATE, ORIGINALDATE, WEEK, DAYNUMBER, YEAR, SEQUENCENUMBER, OCCUPANCY, ROUTECONTROL_ID, ROUTE_ID, STOP_ID, STOPNUMBER, CONSIGNMENTNOTE_ID, CUSTOMER_ID, PNREMARK, INPROCESSATWORKSTATION_ID, PARKEDBYEMPLOYEE_ID, CORRECTEDNOTENUMBER, BULKPACKINGNOTE_ID, CONTAINERSCANTIMESTAMP, PARENTPACKINGNOTE_ID, EMPLOYEE_ID, DEPARTMENT_ID, ENDDATEFORUSE, INPROCESSSTARTTIMESTAMP, CLEANRETURN, FREEOFCHARGEREASON_ID, CREATIONTIMESTAMP, PRICESCALCULATED, EMAILMAYBESENT, EMAILSTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, CORRECTCONSIGNMENTNOTE, CORRECTIONFORNOTE_ID, INTERNALPROCESSINGBU_ID, DEADLINE, FOLLOWUPFORREJECTNOTE_ID, CLEANROOMBATCH, NUMBEROFCOLLI, NOOFINVOICEHEADERIDS, INVOICESTATUS, INVOICEHEADER_ID, NOOFLOCKERS, STRAIGHTEVENRETURN, CREATIONSYSTEMUSER_ID, SALESNOTE, SHOWONINVOICEAPPENDIX, DELIVERYNOTEREMARK_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(COLUMNS) + ")";
		// The 62 assignments come first and the ID is last. store starts bindColumns at 1, gets 63
		// back and binds the ID there.
		STORE = "update PACKINGNOTE set DELIVERYDATE = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, TRANSPORTARTICLE_ID = ?, REMARK = ?, REFERENCENUMBER = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, NOTENUMBER = ?, ORIGIN = ?, STATUS_ID = ?, PRODUCTIONDATE = ?, ORIGINALDATE = ?, WEEK = ?, DAYNUMBER = ?, YEAR = ?, SEQUENCENUMBER = ?, OCCUPANCY = ?, ROUTECONTROL_ID = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?, CONSIGNMENTNOTE_ID = ?, CUSTOMER_ID = ?, PNREMARK = ?, INPROCESSATWORKSTATION_ID = ?, PARKEDBYEMPLOYEE_ID = ?, CORRECTEDNOTENUMBER = ?, BULKPACKINGNOTE_ID = ?, CONTAINERSCANTIMESTAMP = ?, PARENTPACKINGNOTE_ID = ?, EMPLOYEE_ID = ?, DEPARTMENT_ID = ?, ENDDATEFORUSE = ?, INPROCESSSTARTTIMESTAMP = ?, CLEANRETURN = ?, FREEOFCHARGEREASON_ID = ?, CREATIONTIMESTAMP = ?, PRICESCALCULATED = ?, EMAILMAYBESENT = ?, EMAILSTATUS = ?, TOTALAMOUNT = ?, TOTALAMOUNTEXCLUDINGVAT = ?, CORRECTCONSIGNMENTNOTE = ?, CORRECTIONFORNOTE_ID = ?, INTERNALPROCESSINGBU_ID = ?, DEADLINE = ?, FOLLOWUPFORREJECTNOTE_ID = ?, CLEANROOMBATCH = ?, NUMBEROFCOLLI = ?, NOOFINVOICEHEADERIDS = ?, INVOICESTATUS = ?, INVOICEHEADER_ID = ?, NOOFLOCKERS = ?, STRAIGHTEVENRETURN = ?, CREATIONSYSTEMUSER_ID = ?, SALESNOTE = ?, SHOWONINVOICEAPPENDIX = ?, DELIVERYNOTEREMARK_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?";
		REMOVE = "delete from PACKINGNOTE where PACKINGNOTE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNote obj, long sysUserID, int idx) throws SQLException {
		stmt.setDate(idx++, obj.getDeliveryDate());
		if (obj.getDistributionPoint() != null) {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		} else {
			// The NULL is given the NUMERIC type because there is no value from which the driver
			// could infer the column type.
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDeliveryPoint() != null) {
			stmt.setLong(idx++, obj.getDeliveryPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getPlantDepartment() != null) {
			stmt.setLong(idx++, obj.getPlantDepartment().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getTransportArticle() != null) {
			stmt.setLong(idx++, obj.getTransportArticle().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getRemark());
		stmt.setString(idx++, obj.getReferenceNumber());
		if (obj.getProcessBU() != null) {
			stmt.setLong(idx++, obj.getProcessBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getInvoiceBU() != null) {
			stmt.setLong(idx++, obj.getInvoiceBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Primitive numbers such as the note number, origin and week are written as they are, so 0
		// is stored as 0 and not as NULL.
		stmt.setLong(idx++, obj.getNoteNumber());
		stmt.setInt(idx++, obj.getOrigin());
		if (obj.getStatus() != null) {
			stmt.setLong(idx++, obj.getStatus().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getProductionDate());
		stmt.setDate(idx++, obj.getOriginalDate());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setInt(idx++, obj.getYear());
		// The sequence number is bound as a byte and the occupancy as a short, so only Java's
		// ranges of -128..127 and -32768..32767 can reach these columns from here.
		stmt.setByte(idx++, obj.getSequenceNumber());
		stmt.setShort(idx++, obj.getOccupancy());
		if (obj.getRouteControl() != null) {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getRoute() != null) {
			stmt.setLong(idx++, obj.getRoute().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getStop() != null) {
			stmt.setLong(idx++, obj.getStop().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getStopNumber());
		// A consignment note ID of 0 means that there is none and is written as NULL. Reading it
		// back with getLong turns that NULL into 0 again, so the value survives the round trip.
		stmt.setObject(idx++, obj.getConsignmentNoteID() != 0 ? obj.getConsignmentNoteID() : null, Types.NUMERIC);
		if (obj.getCustomer() != null) {
			stmt.setLong(idx++, obj.getCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getPnRemark());
		if (obj.getInProcessAtWorkStation() != null) {
			stmt.setLong(idx++, obj.getInProcessAtWorkStation().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getParkedByEmployee() != null) {
			stmt.setLong(idx++, obj.getParkedByEmployee().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setLong(idx++, obj.getCorrectedNoteNumber());
		// Here any value of 0 or less means that there is no bulk note. Both 0 and -1 are written
		// as NULL and read back as 0.
		stmt.setObject(idx++, obj.getBulkPackingNoteID() > 0 ? obj.getBulkPackingNoteID() : null, Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getContainerScanTimestamp());
		if (obj.getParentPackingNote() != null) {
			stmt.setLong(idx++, obj.getParentPackingNote().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getEmployee() != null) {
			stmt.setLong(idx++, obj.getEmployee().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDepartment() != null) {
			stmt.setLong(idx++, obj.getDepartment().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getEndDateForUse());
		stmt.setTimestamp(idx++, obj.getInProcessStartTimestamp());
		// Booleans are stored as 'Y' or 'N'. readColumns treats every other value, NULL included,
		// as false.
		stmt.setString(idx++, obj.isCleanReturn() ? "Y" : "N");
		if (obj.getFreeOfChargeReason() != null) {
			stmt.setLong(idx++, obj.getFreeOfChargeReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setString(idx++, obj.isPricesCalculated() ? "Y" : "N");
		stmt.setString(idx++, obj.isEmailMayBeSent() ? "Y" : "N");
		stmt.setInt(idx++, obj.getEmailStatus());
		stmt.setDouble(idx++, obj.getTotalAmount());
		stmt.setDouble(idx++, obj.getTotalAmountExcludingVat());
		stmt.setString(idx++, obj.isCorrectConsignmentNote() ? "Y" : "N");
		// The same rule as for the bulk note applies: a correction target of 0 or less is stored
		// as NULL.
		stmt.setObject(idx++, obj.getCorrectionForNoteID() > 0 ? obj.getCorrectionForNoteID() : null, Types.NUMERIC);
		if (obj.getInternalProcessingBU() != null) {
			stmt.setLong(idx++, obj.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The deadline is a time of day only, bound with setTime and read back with getTime.
		stmt.setTime(idx++, obj.getDeadline());
		// Unlike the ID fields around it, the reject follow-up ID is written as a plain long, so 0
		// is stored as 0.
		stmt.setLong(idx++, obj.getFollowUpForRejectNoteID());
		stmt.setString(idx++, obj.isCleanroomBatch() ? "Y" : "N");
		stmt.setLong(idx++, obj.getNumberOfColli());
		stmt.setInt(idx++, obj.getNoOfInvoiceHeaderIds());
		stmt.setInt(idx++, obj.getInvoiceStatus());
		if (obj.getInvoiceHeaderShortCut() != null) {
			stmt.setLong(idx++, obj.getInvoiceHeaderShortCut().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getNoOfLockers());
		stmt.setString(idx++, obj.isStraightEvenReturn() ? "Y" : "N");
		stmt.setLong(idx++, obj.getCreationSystemUserID());
		stmt.setString(idx++, obj.getSalesNote());
		stmt.setString(idx++, obj.isShowOnInvoiceAppendix() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryNoteRemark()));
		// The caller passes the system user, and the row's TIMESTAMP is taken from the JVM clock
		// in its default time zone at the moment of binding.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNote obj) throws SQLException {
		// Reading starts at 2 because column 1, the ID, is already known: loadInfo uses the
		// object's own ID, and select reads it to build the object.
		int idx = 2;
		obj.setDeliveryDate(rs.getDate(idx++));
		long distributionPointID = rs.getLong(idx++);
		// wasNull always refers to the column read last. Each test therefore has to follow its
		// getLong directly, before any other column is read.
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
			long dpDepartmentID = rs.getLong(COLUMNS + 3); // the distribution point's department and customer, which the cut-off date of a note's load sets
			// This test refers to column 66, the department, read just before. Without a
			// department, the customer in column 67 is never read, and the point keeps no
			// department.
			if (!rs.wasNull()) {
				obj.getDistributionPoint().setDepartment(new Department(dpDepartmentID));
				long dpCustomerID = rs.getLong(COLUMNS + 4);
				obj.getDistributionPoint().getDepartment().setCustomer(rs.wasNull() ? null : new Customer(dpCustomerID));
			}
		}
		long deliveryPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
			// Column 64 holds the customer of the delivery point, found by subquery. It is NULL
			// when the point has no customer, and then no Customer object is built.
			long customerID = rs.getLong(COLUMNS + 1);
			obj.getDeliveryPoint().setCustomer(rs.wasNull() ? null : new Customer(customerID));
		}
		long plantDepartmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
		}
		long transportArticleID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTransportArticle(new TransportArticle(transportArticleID));
		}
		obj.setRemark(rs.getString(idx++));
		obj.setReferenceNumber(rs.getString(idx++));
		long processBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProcessBU(new BusinessUnit(processBUID));
		}
		long invoiceBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceBU(new BusinessUnit(invoiceBUID));
		}
		obj.setNoteNumber(rs.getLong(idx++));
		obj.setOrigin(rs.getInt(idx++));
		long statusID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStatus(new Status(statusID));
			// The status type is set to PN without reading it, and the code comes from joined
			// column 65. The status object therefore carries its code without a second query.
			obj.getStatus().setStatusType("PN");
			obj.getStatus().setCode(rs.getString(COLUMNS + 2));
		}
		obj.setProductionDate(rs.getDate(idx++));
		obj.setOriginalDate(rs.getDate(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setDayNumber(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setSequenceNumber(rs.getByte(idx++));
		obj.setOccupancy(rs.getShort(idx++));
		long routeControlID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRouteControl(new RouteControl(routeControlID));
		}
		long routeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRoute(new Route(routeID));
		}
		long stopID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStop(new Stop(stopID));
		}
		obj.setStopNumber(rs.getInt(idx++));
		// A NULL consignment note comes back as 0 from getLong, which is the same "none" value
		// that bindColumns turns back into NULL.
		obj.setConsignmentNoteID(rs.getLong(idx++));
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		obj.setPnRemark(rs.getString(idx++));
		long inProcessAtWorkStationID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInProcessAtWorkStation(new Workstation(inProcessAtWorkStationID));
		}
		long parkedByEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setParkedByEmployee(new Employee(parkedByEmployeeID));
		}
		obj.setCorrectedNoteNumber(rs.getLong(idx++));
		// A NULL bulk note ID reads as 0, the same as none, because bindColumns only writes IDs
		// greater than 0.
		obj.setBulkPackingNoteID(rs.getLong(idx++));
		obj.setContainerScanTimestamp(rs.getTimestamp(idx++));
		long parentPackingNoteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setParentPackingNote(new PackingNote(parentPackingNoteID));
		}
		long employeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setEmployee(new Employee(employeeID));
		}
		long departmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDepartment(new Department(departmentID));
		}
		obj.setEndDateForUse(rs.getDate(idx++));
		obj.setInProcessStartTimestamp(rs.getTimestamp(idx++));
		// A NULL flag compares unequal to "Y", so it reads as false.
		obj.setCleanReturn("Y".equals(rs.getString(idx++)));
		long freeOfChargeReasonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
		}
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setPricesCalculated("Y".equals(rs.getString(idx++)));
		obj.setEmailMayBeSent("Y".equals(rs.getString(idx++)));
		obj.setEmailStatus(rs.getInt(idx++));
		obj.setTotalAmount(rs.getDouble(idx++));
		obj.setTotalAmountExcludingVat(rs.getDouble(idx++));
		obj.setCorrectConsignmentNote("Y".equals(rs.getString(idx++)));
		obj.setCorrectionForNoteID(rs.getLong(idx++));
		long internalProcessingBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
		}
		obj.setDeadline(rs.getTime(idx++));
		obj.setFollowUpForRejectNoteID(rs.getLong(idx++));
		obj.setCleanroomBatch("Y".equals(rs.getString(idx++)));
		obj.setNumberOfColli(rs.getLong(idx++));
		obj.setNoOfInvoiceHeaderIds(rs.getInt(idx++));
		obj.setInvoiceStatus(rs.getInt(idx++));
		long invoiceHeaderShortCutID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceHeaderShortCut(new InvoiceHeader(invoiceHeaderShortCutID));
		}
		obj.setNoOfLockers(rs.getInt(idx++));
		obj.setStraightEvenReturn("Y".equals(rs.getString(idx++)));
		obj.setCreationSystemUserID(rs.getLong(idx++));
		obj.setSalesNote(rs.getString(idx++));
		obj.setShowOnInvoiceAppendix("Y".equals(rs.getString(idx++)));
		long deliveryNoteRemarkID = rs.getLong(idx++);
		// A NULL or non-positive remark ID gives no remark object at all, rather than an empty
		// one.
		obj.setDeliveryNoteRemark(deliveryNoteRemarkID > 0 ? new obvatia.bl.delivery.DeliveryNoteRemark(deliveryNoteRemarkID) : null);
		obj.setSystemUserID(rs.getLong(idx++));
		// TIMESTAMP is the last table column, 63, so the index is not advanced; the joined columns
		// are read by their fixed positions.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
		// The new ID is drawn on the transaction's connection before any binding happens. The
		// object gets that ID before the insert runs, so it carries the ID even if execute throws.
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTE");
		stmt.setLong(1, id);
		obj.setID(id);
		// Binding starts at 2 because index 1 holds the ID.
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means that the note is gone. This is reported as an SQLException with
		// empty message and SQL state and the vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** The note's lines (with their specials) and containers flagged for insert or update are written with it. */
	@Override
	protected void actionsAfterCreatePO(PackingNote obj) throws ServerArchipelException {
		// Creation and storing trigger the same follow-up writes, so a new note's lines and
		// containers are saved just like those of a stored note.
		actionsAfterStorePO(obj);
	}

	@Override
	protected void actionsAfterStorePO(PackingNote obj) throws ServerArchipelException {
		// Both calls use obj.getID(), which is the ID that create set on the object. Lines are
		// written before containers.
		pdPackingNoteLine.storeAll(obj.getID(), obj.getAllPackingNoteLines());
		pdPackingNoteContainer.storeAll(obj.getID(), obj.getAllPNContainers());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNote obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises NoDataFoundException and names the ID, so the object is
				// never left half filled.
				throw new NoDataFoundException("PACKINGNOTE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed here, because the statement was passed in by the
			// caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Without a WHERE fragment the criteria are not bound either, so their placeholders are
		// never expected. The rows come sorted by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<PackingNote> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// The criteria bind their own placeholders, while the extra params always start at
			// index 1. A call therefore passes either criteria or params, and every caller in this
			// class passes only one of them.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes a fresh note with the ID from column 1, and readColumns fills
				// the rest from column 2 on.
				PackingNote obj = new PackingNote(rs.getLong(1));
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
			// Only the first column of the first row is returned, as whatever object the driver
			// gives. Callers read numbers such as count(*) or max() through Number, and a missing
			// row gives null.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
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
			// This returns the number of rows the statement affected. The updaters here do not
			// check it, so a statement that matches no rows does nothing and says nothing.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}


	/** Statuses are looked up by type and code inside the SQL. */
	private static final String STATUS_PN = "(select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '%s')";

	/**
	 * Set by setter injection below. It writes and loads the note's containers in
	 * actionsAfterStorePO, getAllPNContainers and the container-loading readers.
	 */
	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDLanguage pdLanguage;

	/**
	 * Spring calls this setter when it wires the bean, before actionsAfterStorePO can use the line
	 * delegate.
	 */
	@org.springframework.beans.factory.annotation.Autowired
	public void setPdPackingNoteLine(PDPackingNoteLine pdPackingNoteLine) {
		this.pdPackingNoteLine = pdPackingNoteLine;
	}

	@org.springframework.beans.factory.annotation.Autowired
	public void setPdPackingNoteContainer(PDPackingNoteContainer pdPackingNoteContainer) {
		this.pdPackingNoteContainer = pdPackingNoteContainer;
	}

	private static String inList(List<?> ids) {
		// Three IDs give "(?, ?, ?)", to be bound in list order. An empty list gives "(null)", and
		// x in (null) is never true, so that list selects or changes nothing. The form x not in
		// (null) is never true either.
		return ids.isEmpty() ? "(null)" : "(" + getParams(ids.size()) + ")";
	}

	/**
	 * Collects column 1 of every row as a long. A NULL value would come back as 0 from getLong,
	 * which is why the callers filter out NULL where it matters.
	 */
	private List<Long> ids(String sqlStatement, Object... params) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Sets the number of colli of the packing note to the number of its containers. */
	public void autoAdjustNumberOfColli(long packingNoteID) throws ServerArchipelException {
		// The note's ID is bound twice: once for the count of its containers and once for the row
		// to update. A note without containers gets 0.
		execute("update PACKINGNOTE set NUMBEROFCOLLI = (select count(*) from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)"
				+ " where PACKINGNOTE_ID = ?", packingNoteID, packingNoteID);
	}

	public void updateNumberOfColli(PackingNote packingNote) throws ServerArchipelException {
		// Writes the count held in the object; it does not recount.
		execute("update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", packingNote.getNumberOfColli(), packingNote.getID());
	}

	public Date getDeliveryDate(long packingNoteID) throws ServerArchipelException {
		// There is no row when the ID is unknown, and queryValue then gives null, which is passed
		// on to DbUtils.asDate.
		return DbUtils.asDate(queryValue("select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID));
	}

	/** The next note number of the business unit, from its sequence SEQ_PACKINGNOTE_<code>, else from SEQ_PACKINGNOTENUMBER. */
	public long getNoteNumber(String businessUnitCode) throws ServerArchipelException {
		// The business unit code becomes part of a sequence name: code X1 gives
		// SEQ_PACKINGNOTE_X1. When that sequence does not exist, the shared sequence supplies the
		// number.
		String seqName = "SEQ_PACKINGNOTE_" + businessUnitCode;
		return existsSequence(seqName) ? getSequenceNextVal(seqName) : getSequenceNextVal("SEQ_PACKINGNOTENUMBER");
	}

	/** The packing note with the note number, with its lines' containers when asked; null when there is none. */
	public PackingNote getPackingNoteForResource(long noteNumber, boolean loadContainers) throws ServerArchipelException {
		// The query has no ORDER BY, so if several notes share a number, it is not fixed which one
		// is taken first.
		List<PackingNote> notes = select(SELECT + " where NOTENUMBER = ?", null, noteNumber);
		if (notes.isEmpty()) {
			return null;
		}
		PackingNote packingNote = notes.get(0);
		// what the note's resource reads of its links
		for (obvatia.bl.PersistentObject link : new obvatia.bl.PersistentObject[] {packingNote.getDeliveryPoint(), packingNote.getPlantDepartment(),
				packingNote.getInProcessAtWorkStation()}) {
			// Only links that are set and have a positive ID are loaded. Unset links stay null,
			// and ID-only stubs with ID 0 or less stay as stubs.
			if (link != null && link.getID() > 0) {
				genericLoad(link);
			}
		}
		// The distribution point is completed through its own delegate's loadRelatedInfo, not
		// through genericLoad like the other links.
		if (packingNote.getDistributionPoint() != null) {
			((obvatia.dal.customer.PDDistributionPoint) getPersistenceDelegateByPO(DistributionPoint.class)).loadRelatedInfo(packingNote.getDistributionPoint());
		}
		if (loadContainers) {
			// Containers cost one more query per note, so they are loaded only when the caller
			// asks for them.
			packingNote.setAllPNContainers(pdPackingNoteContainer.loadAll(packingNote.getID()));
		}
		return packingNote;
	}

	/** The containers of the packing note; with onlyWithContainer, only the entries that have a container. */
	public List<PackingNoteContainer> getAllPNContainers(long packingNoteID, boolean onlyWithContainer) throws ServerArchipelException {
		List<PackingNoteContainer> result = pdPackingNoteContainer.loadAll(packingNoteID);
		if (onlyWithContainer) {
			// Entries without a container object are dropped from the loaded list in memory; the
			// database is not touched.
			result.removeIf(pnc -> pnc.getContainer() == null);
		}
		return result;
	}

	/** Parks the packing note: it goes back to status PN/10 and is no longer in process at a workstation. */
	public void parkPackingNote(long packingNoteID) throws ServerArchipelException {
		// The parking employee is the employee of the session's system user, found by subquery. If
		// that user has no employee, the column becomes NULL.
		execute("update PACKINGNOTE set STATUS_ID = " + STATUS_PN.formatted("10") + ", INPROCESSATWORKSTATION_ID = null,"
				+ " PARKEDBYEMPLOYEE_ID = (select SU.EMPLOYEE_ID from SYSTEMUSER SU where SU.SYSTEMUSER_ID = ?) where PACKINGNOTE_ID = ?",
				getSysUserID(), packingNoteID);
	}

	/**
	 * Marks the packing note as in process at the workstation, or releases it; returns the
	 * workstation that now has it, or null.
	 */
	public Workstation updateInProcessAtWorkstation(long packingNoteID, long workstationID, boolean inProcess) throws ServerArchipelException {
		// Releasing clears both the workstation and the start time. Taking the note sets the given
		// workstation together with the current time.
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTTIMESTAMP = ? where PACKINGNOTE_ID = ?",
				inProcess ? workstationID : null, inProcess ? Timestamp.valueOf(LocalDateTime.now()) : null, packingNoteID);
		if (!inProcess) {
			return null;
		}
		// Only when the note is taken is the workstation loaded and returned.
		Workstation workstation = new Workstation(workstationID);
		genericLoad(workstation);
		return workstation;
	}

	/** Releases the notes from the workstation they are in process at. */
	public void unlockPNsInProcessAtWorkstation(List<Long> packingNoteIDs) throws ServerArchipelException {
		// The IDs are bound in list order into the IN list; an empty list changes nothing.
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = null, INPROCESSSTARTTIMESTAMP = null where PACKINGNOTE_ID in " + inList(packingNoteIDs),
				packingNoteIDs.toArray());
	}

	/** Releases the packing notes in process at the workstation. */
	public void unlockPNsInProcessAtWorkstation(long workstationID) throws ServerArchipelException {
		// This clears only the workstation link and leaves INPROCESSSTARTTIMESTAMP as it is.
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = null where INPROCESSATWORKSTATION_ID = ?", workstationID);
	}

	/** Sets the note's status; its new update info. */
	public obvatia.bl.POUpdateInfo updatePackingNoteStatus(long packingNoteID, long statusID) throws ServerArchipelException {
		// The same Timestamp is written to the row and returned, so the caller's update info
		// matches the stored TIMESTAMP exactly.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		execute("update PACKINGNOTE set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?",
				statusID, getSysUserID(), now, packingNoteID);
		return new obvatia.bl.POUpdateInfo(getSysUserID(), now);
	}

	public void updatePackingNoteStatusForList(List<Long> packingNoteIDs, long statusID) throws ServerArchipelException {
		// Each note is updated by its own statement, so each one gets its own write time.
		for (Long packingNoteID : packingNoteIDs) {
			updatePackingNoteStatus(packingNoteID, statusID);
		}
	}

	/** Puts the packing note in status PN/20 (in progress); its new update info. */
	public obvatia.bl.POUpdateInfo updatePackingNoteStatusInProgress(long packingNoteID) throws ServerArchipelException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// Works like updatePackingNoteStatus, with the target status looked up by code 20 inside
		// the SQL.
		execute("update PACKINGNOTE set STATUS_ID = " + STATUS_PN.formatted("20") + ", SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?", getSysUserID(), now,
				packingNoteID);
		return new obvatia.bl.POUpdateInfo(getSysUserID(), now);
	}

	public void updateEmployeeID(List<Long> packingNoteIDs, long employeeID) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			// Issues one update per ID; an empty list runs nothing.
			execute("update PACKINGNOTE set EMPLOYEE_ID = ? where PACKINGNOTE_ID = ?", employeeID, packingNoteID);
		}
	}

	public void updateEmailStatusInBatch(List<Long> packingNoteIDs, int emailStatus) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			execute("update PACKINGNOTE set EMAILSTATUS = ? where PACKINGNOTE_ID = ?", emailStatus, packingNoteID);
		}
	}

	/** The customer ID of the packing note, through its distribution point and department. */
	public long getCustomerForPackingNote(long packingNoteID) throws ServerArchipelException {
		// The inner joins require a distribution point and a department. If either is missing,
		// there is no row and the method returns -1.
		Object customerID = queryValue("select D.CUSTOMER_ID from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where PN.PACKINGNOTE_ID = ?", packingNoteID);
		return customerID == null ? -1 : ((Number) customerID).longValue();
	}

	/** The language of the customer of the packing note, or null. */
	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException {
		Object languageID = queryValue("select C.LANGUAGE_ID from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where PN.PACKINGNOTE_ID = ?",
				packingNoteID);
		if (languageID == null) {
			return null;
		}
		Language language = new Language(((Number) languageID).longValue());
		// The language is completed through pdLanguage before it is returned.
		pdLanguage.loadInfo(language);
		return language;
	}

	/** Whether a signature or a proof of visit was recorded for the packing note with the note number. */
	public boolean existsSignatureOrProofOfVisitForPN(long noteNumber) throws ServerArchipelException {
		// SIGNATURE_ID and PROOFOFVISIT are not among the SELECT columns; they are only tested
		// here. Every note with that number counts.
		Object count = queryValue("select count(*) from PACKINGNOTE where NOTENUMBER = ? and (SIGNATURE_ID is not null or PROOFOFVISIT = 'Y')", noteNumber);
		return count != null && ((Number) count).intValue() > 0;
	}

	/** The IDs of the packing notes of the route control. */
	public List<Long> getDeliveryNotesForRouteControl(long routeControlID) throws ServerArchipelException {
		return ids("select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? order by NOTENUMBER", routeControlID);
	}

	/** The packing note with the number and its bin notes (the notes it is parent of), for container packing. */
	public List<PackingNote> getPackingNotesForContainerPacking(long noteNumber) throws ServerArchipelException {
		// The number is bound twice: once to match the note itself and once to find the notes
		// whose parent carries that number.
		return select(SELECT + " where NOTENUMBER = ? or PARENTPACKINGNOTE_ID in (select P.PACKINGNOTE_ID from PACKINGNOTE P where P.NOTENUMBER = ?)"
				+ " order by NOTENUMBER", null, noteNumber, noteNumber);
	}

	/** Marks the packing note and the notes of its bulk note as in process at the session's workstation. */
	public void lockPNsForContainerPacking(long packingNoteID) throws ServerArchipelException {
		// The note itself, and every note whose bulk note is this one, are marked with the
		// session's workstation and the same start time.
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTTIMESTAMP = ? where PACKINGNOTE_ID = ? or BULKPACKINGNOTE_ID = ?",
				getSession().getWorkstationID(), Timestamp.valueOf(LocalDateTime.now()), packingNoteID, packingNoteID);
	}

	/** Gives the packing note the delivery date, route control, stop and stop number of the bulk packing note. */
	public void updatePackingNoteDeliveryDateAndRoute(long bulkPackingNoteID, long packingNoteID) throws ServerArchipelException {
		// The multi-column SET copies four values from the bulk note's row in one statement. The
		// bulk note's ID is bound first and the target note's ID second.
		execute("update PACKINGNOTE PN set (DELIVERYDATE, ROUTECONTROL_ID, STOP_ID, STOPNUMBER) ="
				+ " (select B.DELIVERYDATE, B.ROUTECONTROL_ID, B.STOP_ID, B.STOPNUMBER from PACKINGNOTE B where B.PACKINGNOTE_ID = ?)"
				+ " where PN.PACKINGNOTE_ID = ?", bulkPackingNoteID, packingNoteID);
	}

	/** The packing notes with their delivery point (ID and customer) and route control (ID, 0 when on no route). */
	public List<PackingNote> getPackingNotesWithDeliveryPoints(List<Long> packingNoteIDs) throws ServerArchipelException {
		List<PackingNote> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner join leaves out notes without a delivery point. nvl turns a missing route
			// control into 0.
			stmt = Transaction.getConnection().prepareStatement("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, DP.DELIVERYPOINT_ID, DP.CUSTOMER_ID, nvl(PN.ROUTECONTROL_ID, 0)"
					+ " from PACKINGNOTE PN join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID where PN.PACKINGNOTE_ID in " + inList(packingNoteIDs));
			for (int i = 0; i < packingNoteIDs.size(); i++) {
				stmt.setLong(i + 1, packingNoteIDs.get(i));
			}
			rs = stmt.executeQuery();
			Map<Long, DeliveryPoint> deliveryPoints = new HashMap<>();
			while (rs.next()) {
				PackingNote packingNote = new PackingNote(rs.getLong(1));
				packingNote.setNoteNumber(rs.getLong(2));
				packingNote.setRouteControl(new RouteControl(rs.getLong(5))); // 0: on no route
				long deliveryPointID = rs.getLong(3);
				long customerID = rs.getLong(4);
				// One object per delivery point, so the notes can be grouped on it.
				packingNote.setDeliveryPoint(deliveryPoints.computeIfAbsent(deliveryPointID, id -> {
					DeliveryPoint deliveryPoint = new DeliveryPoint(id);
					deliveryPoint.setCustomer(new Customer(customerID));
					return deliveryPoint;
				}));
				result.add(packingNote);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The other packing notes of the route control that share a container with the given notes. */
	public List<Long> getOtherPackingNotesLinkedToContainerAndRouteControl(List<Long> packingNoteIDs, long routeControlID) throws ServerArchipelException {
		// The parameters follow the three placeholder groups in the SQL: the IDs, then the route
		// control, then the IDs again. For IDs [5, 6] and route control 9 this gives [5, 6, 9, 5,
		// 6].
		List<Object> params = new ArrayList<>(packingNoteIDs);
		params.add(routeControlID);
		params.addAll(packingNoteIDs);
		return ids("select distinct PNC.PACKINGNOTE_ID from PACKINGNOTECONTAINER PNC where PNC.CONTAINER_ID in"
				+ " (select C.CONTAINER_ID from PACKINGNOTECONTAINER C where C.PACKINGNOTE_ID in " + inList(packingNoteIDs) + ")"
				+ " and PNC.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.ROUTECONTROL_ID = ?)"
				+ " and PNC.PACKINGNOTE_ID not in " + inList(packingNoteIDs), params.toArray());
	}

	/** Links the packing notes to the route control and stop. */
	public void linkPackingNotesToRouteAndStop(List<Long> packingNoteIDs, long routeControlID, Stop stop) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			// Without a stop, the route control is still set, while the stop and stop number
			// become NULL.
			execute("update PACKINGNOTE set ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ? where PACKINGNOTE_ID = ?",
					routeControlID, stop != null ? stop.getID() : null, stop != null ? stop.getStopNumber() : null, packingNoteID);
		}
	}

	public void unlinkPackingNoteFromRoute(List<Long> packingNoteIDs) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			// One update per note clears all three routing columns together.
			execute("update PACKINGNOTE set ROUTECONTROL_ID = null, STOP_ID = null, STOPNUMBER = null where PACKINGNOTE_ID = ?", packingNoteID);
		}
	}

	/** The IDs of the packing notes per stop, for the stops. */
	public Map<Long, List<Long>> getPackingNotesPerStop(List<Stop> stops) throws ServerArchipelException {
		Map<Long, List<Long>> result = new HashMap<>();
		for (Stop stop : stops) {
			// There is one query per stop. If the same stop ID appears twice, its entry is simply
			// overwritten with the same list.
			result.put(stop.getID(), getPackingNotesToMove(stop.getID()));
		}
		return result;
	}

	/** The IDs of the packing notes of the stop. */
	public List<Long> getPackingNotesToMove(long stopID) throws ServerArchipelException {
		return ids("select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ? order by NOTENUMBER", stopID);
	}

	/** Detaches the packing notes of the cancelled stop from it and its route control. */
	public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException {
		// Every note on the stop loses its stop and its route control in one statement.
		execute("update PACKINGNOTE set ROUTECONTROL_ID = null, STOP_ID = null, STOPNUMBER = null where STOP_ID = ?", stopID);
	}

	public void updatePackingNotesForCancelStop(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			updatePackingNotesForCancelStop(stop.getID());
		}
	}

	/**
	 * Moves the packing notes of a stop to the new stop of the destination route control, with the
	 * new delivery date; a stop number of 0 keeps the number of the new stop.
	 */
	public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl routeControl, int stopNumber, Date deliveryDate)
			throws ServerArchipelException {
		// The bind order is new stop, route control, date, stop number, new stop (for the
		// subquery), stop number, old stop. A stop number of 0 takes the new stop's STOPNUMBER,
		// while 4 sets 4.
		execute("update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, DELIVERYDATE = ?,"
				+ " STOPNUMBER = case when ? = 0 then (select S.STOPNUMBER from STOP S where S.STOP_ID = ?) else ? end where STOP_ID = ?",
				newStopID, routeControl != null ? routeControl.getID() : null, deliveryDate, stopNumber, newStopID, stopNumber, oldStopID);
	}

	public void updatePackingNotesForStopNumber(long stopID, int stopNumber) throws ServerArchipelException {
		execute("update PACKINGNOTE set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
	}

	public void updatePackingNoteWithStop(long packingNoteID, Stop stop) throws ServerArchipelException {
		// A stop without a route control writes NULL as the route control.
		execute("update PACKINGNOTE set STOP_ID = ?, STOPNUMBER = ?, ROUTECONTROL_ID = ? where PACKINGNOTE_ID = ?",
				stop.getID(), stop.getStopNumber(), stop.getRouteControl() != null ? stop.getRouteControl().getID() : null, packingNoteID);
	}

	/**
	 * Writes one line per processed packing note of the plant that is not exported yet (ExportDeliveryNotes.writeLineinLogs:
	 * delivery date, customer, reference, total amount, note number), also to the log. Returns the number of notes written.
	 */
	public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {
		long count = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The filter is processed (30), not exported yet, and processed by a business unit of
			// the plant. updateExportedPackingNotes uses the same filter, so calling it afterwards
			// marks the notes written here.
			stmt = Transaction.getConnection().prepareStatement("select PN.DELIVERYDATE, C.CUSTOMERNUMBER, C.LEGACYCUSTOMERNUMBER, PN.REFERENCENUMBER, PN.REMARK,"
					+ " PN.TOTALAMOUNT, PN.NOTENUMBER from PACKINGNOTE PN"
					+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
					+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID"
					+ " where BU.PLANT_ID = ? and PN.EXPORTED is null and PN.STATUS_ID = " + STATUS_PN.formatted("30")
					+ " order by PN.NOTENUMBER");
			stmt.setLong(1, plant.getID());
			rs = stmt.executeQuery();
			// The formatter gives month-day-year text with a four-digit year and is handed to the
			// line writer.
			java.time.format.DateTimeFormatter dateFormat = java.time.format.DateTimeFormatter.ofPattern("MM-dd-yyyy");
			while (rs.next()) {
				// Each row fills a throwaway note whose delivery point and customer carry only the
				// values that the line writer reads; none of them has an ID.
				PackingNote pn = new PackingNote();
				pn.setDeliveryDate(rs.getDate(1));
				Customer customer = new Customer();
				customer.setNumber(rs.getLong(2));
				customer.setLegacyCustomerNumber(rs.getString(3));
				DeliveryPoint deliveryPoint = new DeliveryPoint();
				deliveryPoint.setCustomer(customer);
				pn.setDeliveryPoint(deliveryPoint);
				pn.setReferenceNumber(rs.getString(4));
				pn.setRemark(rs.getString(5));
				pn.setTotalAmount(rs.getDouble(6));
				pn.setNoteNumber(rs.getLong(7));
				obvatia.bl.delivery.ExportDeliveryNotes.writeLineinLogs(dateFormat, pn, osw, log);
				// The count rises only after a line has been written, so it matches the number of
				// lines written.
				count++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	/** Marks the plant's processed packing notes as exported. */
	public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException {
		// All matching notes get the same export moment, taken when the statement is bound.
		execute("update PACKINGNOTE PN set EXPORTED = ? where PN.EXPORTED is null and PN.STATUS_ID = " + STATUS_PN.formatted("30")
				+ " and PN.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)",
				Timestamp.valueOf(LocalDateTime.now()), plant.getID());
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps a criteria property name to an SQL expression. The names are case-sensitive and mix
		// cases, and any unknown name gives null. The subqueries refer to the table name
		// PACKINGNOTE, so they fit SELECT but not SELECT_PN, whose alias is PN.
		switch (property) {
		case "origin":
			return "PACKINGNOTE.ORIGIN";
		case "statuscode":
			return "(select S.CODE from STATUS S where S.STATUS_ID = PACKINGNOTE.STATUS_ID)";
		case "bulkpackingnote":
			return "PACKINGNOTE.BULKPACKINGNOTE_ID";
		case "noteNumber":
			return "PACKINGNOTE.NOTENUMBER";
		case "deliveryDate":
			return "PACKINGNOTE.DELIVERYDATE";
		case "CONSIGNMENTNOTEID":
			return "PACKINGNOTE.CONSIGNMENTNOTE_ID";
		case "processBU":
			return "PACKINGNOTE.PROCESSBUSINESSUNIT_ID";
		case "statustype":
			return "(select S.STATUSTYPE from STATUS S where S.STATUS_ID = PACKINGNOTE.STATUS_ID)";
		case "routenumber":
			return "(select R.ROUTENUMBER from ROUTE R where R.ROUTE_ID = PACKINGNOTE.ROUTE_ID)";
		case "distributionpointnumber":
			return "(select DP.DISTRIBUTIONPOINTNUMBER from DISTRIBUTIONPOINT DP where DP.DISTRIBUTIONPOINT_ID = PACKINGNOTE.DISTRIBUTIONPOINT_ID)";
		case "customernumber":
			return "(select C.CUSTOMERNUMBER from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where DP.DISTRIBUTIONPOINT_ID = PACKINGNOTE.DISTRIBUTIONPOINT_ID"
					+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and C.CUSTOMER_ID = D.CUSTOMER_ID)";
		default:
			return null;
		}
	}

	/** The packing notes that match the criteria, with their containers when asked. */
	public List<PackingNote> getCollection(SelectionCriteria sc, boolean loadContainers) throws ServerArchipelException {
		List<PackingNote> result = getCollection(sc);
		if (loadContainers) {
			// Containers are loaded with one extra query per note.
			for (PackingNote packingNote : result) {
				packingNote.setAllPNContainers(pdPackingNoteContainer.loadAll(packingNote.getID()));
			}
		}
		return result;
	}

	/** The correction notes (origin 7) of the customer for the delivery date that are not on a consignment note yet. */
	public List<PackingNote> getNotesForBulkConsignment(long customerID, Date deliveryDate) throws ServerArchipelException {
		return select(SELECT + " where CUSTOMER_ID = ? and DELIVERYDATE = ? and CORRECTIONFORNOTE_ID > 0 and CONSIGNMENTNOTE_ID is null"
				+ " order by NOTENUMBER", null, customerID, deliveryDate);
	}

	/** Puts the packing notes on the consignment note. */
	public void setNotesForConsignment(List<PackingNote> packingNotes, long consignmentNoteID) throws ServerArchipelException {
		for (PackingNote packingNote : packingNotes) {
			// The row is updated first and then the in-memory note, so the object matches what was
			// written.
			execute("update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", consignmentNoteID, packingNote.getID());
			packingNote.setConsignmentNoteID(consignmentNoteID);
		}
	}

	public void updateNumberOfColli(List<Long> packingNoteIDs, long numberOfColli) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			// Every note gets the same colli count, each through its own update.
			execute("update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", numberOfColli, packingNoteID);
		}
	}

	// ---- the queries of the delivery manager, the scan and invoice generators ----

	private List<PackingNote> notes(String where, Object... params) throws ServerArchipelException {
		// The fragment comes right after " where ", so it may end with its own ORDER BY. The
		// params are bound by position.
		return select(SELECT + " where " + where, null, params);
	}

	private boolean exists(String sqlStatement, Object... params) throws ServerArchipelException {
		Object v = queryValue(sqlStatement, params);
		// Any positive number counts as true, which suits the count(*) queries. A missing row or a
		// NULL value counts as false.
		return v != null && ((Number) v).longValue() > 0;
	}

	private long longValue(long dflt, String sqlStatement, Object... params) throws ServerArchipelException {
		Object v = queryValue(sqlStatement, params);
		// The default covers both no row and a NULL value. max() over no matching rows gives NULL,
		// so a search for the latest open note returns -1.
		return v == null ? dflt : ((Number) v).longValue();
	}

	private static Object[] withIDs(List<?> ids, Object... before) {
		List<Object> all = new ArrayList<>(java.util.Arrays.asList(before));
		for (Object o : ids) {
			// The values passed before the list come first. Each list element then becomes an ID
			// if it is a persistent object or a DTONumber, and anything else is used as it is.
			all.add(o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : o instanceof obvatia.dto.DTONumber
					? ((obvatia.dto.DTONumber) o).getID() : o);
		}
		return all.toArray();
	}

	private static List<Long> routeControlIDs(List<RouteControl> rcs) {
		List<Long> ids = new ArrayList<>();
		rcs.forEach(rc -> ids.add(rc.getID()));
		return ids;
	}

	/** The lines of the route controls' open notes with a replacement quantity get it as automatic replacement, when they have none. */
	public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {
		List<Long> ids = routeControlIDs(rcList);
		// Only lines of open notes (status 10 or 20) on the route controls are changed, and only
		// where an automatic quantity is still 0 or NULL. An empty list changes nothing.
		execute("update PACKINGNOTELINE set AUTOREPLACEMENTQTY = REPLACEMENTQTY where nvl(REPLACEMENTQTY, 0) > 0 and nvl(AUTOREPLACEMENTQTY, 0) = 0 and PACKINGNOTE_ID in"
				+ " (select PACKINGNOTE_ID from PACKINGNOTE where STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20")
				+ ") and ROUTECONTROL_ID in " + inList(ids) + ")", ids.toArray());
	}

	/** Whether the note may be printed: not cancelled, and (unless no condition applies) with no bulk put-up line still unpacked (delivered 0). */
	public boolean canPrintPackingNote(long packingNoteID, boolean noConditionForBulkPutupItems) throws ServerArchipelException {
		// A cancelled note (40) can never be printed, and this is checked before the put-up
		// condition.
		if (exists("select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and STATUS_ID = " + String.format(STATUS_PN, "40"), packingNoteID)) {
			return false;
		}
		// Lines with a put-up type above 1 and a NULL or 0 delivered amount block printing, unless
		// the flag lifts the condition.
		return noConditionForBulkPutupItems || !exists("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and PUTUPTYPE > 1 and nvl(DELIVEREDAMOUNT, 0) = 0",
				packingNoteID);
	}

	/** Whether the note has a line of a wiper box product (product group code WIPERBOX, of the BDE or BNL variant). */
	public boolean containsWiperBox(long packingNoteID, boolean isBDE) throws ServerArchipelException {
		// The match is on the upper-cased product code. The BDE pattern also requires BDE
		// somewhere after WIPERBOX, so it matches fewer codes than the plain pattern.
		return exists("select count(*) from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and PNL.PACKINGNOTE_ID = ? and upper(P.CODE) like ?",
				packingNoteID, isBDE ? "%WIPERBOX%BDE%" : "%WIPERBOX%");
	}

	/** Whether the cart (container) is on a note that was not made by the exchange cart assistant (origin 17) and is not processed or cancelled. */
	public boolean existNonEcaPackingNotesForCart(long containerID) throws ServerArchipelException {
		// nvl makes a NULL origin count as "not 17", so notes without an origin block the cart as
		// well.
		return exists("select count(*) from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNC.CONTAINER_ID = ?"
				+ " and nvl(PN.ORIGIN, 0) <> 17 and PN.STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")", containerID);
	}

	/** For cancelling the stop: whether it has notes at all, and whether any of them is processed. */
	public List<Boolean> existNotesForCancelStop(long stopID) throws ServerArchipelException {
		// The result has two elements: index 0 says whether the stop has any notes, and index 1
		// whether any of them is processed (30).
		List<Boolean> result = new ArrayList<>();
		result.add(exists("select count(*) from PACKINGNOTE where STOP_ID = ?", stopID));
		result.add(exists("select count(*) from PACKINGNOTE where STOP_ID = ? and STATUS_ID = " + String.format(STATUS_PN, "30"), stopID));
		return result;
	}

	/** Whether another note of the same customer, delivery date and (when given) reference number is not processed or cancelled yet. */
	public boolean existOtherPNNotCompleted(long packingNoteID, String statusCode, String referenceNumber) throws ServerArchipelException {
		// The reference is bound twice. A null reference makes the cast test true and drops the
		// reference condition, while "R1" accepts only other notes with reference R1. The given
		// note itself is excluded.
		return exists("select count(*) from PACKINGNOTE O, PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and O.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID"
				+ " and O.CUSTOMER_ID = PN.CUSTOMER_ID and O.DELIVERYDATE = PN.DELIVERYDATE and (cast(? as varchar2(4000)) is null or O.REFERENCENUMBER = ?)"
				+ " and O.STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")", packingNoteID, referenceNumber, referenceNumber);
	}

	/** Whether the customer (department, when given) has bulk notes that other notes are linked to and that are not processed yet. */
	public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
		// A department ID of 0 or less matches any department. A note counts as a bulk note only
		// if another note names it in BULKPACKINGNOTE_ID.
		return exists("select count(*) from PACKINGNOTE B where B.CUSTOMER_ID = ? and (? <= 0 or B.DEPARTMENT_ID = ?) and B.STATUS_ID <> " + String.format(STATUS_PN, "30")
				+ " and exists (select 1 from PACKINGNOTE C where C.BULKPACKINGNOTE_ID = B.PACKINGNOTE_ID)", customerID, departmentID, departmentID);
	}

	/** Whether the distribution point has a generated (new, status 10) note for the delivery date. */
	public boolean existsNewPackingNoteforDistribPoint(long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		// Only notes in status 10 count; notes in progress do not.
		return exists("select count(*) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and STATUS_ID = " + String.format(STATUS_PN, "10"),
				distributionPointID, deliveryDate);
	}

	/** Whether the customer has a processed note up to the end date that is not invoiced yet (invoice status 0), of the washing category's lines when given. */
	public boolean existsNotInvoicedDeliveryNote(long customerID, long weighingCategoryID, Date endDate, int invoiceMethod) throws ServerArchipelException {
		// A weighing category of 0 or less removes the container condition. A NULL invoice status
		// counts as 0, that is, not invoiced.
		return exists("select count(*) from PACKINGNOTE PN where PN.CUSTOMER_ID = ? and PN.DELIVERYDATE <= ? and nvl(PN.INVOICESTATUS, 0) = 0 and PN.STATUS_ID = "
				+ String.format(STATUS_PN, "30") + " and (? <= 0 or exists (select 1 from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and PNC.WEIGHINGCATEGORY_ID = ?))", customerID, endDate, weighingCategoryID, weighingCategoryID);
	}

	/** The open (status 10/20) note of the distribution point for the plant department, or -1. */
	public long existsPackingNoteForDistribPoint(long plantDepartmentID, long distributionPointID) throws ServerArchipelException {
		// The highest matching ID is taken as the latest note. A plant department of 0 or less
		// matches any department.
		return longValue(-1, "select max(PACKINGNOTE_ID) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and (? <= 0 or PLANTDEPARTMENT_ID = ?) and STATUS_ID in ("
				+ String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")", distributionPointID, plantDepartmentID, plantDepartmentID);
	}

	/** The customer's open note of the date with a line of the product, size and finishing method, or null. */
	public PackingNote existsPackingnoteForPLPC(long customerID, Date deliveryDate, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// A size or finishing method of 0 or less matches any. Sorted by ID, the first note in the
		// list is the oldest match.
		List<PackingNote> list = notes("CUSTOMER_ID = ? and DELIVERYDATE = ? and STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20")
				+ ") and PACKINGNOTE_ID in (select PACKINGNOTE_ID from PACKINGNOTELINE where PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?)"
				+ " and (? <= 0 or FINISHINGMETHOD_ID = ?)) order by PACKINGNOTE_ID", customerID, deliveryDate, productID, sizeID, sizeID, finishingMethodID, finishingMethodID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The current status of each of the notes. */
	public java.util.HashMap<Long, Status> getActualStatusForPN(List<Long> packingNoteIDs) throws ServerArchipelException {
		java.util.HashMap<Long, Status> result = new java.util.HashMap<>();
		// Notes without a status fall out through the inner join and are absent from the map; a
		// note ID is never mapped to a null status.
		for (Object[] row : DbUtils.queryRows("select PN.PACKINGNOTE_ID, S.STATUS_ID, S.CODE from PACKINGNOTE PN, STATUS S where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID in "
				+ inList(packingNoteIDs), packingNoteIDs.toArray())) {
			Status status = new Status(DbUtils.asLong(row[1]));
			status.setCode((String) row[2]);
			result.put(DbUtils.asLong(row[0]), status);
		}
		return result;
	}

	/**
	 * The other notes on the containers of the notes that are on the original route control or are delivered from the minimum date on, per
	 * container ID code (as text).
	 */
	public Map<String, List<PackingNote>> getAdditionalPackingNoteContainers(List<Long> packingNoteIDs, long originalRouteControlID, Date minDeliveryDate)
			throws ServerArchipelException {
		Map<String, List<PackingNote>> result = new java.util.LinkedHashMap<>();
		// The bind order is the IDs, the IDs again, the route control and the date. The other
		// notes must share a container with the given ones, be notes other than those, and be on
		// the original route control or on or after the date.
		for (Object[] row : DbUtils.queryRows("select distinct C.PRIMARYID, O.PACKINGNOTE_ID from PACKINGNOTECONTAINER PNC, PACKINGNOTECONTAINER OC, PACKINGNOTE O, CONTAINER C"
				+ " where PNC.PACKINGNOTE_ID in " + inList(packingNoteIDs) + " and OC.CONTAINER_ID = PNC.CONTAINER_ID and O.PACKINGNOTE_ID = OC.PACKINGNOTE_ID"
				+ " and C.CONTAINER_ID = PNC.CONTAINER_ID and O.PACKINGNOTE_ID not in " + inList(packingNoteIDs) + " and (O.ROUTECONTROL_ID = ? or O.DELIVERYDATE >= ?)"
				+ " order by 1, 2", concat(packingNoteIDs.toArray(), packingNoteIDs.toArray(), new Object[] { originalRouteControlID, minDeliveryDate }))) {
			// The keys keep the query order by container code. Each other note costs one more load
			// query, and a note deleted in between would be added as null.
			result.computeIfAbsent(String.valueOf(row[0]), k -> new ArrayList<>()).add(load(DbUtils.asLong(row[1])));
		}
		return result;
	}

	private static Object[] concat(Object[]... parts) {
		List<Object> all = new ArrayList<>();
		for (Object[] p : parts) {
			all.addAll(java.util.Arrays.asList(p));
		}
		return all.toArray();
	}

	private PackingNote load(long id) throws ServerArchipelException {
		// Returns null for an unknown ID, and so also for -1, the "none" value of the longValue
		// lookups.
		List<PackingNote> list = notes("PACKINGNOTE_ID = ?", id);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The notes linked to the note: its parent, its children and the notes of its bulk note (and the note's own bulk children). */
	public List<PackingNote> getAllLinkedNotes(long packingNoteID) throws ServerArchipelException {
		// The same ID is bound five times. If the note has no parent or no bulk note, the
		// comparison with NULL matches nothing, and only its children or bulk children are found.
		return notes("PACKINGNOTE_ID <> ? and (PARENTPACKINGNOTE_ID = ? or BULKPACKINGNOTE_ID = ? or PACKINGNOTE_ID = (select PARENTPACKINGNOTE_ID from PACKINGNOTE"
				+ " where PACKINGNOTE_ID = ?) or BULKPACKINGNOTE_ID = (select BULKPACKINGNOTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?)) order by NOTENUMBER",
				packingNoteID, packingNoteID, packingNoteID, packingNoteID, packingNoteID);
	}

	private List<BagTag> bagTags(String where, Object... params) throws ServerArchipelException {
		List<BagTag> result = new ArrayList<>();
		// Bag tags are linked to notes through the same distribution point and a planned date
		// equal to the delivery date. DISTINCT drops repeats when several notes share both.
		for (Object[] row : DbUtils.queryRows("select distinct BT.BAGTAG_ID, BT.PRIMARYID, BT.DISTRIBUTIONPOINT_ID, BT.ROUTE_ID, BT.STOP_ID, BT.PLANNEDDELIVERYDATE, BT.STATUSCODE"
				+ " from BAGTAG BT, PACKINGNOTE PN where BT.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and BT.PLANNEDDELIVERYDATE = PN.DELIVERYDATE and " + where
				+ " order by BT.PRIMARYID", params)) {
			BagTag tag = new BagTag(DbUtils.asLong(row[0]));
			tag.setPrimaryID((String) row[1]);
			// NULL columns give null references instead of stubs with ID 0.
			tag.setDistributionPoint(row[2] == null ? null : new DistributionPoint(DbUtils.asLong(row[2])));
			tag.setRoute(row[3] == null ? null : new obvatia.bl.delivery.Route(DbUtils.asLong(row[3])));
			tag.setStop(row[4] == null ? null : new Stop(DbUtils.asLong(row[4])));
			tag.setPlannedDeliveryDate(DbUtils.asDate(row[5]));
			tag.setStatusCode((String) row[6]);
			result.add(tag);
		}
		return result;
	}

	/** The bag tags of the notes' distribution points for their delivery dates (only those not sorted yet when from the generation). */
	public List<BagTag> getBagTagsForPackingNotes(List<?> packingNoteIDs, boolean fromGeneration) throws ServerArchipelException {
		// Through withIDs, the list may hold Longs, persistent objects or DTONumbers. From the
		// generation, tags with a NULL SORTED flag count as not sorted and are kept.
		return bagTags("PN.PACKINGNOTE_ID in " + inList(packingNoteIDs) + (fromGeneration ? " and nvl(BT.SORTED, 'N') <> 'Y'" : ""), withIDs(packingNoteIDs));
	}

	/** The bag tags of the route controls' notes (of the plant departments between the codes). */
	public List<BagTag> getBagTagsForRouteControls(List<RouteControl> routeControls, String minPlantDep, String maxPlantDep) throws ServerArchipelException {
		List<Long> ids = routeControlIDs(routeControls);
		// Notes without a plant department always pass the code range. The two bounds are bound
		// after the route control IDs.
		return bagTags("PN.ROUTECONTROL_ID in " + inList(ids) + " and (PN.PLANTDEPARTMENT_ID is null or PN.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT"
				+ " where CODE between ? and ?))", concat(ids.toArray(), new Object[] { minPlantDep == null ? "" : minPlantDep, maxPlantDep == null ? "ZZZZZZZZZZ" : maxPlantDep }));
	}

	/** The bulk notes of the notes (their IDs). */
	public List<obvatia.dto.DTONumber> getBulkPackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		List<obvatia.dto.DTONumber> result = new ArrayList<>();
		// Notes without a bulk note are filtered out in SQL, because ids() would otherwise turn a
		// NULL into 0.
		for (Long id : ids("select distinct BULKPACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID is not null and PACKINGNOTE_ID in " + inList(packingNoteIDs),
				packingNoteIDs.toArray())) {
			result.add(new obvatia.dto.DTONumber(id));
		}
		return result;
	}

	/** The notes linked to the bulk notes. */
	public List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNoteIDs) throws ServerArchipelException {
		return ids("select PACKINGNOTE_ID from PACKINGNOTE where BULKPACKINGNOTE_ID in " + inList(bulkNoteIDs) + " order by 1", bulkNoteIDs.toArray());
	}

	/** The notes of the criteria that may be cancelled or reprinted: not cancelled, and not processed unless asked. */
	public List<PackingNote> getCollectionForCancel(SelectionCriteria sc, boolean alsoProcessed) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Cancelled notes (40) are always excluded and processed ones (30) unless asked. The
		// criteria follow with " and ", and their placeholders are the only ones in the statement.
		return select(SELECT + " where STATUS_ID <> " + String.format(STATUS_PN, "40") + (alsoProcessed ? "" : " and STATUS_ID <> " + String.format(STATUS_PN, "30"))
				+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by NOTENUMBER", sqlWhere != null ? sc : null);
	}

	/** The notes with a delivery date before the date in the statuses asked (processed 30, in progress 10/20, cancelled 40), for the clean-up. */
	public List<PackingNote> getCollectionForCleanUp(boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate, boolean bulk, boolean bin)
			throws ServerArchipelException {
		// The flags are bound as 1 or 0, and AND binds tighter than OR. Processed true with the
		// other two false keeps only status 30, and all three false keeps nothing. Bulk false
		// drops notes that others point to, and bin false drops origin 16, while a NULL origin
		// stays.
		return notes("DELIVERYDATE < ? and (? = 1 and STATUS_ID = " + String.format(STATUS_PN, "30") + " or ? = 1 and STATUS_ID in (" + String.format(STATUS_PN, "10") + ", "
				+ String.format(STATUS_PN, "20") + ") or ? = 1 and STATUS_ID = " + String.format(STATUS_PN, "40") + ") and (? = 1 or not exists (select 1 from PACKINGNOTE C"
				+ " where C.BULKPACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID)) and (? = 1 or nvl(ORIGIN, 0) <> 16) order by NOTENUMBER", deliveryDate, processed ? 1 : 0,
				inProgress ? 1 : 0, cancelled ? 1 : 0, bulk ? 1 : 0, bin ? 1 : 0);
	}

	/** The notes of sales orders (origin 5) of the criteria. */
	public List<PackingNote> getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The origin is a literal in the SQL, so criteria placeholders start at index 1.
		return select(SELECT + " where ORIGIN = 5" + (sqlWhere != null ? " and " + sqlWhere : "") + " order by NOTENUMBER", sqlWhere != null ? sc : null);
	}

	/** The delivery date of the latest processed note that the container is on, or null. */
	public Date getDeliveryDateOfLatestProcessedPackingNote(long containerID) throws ServerArchipelException {
		// max() gives NULL when the container is on no processed note, and the method then returns
		// null.
		return DbUtils.asDate(queryValue("select max(PN.DELIVERYDATE) from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and PNC.CONTAINER_ID = ? and PN.STATUS_ID = " + String.format(STATUS_PN, "30"), containerID));
	}

	/** The notes of the route control, by stop number (ascending or descending). */
	public List<Long> getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc) throws ServerArchipelException {
		// The sort direction is inserted as a literal, and notes on the same stop are sorted by
		// note number.
		return ids("select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? order by STOPNUMBER " + (sortAsc ? "asc" : "desc") + ", NOTENUMBER", routeControlID);
	}

	/**
	 * The processed notes that are ready to be sent by e-mail (e-mail status 1 and e-mail allowed; the given notes, else those of the plant's
	 * customers), with their customer and the department's contact person.
	 */
	public List<obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity> getDeliveryNotesToBeSendByEmail(long plantID, List<Long> packingNoteIDs)
			throws ServerArchipelException {
		// With no IDs the notes are selected by e-mail status 1 and plant, where a plant of 0 or
		// less means any, binding the plant twice. Given IDs select those notes whatever their
		// e-mail status, as long as they are processed.
		List<Long> given = packingNoteIDs == null ? new ArrayList<>() : packingNoteIDs;
		List<obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity> result = new ArrayList<>();
		// Notes without a customer drop out through the inner join. The left joins keep notes
		// without a department, contact person or business unit.
		for (Object[] row : DbUtils.queryRows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, C.CUSTOMERNUMBER, C.NAME, CP.CONTACTPERSONNUMBER, CP.LASTNAME, CP.EMAIL,"
				+ " PN.EMAILMAYBESENT, PN.ORIGIN from PACKINGNOTE PN join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID left join DEPARTMENT D on D.DEPARTMENT_ID = PN.DEPARTMENT_ID"
				+ " left join CONTACTPERSON CP on CP.CONTACTPERSON_ID = D.CONTACTPERSON_ID left join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID"
				+ " where PN.STATUS_ID = " + String.format(STATUS_PN, "30") + " and " + (given.isEmpty() ? "PN.EMAILSTATUS = 1 and (? <= 0 or BU.PLANT_ID = ?)"
						: "PN.PACKINGNOTE_ID in " + inList(given)) + " order by PN.NOTENUMBER", given.isEmpty() ? new Object[] { plantID, plantID } : given.toArray())) {
			result.add(new obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), DbUtils.asLong(row[2]),
					(String) row[3], DbUtils.asLong(row[4]), (String) row[5], (String) row[6], !"N".equals(row[7]), (int) DbUtils.asLong(row[8])));
		}
		return result;
	}

	/** The delivery point of the note (-1 when none). */
	public long getDeliveryPointID(long packingNoteID) throws ServerArchipelException {
		// A NULL delivery point and an unknown note both give -1.
		return longValue(-1, "select DELIVERYPOINT_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** The notes of the criteria (bulk notes only, when asked) as DTOs. */
	public List<obvatia.dto.delivery.DTOPackingNote> getDetailsCollection(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		List<obvatia.dto.delivery.DTOPackingNote> result = new ArrayList<>();
		// For non-bulk queries the "0 = 0" makes the WHERE clause always valid, so the criteria
		// can always follow with " and ".
		for (PackingNote pn : select(SELECT + " where " + (bulk ? "exists (select 1 from PACKINGNOTE C where C.BULKPACKINGNOTE_ID = PACKINGNOTE.PACKINGNOTE_ID)" : "0 = 0")
				+ (sqlWhere != null ? " and " + sqlWhere : "") + " order by NOTENUMBER", sqlWhere != null ? sc : null)) {
			result.add(obvatia.dto.delivery.DTOPackingNoteAssembler.createDTOPackingNoteInfoForPrinting(pn));
		}
		return result;
	}

	/** The grid rows of the notes of the criteria (bulk notes only, when asked). */
	public List<?> dynamicGetCollection(SelectionCriteria sc, boolean bulk) throws ServerArchipelException {
		return getDetailsCollection(sc, bulk);
	}

	/** The notes of the criteria in the statuses (codes) and origins given (any when a list is empty). */
	public List<PackingNote> getDynamicCollectionForSearchField(SelectionCriteria sc, List<String> possibleStatuses, List<Integer> possibleOrigins)
			throws ServerArchipelException {
		// Status codes are resolved to IDs first. If no code exists, the list is empty and every
		// note is rejected below, whereas a null or empty code list accepts all.
		List<Long> statusIDs = possibleStatuses == null || possibleStatuses.isEmpty() ? null
				: ids("select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE in " + inList(possibleStatuses), possibleStatuses.toArray());
		List<PackingNote> result = new ArrayList<>();
		for (PackingNote pn : getCollection(sc)) {
			// The filtering happens in memory after all notes of the criteria have been loaded. A
			// note without a status fails whenever statuses are given.
			if ((statusIDs == null || pn.getStatus() != null && statusIDs.contains(pn.getStatus().getID()))
					&& (possibleOrigins == null || possibleOrigins.isEmpty() || possibleOrigins.contains(pn.getOrigin()))) {
				result.add(pn);
			}
		}
		return result;
	}

	/** The open note (status 10/20) made by the exchange cart assistant for the container, or -1. */
	public long getExistingPackingNoteIDForContainerScanECA(long containerID) throws ServerArchipelException {
		// Only origin 17 notes in status 10 or 20 count, and the latest of them is taken by ID.
		return longValue(-1, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNC.CONTAINER_ID = ?"
				+ " and PN.ORIGIN = 17 and PN.STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")", containerID);
	}

	/** The open note of the business unit, distribution point, route control (any when -1) and delivery date for the packing workstation, or -1. */
	public long getExistingPackingNoteforPackingTS(long businessUnitID, long distributionPointID, long routeControlID, Date deliveryDate) throws ServerArchipelException {
		// A route control of 0 or less matches any, and its value is bound twice.
		return longValue(-1, "select max(PACKINGNOTE_ID) from PACKINGNOTE where PROCESSBUSINESSUNIT_ID = ? and DISTRIBUTIONPOINT_ID = ? and (? <= 0 or ROUTECONTROL_ID = ?)"
				+ " and DELIVERYDATE = ? and STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")", businessUnitID,
				distributionPointID, routeControlID, routeControlID, deliveryDate);
	}

	/** The product, size and finishing method of the invoiced lines of the note (by number) whose customer product is billed by method 2. */
	public List<obvatia.dto.ProductSizeFMDTO> getInvoicedLinesWithBM2ForPN(long noteNumber) throws ServerArchipelException {
		List<obvatia.dto.ProductSizeFMDTO> result = new ArrayList<>();
		// DISTINCT keeps each product, size and finishing method once, however many invoiced lines
		// share them.
		for (Object[] row : DbUtils.queryRows("select distinct PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, PNL.FINISHINGMETHOD_ID from PACKINGNOTELINE PNL, PACKINGNOTE PN,"
				+ " PRODUCTLISTPERCUSTOMER PLPC where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.NOTENUMBER = ? and PNL.INVOICEHEADER_ID is not null"
				+ " and PLPC.PRODUCTLISTPERCUSTOMER_ID = PNL.PRODUCTLISTPERCUSTOMER_ID and PLPC.BILLINGMETHOD = 2", noteNumber)) {
			obvatia.dto.ProductSizeFMDTO dto = new obvatia.dto.ProductSizeFMDTO();
			dto.setProductID(DbUtils.asLong(row[0]));
			dto.setSizeDefinitionID(DbUtils.asLong(row[1]));
			dto.setFinishingMethodID(DbUtils.asLong(row[2]));
			result.add(dto);
		}
		return result;
	}

	/** The latest note of the distribution point, or null. */
	public PackingNote getLastNote(long distributionPointID) throws ServerArchipelException {
		// Without a note of the point, longValue gives -1, and load(-1) finds no row, so the
		// result is null.
		return load(longValue(-1, "select max(PACKINGNOTE_ID) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ?", distributionPointID));
	}

	/** The latest open note in process at the workstation (by code) of the business unit, or -1. */
	public long getLatestPNForPackingTS(String workstationCode, long businessUnitID) throws ServerArchipelException {
		// The workstation is matched by code through a join, and only open notes (10 or 20) of the
		// business unit count.
		return longValue(-1, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, WORKSTATION W where W.WORKSTATION_ID = PN.INPROCESSATWORKSTATION_ID and W.CODE = ?"
				+ " and PN.PROCESSBUSINESSUNIT_ID = ? and PN.STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")", workstationCode,
				businessUnitID);
	}

	/** The next open note after the note number (of the plant department, when given), or null. */
	public PackingNote getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
		// The notes are sorted ascending, so the first one is the closest open number above the
		// given one.
		List<PackingNote> list = notes("NOTENUMBER > ? and (? <= 0 or PLANTDEPARTMENT_ID = ?) and STATUS_ID in (" + String.format(STATUS_PN, "10") + ", "
				+ String.format(STATUS_PN, "20") + ") order by NOTENUMBER", noteNumber, plantDepartmentID, plantDepartmentID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The number of distinct delivery dates of the customer's invoiced notes in the period. */
	public long getNoOfDeliveryNoteDatesInvoicedInPeriod(long customerID, Date fromDate, Date toDate) throws ServerArchipelException {
		// Only invoiced notes count, meaning an invoice status above 0, and the date range
		// includes both ends.
		return longValue(0, "select count(distinct DELIVERYDATE) from PACKINGNOTE where CUSTOMER_ID = ? and DELIVERYDATE between ? and ? and nvl(INVOICESTATUS, 0) > 0",
				customerID, fromDate, toDate);
	}

	public List<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
		return getNotAssignedDelNotes(routeControl, tabNumber, false);
	}

	/**
	 * The notes of the route control's date and customers (stops) that are on no route control: tab 1 the open ones, tab 2 the processed ones,
	 * else all but the cancelled (and only processed ones when asked).
	 */
	public List<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber, boolean onlyProcessed) throws ServerArchipelException {
		// Tab 1 gives 10 and 20 even when onlyProcessed is set. Tab 2, or onlyProcessed on any
		// other tab, gives 30. Any other tab gives 10, 20 and 30.
		String status = tabNumber == 1 ? "(" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ")"
				: tabNumber == 2 || onlyProcessed ? "(" + String.format(STATUS_PN, "30") + ")" : "(" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20")
						+ ", " + String.format(STATUS_PN, "30") + ")";
		// The route control ID is bound twice: once for its driving date and once for the
		// customers on its stops, where a stop's linked customer takes the place of its own.
		List<PackingNote> notes = notes("ROUTECONTROL_ID is null and STATUS_ID in " + status + " and DELIVERYDATE = (select DRIVINGDATE from ROUTECONTROL where ROUTECONTROL_ID = ?)"
				+ " and CUSTOMER_ID in (select nvl(CUSTOMER_LINK_ID, CUSTOMER_ID) from STOP where ROUTECONTROL_ID = ?) order by NOTENUMBER", routeControl.getID(),
				routeControl.getID());
		for (PackingNote pn : notes) {
			if (pn.getStop() == null) { // on no route control yet: the stop of its customer on the route control
				// Each stopless note costs one query. pn.getCustomer() is set here because the IN
				// condition excludes a NULL customer. With no matching stop, the note gets a Stop
				// with ID 0.
				pn.setStop(new Stop(longValue(0, "select min(STOP_ID) from STOP where ROUTECONTROL_ID = ? and nvl(CUSTOMER_LINK_ID, CUSTOMER_ID) = ?",
						routeControl.getID(), pn.getCustomer().getID())));
			}
		}
		return notes;
	}

	/**
	 * Cuts SELECT before its first joined subquery and prefixes every column with PN.: "select
	 * PACKINGNOTE_ID, DELIVERYDATE" becomes "select PN.PACKINGNOTE_ID, PN.DELIVERYDATE". The
	 * joined values are then added for alias PN. The column order stays the same, so readColumns
	 * fits.
	 */
	private static final String SELECT_PN = SELECT.substring(0, SELECT.indexOf(", (select ")).replace("select ", "select PN.").replace(", ", ", PN.") + joined("PN")
			+ " from PACKINGNOTE PN";
	/**
	 * A note counts as not invoiced only with a 0 or NULL invoice status and no invoice header.
	 */
	private static final String NOT_INVOICED = "nvl(PN.INVOICESTATUS, 0) = 0 and PN.INVOICEHEADER_ID is null";

	/**
	 * The customer's notes in the status that are not invoiced, delivered in the period (from the start date, when given), of the invoice business
	 * unit (any when -1); without correction notes when asked. The direct-invoice, invoice type and forecast flags select no further here.
	 */
	public List<PackingNote> getNotInvoicedNotes(long customerID, long statusID, long invoiceBUID, Date startDate, Date endDate, boolean directInvDeliveries,
			boolean withoutCorrections, int invoiceType, boolean forecast) throws ServerArchipelException {
		// The cast lets a null start date drop the lower bound, and an invoice business unit of 0
		// or less matches any. The bind order is customer, status, business unit twice, start date
		// twice, end date.
		return select(SELECT_PN + " where PN.CUSTOMER_ID = ? and PN.STATUS_ID = ? and (? <= 0 or PN.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and (cast(? as date) is null or PN.DELIVERYDATE >= ?) and PN.DELIVERYDATE <= ? and " + NOT_INVOICED + (withoutCorrections ? " and PN.CORRECTIONFORNOTE_ID is null" : "")
				+ " order by PN.DELIVERYDATE, PN.NOTENUMBER", null, customerID, statusID, invoiceBUID, invoiceBUID, startDate, startDate, endDate);
	}

	public List<PackingNote> getNotInvoicedNotes(long customerID, long statusID, long invoiceBUID, Date startDate, Date endDate, boolean directInvDeliveries,
			boolean withoutCorrections, int invoiceType, boolean forecast, List<obvatia.bl.customer.CustomerActivities> activities) throws ServerArchipelException {
		return getNotInvoicedNotes(customerID, statusID, invoiceBUID, startDate, endDate, directInvDeliveries, withoutCorrections, invoiceType, forecast);
	}

	public List<PackingNote> getNotInvoicedNotes(long customerID, long statusID, long invoiceBUID, Date startDate, Date endDate, boolean directInvDeliveries,
			boolean withoutCorrections, int invoiceType, boolean forecast, boolean lineTypesDefined) throws ServerArchipelException {
		return getNotInvoicedNotes(customerID, statusID, invoiceBUID, startDate, endDate, directInvDeliveries, withoutCorrections, invoiceType, forecast);
	}

	public List<PackingNote> getNotInvoicedNotes(long customerID, long statusID, long invoiceBUID, Date startDate, Date endDate, boolean directInvDeliveries,
			boolean withoutCorrections, int invoiceType, boolean forecast, boolean lineTypesDefined, List<obvatia.bl.customer.CustomerActivities> activities)
			throws ServerArchipelException {
		return getNotInvoicedNotes(customerID, statusID, invoiceBUID, startDate, endDate, directInvDeliveries, withoutCorrections, invoiceType, forecast);
	}

	/** The customer's not invoiced notes in the status of the origin (3: correction notes), delivered from the start date on. */
	public List<PackingNote> getNotInvoicedNotes(long customerID, long statusID, long invoiceBUID, Date startDate, int origin, boolean onlyCorrections)
			throws ServerArchipelException {
		// The same filters apply as above, but with an origin instead of an end date.
		// onlyCorrections keeps only notes with CORRECTIONFORNOTE_ID set.
		return select(SELECT_PN + " where PN.CUSTOMER_ID = ? and PN.STATUS_ID = ? and (? <= 0 or PN.INVOICEBUSINESSUNIT_ID = ?)"
				+ " and (cast(? as date) is null or PN.DELIVERYDATE >= ?) and PN.ORIGIN = ? and " + NOT_INVOICED + (onlyCorrections ? " and PN.CORRECTIONFORNOTE_ID is not null" : "")
				+ " order by PN.DELIVERYDATE, PN.NOTENUMBER", null, customerID, statusID, invoiceBUID, invoiceBUID, startDate, startDate, origin);
	}

	public List<PackingNote> getNotInvoicedNotes(long customerID, long statusID, long invoiceBUID, Date startDate, int origin, boolean onlyCorrections,
			List<obvatia.bl.customer.CustomerActivities> activities) throws ServerArchipelException {
		return getNotInvoicedNotes(customerID, statusID, invoiceBUID, startDate, origin, onlyCorrections);
	}

	/** The customer's not invoiced notes in the statuses, delivered up to the invoice date, of the route control or of any other (of the business unit). */
	public List<PackingNote> getNotInvoicedNotesAlsoFromOtherRC(long customerID, List<Status> statuses, long businessUnitID, long routeControlID, Date invoiceDate,
			boolean b1, boolean b2, boolean b3, boolean b4, boolean fromProcess) throws ServerArchipelException {
		// The statuses become IDs; an empty list gives in (null) and no notes.
		List<Long> statusIDs = new ArrayList<>();
		statuses.forEach(s -> statusIDs.add(s.getID()));
		// Notes without a process business unit are included. The ORDER BY puts the given route
		// control's notes first, then the rest by date and number. Parameters: customer, status
		// IDs, business unit twice, invoice date, route control.
		return select(SELECT_PN + " where PN.CUSTOMER_ID = ? and PN.STATUS_ID in " + inList(statusIDs)
				+ " and (PN.PROCESSBUSINESSUNIT_ID is null or PN.PROCESSBUSINESSUNIT_ID = ? or PN.INVOICEBUSINESSUNIT_ID = ?) and PN.DELIVERYDATE <= ? and " + NOT_INVOICED
				+ " order by case when PN.ROUTECONTROL_ID = ? then 0 else 1 end, PN.DELIVERYDATE, PN.NOTENUMBER", null,
				concat(new Object[] { customerID }, statusIDs.toArray(), new Object[] { businessUnitID, businessUnitID, invoiceDate, routeControlID }));
	}

	/** The oldest cut-off date of the customer's activities of the note's customer, or null. */
	public Date getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
		// The earliest cut-off date over all activities of the note's customer; null when it has
		// none.
		return DbUtils.asDate(queryValue("select min(CA.CUTOFFDATE) from CUSTOMERACTIVITIES CA, PACKINGNOTE PN where CA.CUSTOMER_ID = PN.CUSTOMER_ID and PN.PACKINGNOTE_ID = ?",
				packingNoteID));
	}

	/** The open note with the number of the workstation's plant department (any when -1), or null. */
	public PackingNote getPNForCRBLWorkstationPlantDep(long noteNumber, long plantDepartmentID) throws ServerArchipelException {
		// A plant department of 0 or less matches any, and notes without a plant department always
		// match.
		List<PackingNote> list = notes("NOTENUMBER = ? and (? <= 0 or PLANTDEPARTMENT_ID is null or PLANTDEPARTMENT_ID = ?) and STATUS_ID in (" + String.format(STATUS_PN, "10")
				+ ", " + String.format(STATUS_PN, "20") + ")", noteNumber, plantDepartmentID, plantDepartmentID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The note with the number (with its containers when asked), or null. */
	public PackingNote getPackingNoteByNumber(long noteNumber, boolean loadContainers) throws ServerArchipelException {
		return getPackingNoteForResource(noteNumber, loadContainers);
	}

	/** The note's number and the number of its consignment note (0 when none). */
	public obvatia.rest.client.entities.ProcessPackingNoteResponse getPackingNoteDeliveryDetails(long packingNoteID) throws ServerArchipelException {
		obvatia.rest.client.entities.ProcessPackingNoteResponse response = new obvatia.rest.client.entities.ProcessPackingNoteResponse();
		response.setPackingNoteID(packingNoteID);
		// The left join keeps notes without a consignment note. If the note is unknown, there is
		// no row, and the response carries only the ID.
		for (Object[] row : DbUtils.queryRows("select PN.NOTENUMBER, CN.CONSIGNMENTNOTENUMBER from PACKINGNOTE PN left join CONSIGNMENTNOTE CN on CN.CONSIGNMENTNOTE_ID"
				+ " = PN.CONSIGNMENTNOTE_ID where PN.PACKINGNOTE_ID = ?", packingNoteID)) {
			response.setNoteNumber(DbUtils.asLong(row[0]));
			response.setConsignmentNoteNumber(DbUtils.asLong(row[1]));
		}
		return response;
	}

	/** The note with its lines, for the exchange cart assistant's print: its distribution point with department and customer, the lines' products and sizes. */
	public PackingNote getPackingNoteDetailsForECAPrint(long packingNoteID) throws ServerArchipelException {
		// The distribution point is loaded first, then its department and its customer, because
		// each step reads the object the previous one reached.
		PackingNote pn = load(packingNoteID);
		if (pn != null) {
			genericLoad(pn.getDistributionPoint(), DistributionPoint.class);
			genericLoad(pn.getDistributionPoint().getDepartment(), Department.class);
			genericLoad(pn.getDistributionPoint().getDepartment().getCustomer(), Customer.class);
			// The lines come from the line delegate and are copied into a new list before their
			// products and sizes are loaded.
			pn.setAllPackingNoteLines(new ArrayList<>(((PDPackingNoteLine) getPersistenceDelegateByPO(PackingNoteLine.class)).getPackingNoteLines(packingNoteID)));
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				genericLoad(pnl.getProduct(), obvatia.bl.product.Product.class);
				genericLoad(pnl.getSizeDefinition(), obvatia.bl.product.SizeDefinition.class);
			}
		}
		return pn;
	}

	/** The open note of the curtain's distribution point that curtain scans are registered on (the latest), or null. */
	public PackingNote getPackingNoteForRegisterUniqueCurtainScan(obvatia.bl.delivery.UniqueCurtain curtain) throws ServerArchipelException {
		// -1 for the plant department matches any, and when there is no open note load(-1) gives
		// null.
		return curtain.getDistributionPoint() == null ? null : load(existsPackingNoteForDistribPoint(-1L, curtain.getDistributionPoint().getID()));
	}

	/** The note of the invoice with the origin, or -1. */
	public long getPackingNoteIDForinvoiceAndOrigin(long invoiceHeaderID, int origin) throws ServerArchipelException {
		return longValue(-1, "select max(PACKINGNOTE_ID) from PACKINGNOTE where INVOICEHEADER_ID = ? and ORIGIN = ?", invoiceHeaderID, origin);
	}

	/** The open note of the distribution point (delivery point, business units, plant department; -1 any) and date, or -1. */
	public long getPackingNoteInProgress(long distributionPointID, long deliveryPointID, long processBUID, Date deliveryDate, long plantDepartmentID, long internalBUID,
			boolean inProgressOnly) throws ServerArchipelException {
		// Each optional filter takes 0 or less as "any" and is bound twice. inProgressOnly limits
		// the status to 20; otherwise 10 is accepted as well.
		return longValue(-1, "select max(PACKINGNOTE_ID) from PACKINGNOTE where DISTRIBUTIONPOINT_ID = ? and (? <= 0 or DELIVERYPOINT_ID = ?) and (? <= 0 or PROCESSBUSINESSUNIT_ID = ?)"
				+ " and DELIVERYDATE = ? and (? <= 0 or PLANTDEPARTMENT_ID = ?) and (? <= 0 or INTERNALPROCESSINGBU_ID = ?) and STATUS_ID in (" + String.format(STATUS_PN, "20")
				+ (inProgressOnly ? "" : ", " + String.format(STATUS_PN, "10")) + ")", distributionPointID, deliveryPointID, deliveryPointID, processBUID, processBUID,
				deliveryDate, plantDepartmentID, plantDepartmentID, internalBUID, internalBUID);
	}

	/** Whether the note has no lines, and whether all its products have a theoretical weight and a weighing category. */
	public obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO getPackingNoteLinesProductWeightDetails(long packingNoteID) throws ServerArchipelException {
		obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO dto = new obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO();
		// The checks are three separate counts. A note without lines reports true for both product
		// checks, because no product is missing anything.
		dto.setPackingNoteWithoutLines(!hasLines(packingNoteID));
		// A NULL or 0 theoretical weight counts as missing.
		dto.setTheoreticalWeightDefinedForAllProducts(!exists("select count(*) from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and PNL.PACKINGNOTE_ID = ?"
				+ " and nvl(P.THEORETICALWEIGHT, 0) = 0", packingNoteID));
		dto.setWeighingCategoryDefinedForAllProducts(!exists("select count(*) from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and PNL.PACKINGNOTE_ID = ?"
				+ " and P.WEIGHINGCATEGORY_ID is null", packingNoteID));
		return dto;
	}

	/** The notes of the criteria for the overview, newest first. */
	public List<PackingNote> getPackingNoteListForOverview(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The newest delivery date comes first, and within a date the highest note number.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by DELIVERYDATE desc, NOTENUMBER desc", sqlWhere != null ? sc : null);
	}

	/** The notes of the (test) invoices. */
	public List<Long> getPackingNotesForDeletedTestInvoices(List<obvatia.bl.billing.InvoiceHeader> invoices) throws ServerArchipelException {
		// The invoice IDs are bound twice, once for each branch. UNION removes repeats between
		// notes found through their lines and notes found through their header.
		return ids("select distinct PACKINGNOTE_ID from PACKINGNOTELINE where INVOICEHEADER_ID in " + inList(invoices) + " union select PACKINGNOTE_ID from PACKINGNOTE"
				+ " where INVOICEHEADER_ID in " + inList(invoices), concat(withIDs(invoices), withIDs(invoices)));
	}

	/** The notes of the route controls (of the plant departments between the codes; of the session's internal unit only when asked). */
	public List<PackingNote> getPackingNotesForRouteControls(List<RouteControl> routeControls, String minPlantDep, String maxPlantDep, boolean onlyFromInternalBU)
			throws ServerArchipelException {
		List<Long> ids = routeControlIDs(routeControls);
		// The plant department range and its bind order are the same as in
		// getBagTagsForRouteControls. onlyFromInternalBU also requires an internal processing
		// business unit.
		return notes("ROUTECONTROL_ID in " + inList(ids) + " and (PLANTDEPARTMENT_ID is null or PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT"
				+ " where CODE between ? and ?))" + (onlyFromInternalBU ? " and INTERNALPROCESSINGBU_ID is not null" : "") + " order by STOPNUMBER, NOTENUMBER",
				concat(ids.toArray(), new Object[] { minPlantDep == null ? "" : minPlantDep, maxPlantDep == null ? "ZZZZZZZZZZ" : maxPlantDep }));
	}

	/** The lines of the criteria's notes of the customer with the product (and size), for the stack check; searchName matches the note number when given. */
	public List<obvatia.dto.stackcheck.DTOPackingNoteStackCheck> getPackingNotesForStackCheck(SelectionCriteria sc, String searchName, long customerID, long productID,
			long sizeID) throws ServerArchipelException {
		List<obvatia.dto.stackcheck.DTOPackingNoteStackCheck> result = new ArrayList<>();
		// searchName is bound twice. null switches the filter off, while "12" becomes like "12%"
		// and matches note numbers that start with 12. A product or size of 0 or less matches any.
		for (Object[] row : DbUtils.queryRows("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, PNL.PRODUCT_ID, PNL.SIZEDEFINITION_ID, nvl(PNL.DELIVEREDAMOUNT, 0) from PACKINGNOTE PN,"
				+ " PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.CUSTOMER_ID = ? and (? <= 0 or PNL.PRODUCT_ID = ?) and (? <= 0 or PNL.SIZEDEFINITION_ID = ?)"
				+ " and (cast(? as varchar2(4000)) is null or to_char(PN.NOTENUMBER) like ?) and PN.STATUS_ID <> " + String.format(STATUS_PN, "40")
				+ " order by PN.NOTENUMBER desc", customerID, productID, productID, sizeID, sizeID, searchName, searchName == null ? null : searchName + "%")) {
			obvatia.dto.stackcheck.DTOPackingNoteStackCheck dto = new obvatia.dto.stackcheck.DTOPackingNoteStackCheck();
			dto.setPackingNoteID(DbUtils.asLong(row[0]));
			dto.setNoteNumber(DbUtils.asLong(row[1]));
			dto.setProductID(DbUtils.asLong(row[2]));
			dto.setSizeDefinitionID(DbUtils.asLong(row[3]));
			dto.setQuantity((int) DbUtils.asLong(row[4]));
			result.add(dto);
		}
		return result;
	}

	/** The notes with a wiper box line (BDE variant), for the wiper sticker. */
	public List<PackingNote> getPackingNotesForWiperStickerBDE(List<Long> packingNoteIDs) throws ServerArchipelException {
		return wiperNotes(packingNoteIDs, "%WIPERBOX%BDE%");
	}

	/** The notes with a wiper box line, for the wiper sticker. */
	public List<PackingNote> getPackingNotesForWiperStickerBNL(List<Long> packingNoteIDs) throws ServerArchipelException {
		return wiperNotes(packingNoteIDs, "%WIPERBOX%");
	}

	private List<PackingNote> wiperNotes(List<Long> ids, String productCode) throws ServerArchipelException {
		// The pattern is bound after the IDs, in the same order as the two IN conditions.
		return notes("PACKINGNOTE_ID in " + inList(ids) + " and PACKINGNOTE_ID in (select PNL.PACKINGNOTE_ID from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID"
				+ " = PNL.PRODUCT_ID and upper(P.CODE) like ?) order by NOTENUMBER", concat(ids.toArray(), new Object[] { productCode }));
	}

	/** The pre-packing notes (status 05) of the criteria, for the linen smoothener. */
	public List<obvatia.dto.delivery.DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		List<obvatia.dto.delivery.DTOPackingNote> result = new ArrayList<>();
		// Works like getDetailsCollection, but only for status 05 notes.
		for (PackingNote pn : select(SELECT + " where STATUS_ID = " + String.format(STATUS_PN, "05") + (sqlWhere != null ? " and " + sqlWhere : "") + " order by NOTENUMBER",
				sqlWhere != null ? sc : null)) {
			result.add(obvatia.dto.delivery.DTOPackingNoteAssembler.createDTOPackingNoteInfoForPrinting(pn));
		}
		return result;
	}

	/** Per line of the notes: the quantity to deliver and what it is to be reduced by (what was delivered on other notes of the same day and product). */
	public List<obvatia.dto.delivery.DTOLinenSmoothenerQuantities> getReduceQuantitiesForLinenSmoothener(List<Long> packingNoteIDs, SelectionCriteria sc)
			throws ServerArchipelException {
		List<obvatia.dto.delivery.DTOLinenSmoothenerQuantities> result = new ArrayList<>();
		// The correlated subquery sums the delivered amount of the same product on other notes of
		// the same distribution point and delivery date.
		for (Object[] row : DbUtils.queryRows("select PNL.PACKINGNOTE_ID, PNL.PRODUCT_ID, P.CODE, nvl(PNL.TOBEDELIVEREDAMOUNT, 0), (select nvl(sum(O.DELIVEREDAMOUNT), 0)"
				+ " from PACKINGNOTELINE O, PACKINGNOTE OPN, PACKINGNOTE PN where OPN.PACKINGNOTE_ID = O.PACKINGNOTE_ID and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " and OPN.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID and OPN.DELIVERYDATE = PN.DELIVERYDATE and OPN.PACKINGNOTE_ID <> PN.PACKINGNOTE_ID"
				+ " and O.PRODUCT_ID = PNL.PRODUCT_ID) from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and PNL.PACKINGNOTE_ID in " + inList(packingNoteIDs)
				+ " order by 1, 3", packingNoteIDs.toArray())) {
			obvatia.dto.delivery.DTOLinenSmoothenerQuantities dto = new obvatia.dto.delivery.DTOLinenSmoothenerQuantities();
			dto.setPackingNoteID(DbUtils.asLong(row[0]));
			dto.setProductID(DbUtils.asLong(row[1]));
			dto.setProductCode((String) row[2]);
			dto.setQuantity((int) DbUtils.asLong(row[3]));
			// The reduction never exceeds the quantity: 10 to deliver with 14 elsewhere gives 10,
			// and with 3 elsewhere gives 3.
			dto.setReduceQuantity((int) Math.min(DbUtils.asLong(row[3]), DbUtils.asLong(row[4])));
			result.add(dto);
		}
		return result;
	}

	/** The route controls of the date with notes of the customers. */
	@SuppressWarnings("unchecked")
	public List<RouteControl> getRouteControlForSelectedDeliveryDate(Date deliveryDate, List<Long> customerIDs) throws ServerArchipelException {
		List<RouteControl> result = new ArrayList<>();
		// The delivery date is bound first and the customer IDs after it. Each route control is
		// then completed by its own delegate, one query each.
		for (Long id : ids("select distinct ROUTECONTROL_ID from PACKINGNOTE where DELIVERYDATE = ? and ROUTECONTROL_ID is not null and CUSTOMER_ID in " + inList(customerIDs)
				+ " order by 1", concat(new Object[] { deliveryDate }, customerIDs.toArray()))) {
			RouteControl rc = new RouteControl(id);
			((PersistenceDelegate<RouteControl>) getPersistenceDelegateByPO(RouteControl.class)).loadInfo(rc);
			result.add(rc);
		}
		return result;
	}

	/** The note's route control with its invoice generation status, or null. */
	public RouteControl getRouteControlWithInvoicesGeneratedStatus(long packingNoteID) throws ServerArchipelException {
		// Only the first row is used, and a note without a route control gives no row, so the
		// method returns null.
		List<Object[]> rows = DbUtils.queryRows("select RC.ROUTECONTROL_ID, RC.INVOICESGENERATED from ROUTECONTROL RC, PACKINGNOTE PN where RC.ROUTECONTROL_ID = PN.ROUTECONTROL_ID"
				+ " and PN.PACKINGNOTE_ID = ?", packingNoteID);
		if (rows.isEmpty()) {
			return null;
		}
		RouteControl rc = new RouteControl(DbUtils.asLong(rows.get(0)[0]));
		rc.setInvoicesGenStatus((int) DbUtils.asLong(rows.get(0)[1]));
		return rc;
	}

	/** The route of the note (-1 when none). */
	public long getRouteID(long packingNoteID) throws ServerArchipelException {
		// Works like getDeliveryPointID, for the route column.
		return longValue(-1, "select ROUTE_ID from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** The theoretical weight of the note: its lines' delivered (to be delivered, when asked by size) quantities times the products' theoretical weight. */
	public double getTheoreticalWeightOfPackingNote(long packingNoteID, boolean toBeDelivered) throws ServerArchipelException {
		// NULL quantities and weights count as 0. For example, 10 × 0.5 plus 4 × 1.2 gives 9.8. A
		// note without lines sums to NULL and returns 0.
		Object v = queryValue("select sum(" + (toBeDelivered ? "nvl(PNL.TOBEDELIVEREDAMOUNT, 0)" : "nvl(PNL.DELIVEREDAMOUNT, 0)") + " * nvl(P.THEORETICALWEIGHT, 0))"
				+ " from PACKINGNOTELINE PNL, PRODUCT P where P.PRODUCT_ID = PNL.PRODUCT_ID and PNL.PACKINGNOTE_ID = ?", packingNoteID);
		return v == null ? 0d : ((Number) v).doubleValue();
	}

	/** The truck replenishment note (origin 18) of the route control, or null. */
	public PackingNote getTruckReplenishmentPackingNote(long routeControlID) throws ServerArchipelException {
		// Descending order makes the first element the newest origin 18 note.
		List<PackingNote> list = notes("ROUTECONTROL_ID = ? and ORIGIN = 18 order by PACKINGNOTE_ID desc", routeControlID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Whether delivery scans are on the note (by number). */
	public boolean hasDeliveryScansForPackingNote(long noteNumber) throws ServerArchipelException {
		// The note is matched by number, so scans on any note with that number count.
		return exists("select count(*) from DELIVERYSCAN DS, PACKINGNOTE PN where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.NOTENUMBER = ?", noteNumber);
	}

	public boolean hasLines(long packingNoteID) throws ServerArchipelException {
		return exists("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** Whether the note has lines with a put-up type. */
	public boolean hasLinesWithPutup(long packingNoteID) throws ServerArchipelException {
		// A NULL put-up type counts as 0, that is, no put-up.
		return exists("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and nvl(PUTUPTYPE, 0) > 0", packingNoteID);
	}

	/** Whether the notes of the bulk note have shortages (delivered less than to be delivered). */
	public boolean hasShortagesForReport(long bulkPackingNoteID) throws ServerArchipelException {
		// The bulk note itself and its children are checked. A NULL delivered amount counts as 0,
		// so a line with 5 to deliver and nothing delivered is a shortage.
		return exists("select count(*) from PACKINGNOTELINE PNL, PACKINGNOTE PN where PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and (PN.BULKPACKINGNOTE_ID = ? or PN.PACKINGNOTE_ID = ?)"
				+ " and nvl(PNL.DELIVEREDAMOUNT, 0) < nvl(PNL.TOBEDELIVEREDAMOUNT, 0)", bulkPackingNoteID, bulkPackingNoteID);
	}

	/**
	 * The PNLDELINV rows (delivered line per invoice) of the notes' delivered lines for the invoice: of the lines billed on the delivery day (true) or
	 * of the others (false); a line is written once per invoice.
	 */
	public void insertPNLDELINVForInvoiceHeader(List<PackingNote> packingNotes, obvatia.bl.billing.InvoiceHeader invoiceHeader, boolean deliveryDay)
			throws ServerArchipelException {
		for (PackingNote pn : packingNotes) {
			// There is one insert-select per note, covering only lines with a non-zero delivered
			// amount. The NOT EXISTS check skips lines already linked to this invoice, so running
			// it again adds no rows.
			execute("insert into PNLDELINV (PACKINGNOTELINE_ID, INVOICEHEADER_ID, DELIVERYDAY) select PNL.PACKINGNOTELINE_ID, ?, ? from PACKINGNOTELINE PNL"
					+ " where PNL.PACKINGNOTE_ID = ? and nvl(PNL.DELIVEREDAMOUNT, 0) <> 0 and not exists (select 1 from PNLDELINV X where X.PACKINGNOTELINE_ID"
					+ " = PNL.PACKINGNOTELINE_ID and X.INVOICEHEADER_ID = ?)", invoiceHeader.getID(), deliveryDay ? "Y" : "N", pn.getID(), invoiceHeader.getID());
		}
	}

	/** Stores the note's taxes (PACKINGNOTETAX), replacing those it had. */
	public void insertPackingNoteTax(List<obvatia.bl.delivery.PackingNoteTax> taxes) throws ServerArchipelException {
		List<Long> done = new ArrayList<>();
		for (obvatia.bl.delivery.PackingNoteTax tax : taxes) {
			// A note's old taxes are deleted once per call, when the first of its taxes appears.
			// Its taxes therefore need not come one after another, and a later call replaces them
			// again.
			if (!done.contains(tax.getPackingnoteID())) {
				execute("delete from PACKINGNOTETAX where PACKINGNOTE_ID = ?", tax.getPackingnoteID());
				done.add(tax.getPackingnoteID());
			}
			// Each tax row gets a new ID from the table's sequence, and the deletion always comes
			// before the note's first insert.
			execute("insert into PACKINGNOTETAX (PACKINGNOTETAX_ID, PACKINGNOTE_ID, TAXGROUPCODE, TAXGROUPDESCRIPTION, TAXPERCENTAGE, AMOUNT) values (?, ?, ?, ?, ?, ?)",
					getTableNextID("PACKINGNOTETAX"), tax.getPackingnoteID(), tax.getTaxGroupCode(), tax.getTaxGroupDescription(), tax.getTaxPercentage(), tax.getAmount());
		}
	}

	/** Whether the clean-up would take bulk notes (notes others are linked to) or bin notes (origin 16) of the origin (any when -1 or less). */
	public boolean isAnyBulkOrBinForCleanUp(int origin, boolean processed, boolean inProgress, boolean cancelled, Date deliveryDate) throws ServerArchipelException {
		// The status flags work as in getCollectionForCleanUp. An origin of 0 or less matches any,
		// and a note counts if it has origin 16 or another note names it as its bulk note.
		return exists("select count(*) from PACKINGNOTE PN where PN.DELIVERYDATE < ? and (? <= 0 or PN.ORIGIN = ?) and (? = 1 and PN.STATUS_ID = " + String.format(STATUS_PN, "30")
				+ " or ? = 1 and PN.STATUS_ID in (" + String.format(STATUS_PN, "10") + ", " + String.format(STATUS_PN, "20") + ") or ? = 1 and PN.STATUS_ID = "
				+ String.format(STATUS_PN, "40") + ") and (PN.ORIGIN = 16 or exists (select 1 from PACKINGNOTE C where C.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID))",
				deliveryDate, origin, origin, processed ? 1 : 0, inProgress ? 1 : 0, cancelled ? 1 : 0);
	}

	/** Whether the note is linked to a customer packing note (has a parent note). */
	public boolean isLinkedToCustomerPackingNote(long packingNoteID) throws ServerArchipelException {
		return exists("select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and PARENTPACKINGNOTE_ID is not null", packingNoteID);
	}

	/** Whether the note already has a correction note other than the given one. */
	public boolean isNoteAlreadyCorrected(long correctedNoteID, long correctionNoteID) throws ServerArchipelException {
		// The given correction note and cancelled notes are left out, so only other live
		// corrections count.
		return exists("select count(*) from PACKINGNOTE where CORRECTIONFORNOTE_ID = ? and PACKINGNOTE_ID <> ? and STATUS_ID <> " + String.format(STATUS_PN, "40"),
				correctedNoteID, correctionNoteID);
	}

	/** Whether the note or one of its lines is invoiced. */
	public boolean isNoteInvoiced(long packingNoteID) throws ServerArchipelException {
		// Any one of three marks counts: an invoice header on the note, a positive invoice status,
		// or a line with an invoice header.
		return exists("select count(*) from PACKINGNOTE PN where PN.PACKINGNOTE_ID = ? and (PN.INVOICEHEADER_ID is not null or nvl(PN.INVOICESTATUS, 0) > 0"
				+ " or exists (select 1 from PACKINGNOTELINE PNL where PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNL.INVOICEHEADER_ID is not null))", packingNoteID);
	}

	/** Whether the note is being loaded in a truck (truck load moment set). */
	public boolean isPackingNoteBeingLoadedInTruck(long packingNoteID) throws ServerArchipelException {
		// TRUCKLOADTIMESTAMP is not among the SELECT columns; it is only tested here.
		return exists("select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and TRUCKLOADTIMESTAMP is not null", packingNoteID);
	}

	/** Whether the line's note is on a pick list. */
	public boolean isPackingNoteLineOnPickList(long packingNoteLineID) throws ServerArchipelException {
		// The line leads to its note, and any pick list entry for that note counts.
		return exists("select count(*) from PICKLISTLINEORIGIN PLO, PACKINGNOTELINE PNL where PLO.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PNL.PACKINGNOTELINE_ID = ?",
				packingNoteLineID);
	}

	/** For the clean return weighing of the container at the distribution point: its processed note, first delivery date and product definitions. */
	public obvatia.rest.client.dtos.CleanReturnWeighingContainerValidationInfoDTO loadDetailsForCleanReturnWeighingContainerValidation(long containerID,
			long distributionPointID) throws ServerArchipelException {
		obvatia.rest.client.dtos.CleanReturnWeighingContainerValidationInfoDTO dto = new obvatia.rest.client.dtos.CleanReturnWeighingContainerValidationInfoDTO();
		// The latest processed note holding the container, limited to the distribution point when
		// its ID is positive; -1 when there is none.
		long pnID = longValue(-1, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PNC.CONTAINER_ID = ?"
				+ " and (? <= 0 or PN.DISTRIBUTIONPOINT_ID = ?) and PN.STATUS_ID = " + String.format(STATUS_PN, "30"), containerID, distributionPointID, distributionPointID);
		dto.setContainerLinkedToAProcessedPackingNote(pnID > 0);
		java.util.Date first = (java.util.Date) queryValue("select min(PN.DELIVERYDATE) from PACKINGNOTE PN, PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and PNC.CONTAINER_ID = ?", containerID);
		// The first delivery date over all the container's notes, as epoch milliseconds; 0 when it
		// was never on a note.
		dto.setFirstDeliveryDate(first == null ? 0L : first.getTime());
		// The product checks are filled only when a processed note was found; otherwise the DTO
		// keeps its defaults.
		if (pnID > 0) {
			obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO weights = getPackingNoteLinesProductWeightDetails(pnID);
			dto.setTheoreticalWeightDefinedForAllProducts(weights.isTheoreticalWeightDefinedForAllProducts());
			dto.setWeighingCategoryDefinedForAllProducts(weights.isWeighingCategoryDefinedForAllProducts());
		}
		return dto;
	}

	/** The note with what an error message names (number, customer, distribution point). */
	public PackingNote loadInfoForErrorMessage(long packingNoteID) throws ServerArchipelException {
		return load(packingNoteID);
	}

	/** The processed note with the number and its containers, for container shipping, or null. */
	public PackingNote loadPackingNoteForContainerShipping(long noteNumber) throws ServerArchipelException {
		PackingNote pn = getPackingNoteForResource(noteNumber, true);
		// A note is returned unless its status is cancelled (40), which takes a second query after
		// the load.
		return pn != null && exists("select count(*) from PACKINGNOTE where PACKINGNOTE_ID = ? and STATUS_ID <> " + String.format(STATUS_PN, "40"), pn.getID()) ? pn : null;
	}

	/** Loads the note's current status into it. */
	public void loadPackingNoteStatus(PackingNote pn) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select S.STATUS_ID, S.CODE from STATUS S, PACKINGNOTE PN where S.STATUS_ID = PN.STATUS_ID and PN.PACKINGNOTE_ID = ?", pn.getID());
		// Without a row the note keeps the status it had.
		if (!rows.isEmpty()) {
			Status status = new Status(DbUtils.asLong(rows.get(0)[0]));
			status.setCode((String) rows.get(0)[1]);
			pn.setStatus(status);
		}
	}

	/** Loads the note locked for update (select ... for update) when it is not processed or cancelled; the number of rows locked (0: not processable). */
	public int loadWithLock(PackingNote pn) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only an open note (10 or 20) is read and locked. The row lock lasts until the
			// transaction on this connection ends, so other lockers of the same row wait.
			stmt = con.prepareStatement(SELECT + " where PACKINGNOTE_ID = ? and STATUS_ID in (" + String.format(STATUS_PN, "10") + ", "
					+ String.format(STATUS_PN, "20") + ") for update");
			stmt.setLong(1, pn.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// The note object is left untouched when 0 is returned.
				return 0;
			}
			// all columns: the processor stores the whole note at its end; it reads the settings of the note's customer,
			// department and distribution point (of that department and customer)
			readColumns(rs, pn);
			// the distribution point first: a note stored without department and customer (a consignment note's) has those of its point
			if (pn.getDistributionPoint() != null) {
				genericLoadInfo(pn.getDistributionPoint());
			}
			if (pn.getDepartment() != null) {
				genericLoadInfo(pn.getDepartment());
			}
			if (pn.getCustomer() != null) {
				genericLoadInfo(pn.getCustomer());
			}
			// The links are rewired after loading: the loaded customer becomes the department's,
			// and that department becomes the point's. This replaces the stubs that readColumns
			// built from the joined columns.
			if (pn.getDepartment() != null) {
				pn.getDepartment().setCustomer(pn.getCustomer());
				if (pn.getDistributionPoint() != null) {
					pn.getDistributionPoint().setDepartment(pn.getDepartment());
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Success always reports one locked row.
		return 1;
	}

	/** Whether the note has a line with something to deliver. */
	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		// A NULL amount counts as 0, so only lines with something still to deliver, or already
		// delivered, count.
		return exists("select count(*) from PACKINGNOTELINE where PACKINGNOTE_ID = ? and (nvl(TOBEDELIVEREDAMOUNT, 0) > 0 or nvl(DELIVEREDAMOUNT, 0) > 0)", packingNoteID);
	}

	/** The notes and their lines that are not invoiced yet get the invoice; the notes are invoiced (status 1). */
	public void setDeliveryNotesToInvoiced(List<PackingNote> packingNotes, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (PackingNote pn : packingNotes) {
			// nvl keeps an existing invoice header, while the counter still rises. A note already
			// on H1 and invoiced with H2 keeps H1 and has a count one higher.
			execute("update PACKINGNOTE set INVOICEHEADER_ID = nvl(INVOICEHEADER_ID, ?), INVOICESTATUS = 1, NOOFINVOICEHEADERIDS = nvl(NOOFINVOICEHEADERIDS, 0) + 1"
					+ " where PACKINGNOTE_ID = ?", invoiceHeader.getID(), pn.getID());
			// Only lines without an invoice take this header; lines already invoiced keep theirs.
			execute("update PACKINGNOTELINE set INVOICEHEADER_ID = ? where PACKINGNOTE_ID = ? and INVOICEHEADER_ID is null", invoiceHeader.getID(), pn.getID());
		}
	}

	/** Marks the route control's processed notes as signed (proof of visit 'SIGNED') or not. */
	public void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException {
		// Unsigning writes NULL, and only processed notes of the route control are changed.
		execute("update PACKINGNOTE set PROOFOFVISIT = ? where ROUTECONTROL_ID = ? and STATUS_ID = " + String.format(STATUS_PN, "30"), signed ? "SIGNED" : null, routeControlID);
	}

	/** Takes the notes off the note as their bulk note. */
	public void setToNullBulkPackingNote(PackingNote pn) throws ServerArchipelException {
		// Removes the link from every note that names this one as its bulk note; the note's own
		// row is not changed.
		execute("update PACKINGNOTE set BULKPACKINGNOTE_ID = null where BULKPACKINGNOTE_ID = ?", pn.getID());
	}

	/** Takes the notes off their route control and stop. */
	public void unlinkPackingNoteFromRouteAndStop(List<Long> packingNoteIDs) throws ServerArchipelException {
		execute("update PACKINGNOTE set ROUTECONTROL_ID = null, STOP_ID = null, STOPNUMBER = null where PACKINGNOTE_ID in " + inList(packingNoteIDs), packingNoteIDs.toArray());
	}

	/** The notes made from the customer note (its children) take its delivery date, route control, route and stop. */
	public void updateCustomerPN(PackingNote pn) throws ServerArchipelException {
		// Only the note's children are updated, and the note's own row is left as it is.
		execute("update PACKINGNOTE set DELIVERYDATE = ?, ROUTECONTROL_ID = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ? where PARENTPACKINGNOTE_ID = ?", pn.getDeliveryDate(),
				DbUtils.idOf(pn.getRouteControl()), DbUtils.idOf(pn.getRoute()), DbUtils.idOf(pn.getStop()), pn.getStopNumber(), pn.getID());
	}

	/** Sets the note's delivery date, stop (number), route control and route (none for -1). */
	public void updateDeliveryDateAndRouteInfo(long packingNoteID, Date deliveryDate, long stopID, long stopNumber, long routeControlID, long routeID)
			throws ServerArchipelException {
		// An ID of 0 or less is written as NULL. A stop number of 0 is kept, while -1 becomes
		// NULL.
		execute("update PACKINGNOTE set DELIVERYDATE = ?, STOP_ID = ?, STOPNUMBER = ?, ROUTECONTROL_ID = ?, ROUTE_ID = ? where PACKINGNOTE_ID = ?", deliveryDate,
				stopID > 0 ? stopID : null, stopNumber >= 0 ? stopNumber : null, routeControlID > 0 ? routeControlID : null, routeID > 0 ? routeID : null, packingNoteID);
	}

	/**
	 * Billing method 4: the invoice is taken off the lines of the notes whose customer product is not billed on the delivery day (false in the map),
	 * so that they are billed on their billing day.
	 */
	public void updateDeliveryNotesLinesWithInvoiceHeaderNullForDelDays(List<PackingNote> packingNotes, obvatia.bl.billing.InvoiceHeader invoiceHeader,
			Map<Long, Boolean> plpcBillingDay) throws ServerArchipelException {
		// Entries marked true are skipped. Each false entry runs one update per note, so three
		// products and four notes make twelve statements.
		for (Map.Entry<Long, Boolean> e : plpcBillingDay.entrySet()) {
			if (Boolean.TRUE.equals(e.getValue())) {
				continue;
			}
			for (PackingNote pn : packingNotes) {
				execute("update PACKINGNOTELINE set INVOICEHEADER_ID = null where PACKINGNOTE_ID = ? and INVOICEHEADER_ID = ? and PRODUCTLISTPERCUSTOMER_ID = ?", pn.getID(),
						invoiceHeader.getID(), e.getKey());
			}
		}
	}

	/** The note's e-mail becomes ready (1) unless it was initiated already. */
	public void updateEmailStatusToReadyIfNotInitiated(long packingNoteID) throws ServerArchipelException {
		// Only a status of 0 or NULL is raised to 1, so a note already past that point keeps its
		// status.
		execute("update PACKINGNOTE set EMAILSTATUS = 1 where PACKINGNOTE_ID = ? and nvl(EMAILSTATUS, 0) = 0", packingNoteID);
	}

	/** Sets or clears the note's in-process mark of the current workstation. */
	public void updateInProcessAtCurrentWorkstation(long packingNoteID, boolean inProcess) throws ServerArchipelException {
		obvatia.bl.session.Session session = obvatia.bl.session.ServerSessionMgr.getCurrentSession();
		// Without a session or a workstation, -1 is passed on as the workstation ID.
		long workstationID = session != null && session.getWorkstation() != null ? session.getWorkstation().getID() : -1L;
		updateInProcessAtWorkstation(packingNoteID, workstationID, inProcess);
	}

	/** The notes are invoiced (status 1). */
	public void updateInvoiceStatus(List<Long> packingNoteIDs) throws ServerArchipelException {
		// Passes no stop, so the stop condition does not limit the update.
		updateInvoiceStatus(packingNoteIDs, null);
	}

	/** The notes are invoiced (status 1); with a stop, only those on it. */
	public void updateInvoiceStatus(List<Long> packingNoteIDs, Stop stop) throws ServerArchipelException {
		// The stop's ID is bound twice after the note IDs: once for the null test and once for the
		// comparison.
		execute("update PACKINGNOTE set INVOICESTATUS = 1 where PACKINGNOTE_ID in " + inList(packingNoteIDs) + " and (? is null or STOP_ID = ?)",
				concat(packingNoteIDs.toArray(), new Object[] { DbUtils.idOf(stop), DbUtils.idOf(stop) }));
	}

	/** The bin note's (origin 16) linked notes take its delivery date, route control and stop. */
	public void updateLinkedNotes(PackingNote pn) throws ServerArchipelException {
		// Only notes whose bulk note is this one are updated, and they take its delivery date,
		// route control, stop and stop number.
		execute("update PACKINGNOTE set DELIVERYDATE = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ? where BULKPACKINGNOTE_ID = ?", pn.getDeliveryDate(),
				DbUtils.idOf(pn.getRouteControl()), DbUtils.idOf(pn.getStop()), pn.getStopNumber(), pn.getID());
	}

	/** The out-of-circulation history rows of the items delivered on the note get the note (when the customer's scans go on the note: setting not 'N'). */
	public void updateOutOfCirculationHistoryForPackingNote(PackingNote pn, String scansOnDeliveryNote) throws ServerArchipelException {
		// Only the setting 'N' skips the update; null or any other value lets it run.
		if ("N".equals(scansOnDeliveryNote)) {
			return;
		}
		// Only history rows without a note are taken, so rows already given to a note keep it.
		execute("update OUTOFCIRCULATIONHISTORY set PACKINGNOTE_ID = ? where PACKINGNOTE_ID is null and UNIQUEITEM_ID in (select UI.UNIQUEITEM_ID from UNIQUEITEM UI,"
				+ " PACKINGNOTELINE PNL where UI.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID and PNL.PACKINGNOTE_ID = ?)", pn.getID(), pn.getID());
	}

	/** Sets whether the note shows on the invoice appendix, with the notes linked to it (same bulk note or parent); the IDs changed. */
	public List<Long> updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID, boolean show) throws ServerArchipelException {
		List<Long> changed = new ArrayList<>();
		// The note comes first in the list, followed by its linked notes. The flag is bound before
		// the IDs in the update.
		changed.add(packingNoteID);
		getAllLinkedNotes(packingNoteID).forEach(n -> changed.add(n.getID()));
		execute("update PACKINGNOTE set SHOWONINVOICEAPPENDIX = ? where PACKINGNOTE_ID in " + inList(changed), concat(new Object[] { show ? "Y" : "N" }, changed.toArray()));
		return changed;
	}

	/** The notes linked to the bulk note are put in progress (status 20). */
	public void updatePackingNoteStatusInProgressForPackingNotesLinkedToBulk(long bulkPackingNoteID) throws ServerArchipelException {
		// Only linked notes in status 10 move to 20; those in other statuses stay as they are.
		execute("update PACKINGNOTE set STATUS_ID = " + String.format(STATUS_PN, "20") + " where BULKPACKINGNOTE_ID = ? and STATUS_ID = " + String.format(STATUS_PN, "10"),
				bulkPackingNoteID);
	}

	/** The pre-packing notes (status 05) become generated notes (status 10). */
	public void updatePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
		// Only notes still in status 05 change, so calling it again does nothing.
		execute("update PACKINGNOTE set STATUS_ID = " + String.format(STATUS_PN, "10") + " where STATUS_ID = " + String.format(STATUS_PN, "05") + " and PACKINGNOTE_ID in "
				+ inList(packingNoteIDs), packingNoteIDs.toArray());
	}

	/** The sort batches with contents of the note's customer that are not exported yet are closed for sorting (status 1). */
	public void updateSortBatchesForPN(long packingNoteID) throws ServerArchipelException {
		// Only open batches (status 0 or NULL) of the note's customer are closed.
		execute("update SORTBATCH set STATUS = 1 where nvl(STATUS, 0) = 0 and SORTBATCH_ID in (select SBC.SORTBATCH_ID from SORTBATCHCONTENTS SBC, PACKINGNOTE PN"
				+ " where SBC.CUSTOMER_ID = PN.CUSTOMER_ID and PN.PACKINGNOTE_ID = ?)", packingNoteID);
	}

	/**
	 * The open reject note (reference 'REJECT BAG', in progress) of the distribution point, delivery date and plant department: type 1 the charged
	 * one (no free-of-charge reason), type 2 the free-of-charge one; or null.
	 */
	public PackingNote getPackingNoteForRejects(long distributionPointID, Date deliveryDate, int type, PlantDepartment plantDepartment) throws ServerArchipelException {
		// Type 2 requires a free-of-charge reason, and every other type requires that there is
		// none. The plant department ID is bound twice, and the newest matching note comes first.
		List<PackingNote> list = notes("DISTRIBUTIONPOINT_ID = ? and DELIVERYDATE = ? and REFERENCENUMBER = 'REJECT BAG' and STATUS_ID = " + String.format(STATUS_PN, "20")
				+ " and (? is null or PLANTDEPARTMENT_ID = ?) and " + (type == 2 ? "FREEOFCHARGEREASON_ID is not null" : "FREEOFCHARGEREASON_ID is null")
				+ " order by PACKINGNOTE_ID desc", distributionPointID, deliveryDate, DbUtils.idOf(plantDepartment), DbUtils.idOf(plantDepartment));
		return list.isEmpty() ? null : list.get(0);
	}
}
