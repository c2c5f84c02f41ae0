/*
 * Maps route transactions to and from ROUTETRANSACTION and adds the queries and bulk updates that
 * route check-in, approval and processing run on them. Full-object reads and writes use the
 * inherited SQL set in the constructor, with readDataIntoObject and createOrStore walking the 52
 * columns in TABLE_FIELDS order. Throughout the SQL a NULL approval status is handled like 0
 * (pending), and process status 2 marks a processed transaction. Most targeted updates bypass the
 * object and stamp the session user and the current time themselves.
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
import java.util.Map;
import java.util.TreeMap;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.dto.delivery.DTORouteCheckInCounts;
import obvatia.dto.ra.RouteTransactionForCountDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists RouteTransaction objects in ROUTETRANSACTION.
 */
@Repository
public class PDRouteTransaction extends PersistenceDelegate<RouteTransaction> {

	public PDRouteTransaction() {
		TABLENAME = "ROUTETRANSACTION";
		TABLENAME_ID = "ROUTETRANSACTION_ID";
		// The 52 columns here fix the marker count of CREATE and the order that readDataIntoObject
		// and createOrStore follow; STORE sets the 51 non-key columns in the same order and binds
		// the key last, so a new column has to go in at the same position in all four.
		TABLE_FIELDS = "ROUTETRANSACTION_ID, APPROVALTIMESTAMP, APPROVEDBYSYSTEMUSER_ID, CREATIONSYSTEMUSER_ID, DATEVALUE1, DATEVALUE2, MOBILEDEVICE_ID, NUMBERVALUE7, PROCESSERRORMESSAGE, PROCESSSTATUS, PROCESSEDTIMESTAMP, ROUTETRANSACTIONTYPE_ID, APPROVALSTATUS, CUSTOMERLINK_ID, DEVICETRANSACTION__ID, DOUBLEVALUE2, DOUBLEVALUE3, INVOICEHEADER_ID, INVOICELINE_ID, MASTERROUTETRANSACTION_ID, NEWEMBLEMTEMPLATE_ID, NUMBERVALUE1, NUMBERVALUE10, NUMBERVALUE11, NUMBERVALUE12, NUMBERVALUE2, NUMBERVALUE3, NUMBERVALUE4, NUMBERVALUE5, NUMBERVALUE6, NUMBERVALUE8, OLDPLPC_ID, REASONCODE_ID, ROUTECONTROL_ID, STOP_ID, STRINGVALUE1, STRINGVALUE10, STRINGVALUE2, STRINGVALUE3, STRINGVALUE4, STRINGVALUE5, STRINGVALUE6, STRINGVALUE7, STRINGVALUE8, STRINGVALUE9, WEARER_ID, WEARERINVENTORY_ID, WORKORDERNUMBER, PROCESSEDBYSYSTEMUSER_ID, APPROVALREMARK, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into ROUTETRANSACTION (" + TABLE_FIELDS + ") values (" + getParams(52) + ")";
		STORE = "update ROUTETRANSACTION set APPROVALTIMESTAMP = ?, APPROVEDBYSYSTEMUSER_ID = ?, CREATIONSYSTEMUSER_ID = ?, DATEVALUE1 = ?, DATEVALUE2 = ?, MOBILEDEVICE_ID = ?, NUMBERVALUE7 = ?, PROCESSERRORMESSAGE = ?, PROCESSSTATUS = ?, PROCESSEDTIMESTAMP = ?, ROUTETRANSACTIONTYPE_ID = ?, APPROVALSTATUS = ?, CUSTOMERLINK_ID = ?, DEVICETRANSACTION__ID = ?, DOUBLEVALUE2 = ?, DOUBLEVALUE3 = ?, INVOICEHEADER_ID = ?, INVOICELINE_ID = ?, MASTERROUTETRANSACTION_ID = ?, NEWEMBLEMTEMPLATE_ID = ?, NUMBERVALUE1 = ?, NUMBERVALUE10 = ?, NUMBERVALUE11 = ?, NUMBERVALUE12 = ?, NUMBERVALUE2 = ?, NUMBERVALUE3 = ?, NUMBERVALUE4 = ?, NUMBERVALUE5 = ?, NUMBERVALUE6 = ?, NUMBERVALUE8 = ?, OLDPLPC_ID = ?, REASONCODE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, STRINGVALUE1 = ?, STRINGVALUE10 = ?, STRINGVALUE2 = ?, STRINGVALUE3 = ?, STRINGVALUE4 = ?, STRINGVALUE5 = ?, STRINGVALUE6 = ?, STRINGVALUE7 = ?, STRINGVALUE8 = ?, STRINGVALUE9 = ?, WEARER_ID = ?, WEARERINVENTORY_ID = ?, WORKORDERNUMBER = ?, PROCESSEDBYSYSTEMUSER_ID = ?, APPROVALREMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTION_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from ROUTETRANSACTION where ROUTETRANSACTION_ID = ?";
		REMOVE = "delete from ROUTETRANSACTION where ROUTETRANSACTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTION where ROUTETRANSACTION_ID = ? for update";
	}

	@Override
	public List<RouteTransaction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<RouteTransaction> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<RouteTransaction> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The where clause is used as given, so its ? markers must match the criteria's
			// conditions in order; results are always sorted by ROUTETRANSACTION_ID.
			String sql = "select " + TABLE_FIELDS + " from ROUTETRANSACTION" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by ROUTETRANSACTION_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the key; readDataIntoObject continues at column 2.
				RouteTransaction obj = new RouteTransaction(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, RouteTransaction obj, int idx) throws SQLException {
		Timestamp approvalTimestampTs = rs.getTimestamp(idx++);
		// Dates become LocalDateTime with NULL kept as null, while the TIMESTAMP audit column at
		// the end stays a Timestamp.
		obj.setApprovalTimestamp(approvalTimestampTs == null ? null : approvalTimestampTs.toLocalDateTime());
		obj.setApprovedBySystemUserID(rs.getLong(idx++));
		obj.setCreationSystemUserID(rs.getLong(idx++));
		Timestamp dateValue1Ts = rs.getTimestamp(idx++);
		obj.setDateValue1(dateValue1Ts == null ? null : dateValue1Ts.toLocalDateTime());
		Timestamp dateValue2Ts = rs.getTimestamp(idx++);
		obj.setDateValue2(dateValue2Ts == null ? null : dateValue2Ts.toLocalDateTime());
		// wasNull must be asked right after getLong: it tells a NULL reference from an ID of 0,
		// giving null instead of an object.
		long mobileDeviceID = rs.getLong(idx++);
		// Referenced objects are built from their ID alone; none of their own columns is read
		// here.
		obj.setMobileDevice(rs.wasNull() ? null : new MobileDevice(mobileDeviceID));
		// Plain numbers get no NULL check, so NULL reads as 0 (and as 0.0 for the double columns).
		obj.setNumberValue7(rs.getLong(idx++));
		obj.setProcessErrorMessage(rs.getString(idx++));
		obj.setProcessStatus(rs.getInt(idx++));
		Timestamp processedTimestampTs = rs.getTimestamp(idx++);
		obj.setProcessedTimestamp(processedTimestampTs == null ? null : processedTimestampTs.toLocalDateTime());
		long routeTransactionTypeID = rs.getLong(idx++);
		obj.setRouteTransactionType(rs.wasNull() ? null : new RouteTransactionType(routeTransactionTypeID));
		obj.setApprovalStatus(rs.getInt(idx++));
		long customerLinkID = rs.getLong(idx++);
		obj.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
		obj.setDeviceTransaction_ID(rs.getLong(idx++));
		obj.setDoubleValue2(rs.getDouble(idx++));
		obj.setDoubleValue3(rs.getDouble(idx++));
		long invoiceHeaderID = rs.getLong(idx++);
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		long invoiceLineID = rs.getLong(idx++);
		obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
		long masterRouteTransactionID = rs.getLong(idx++);
		obj.setMasterRouteTransaction(rs.wasNull() ? null : new RouteTransaction(masterRouteTransactionID));
		long newEmblemTemplateID = rs.getLong(idx++);
		obj.setNewEmblemTemplate(rs.wasNull() ? null : new EmblemTemplate(newEmblemTemplateID));
		obj.setNumberValue1(rs.getLong(idx++));
		obj.setNumberValue10(rs.getLong(idx++));
		obj.setNumberValue11(rs.getLong(idx++));
		obj.setNumberValue12(rs.getLong(idx++));
		obj.setNumberValue2(rs.getLong(idx++));
		obj.setNumberValue3(rs.getLong(idx++));
		obj.setNumberValue4(rs.getLong(idx++));
		obj.setNumberValue5(rs.getLong(idx++));
		obj.setNumberValue6(rs.getLong(idx++));
		obj.setNumberValue8(rs.getLong(idx++));
		long oldPlpcID = rs.getLong(idx++);
		obj.setOldPlpc(rs.wasNull() ? null : new ProductListPerCustomer(oldPlpcID));
		long reasonCodeID = rs.getLong(idx++);
		obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long routeControlID = rs.getLong(idx++);
		obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long stopID = rs.getLong(idx++);
		obj.setStop(rs.wasNull() ? null : new Stop(stopID));
		obj.setStringValue1(rs.getString(idx++));
		obj.setStringValue10(rs.getString(idx++));
		obj.setStringValue2(rs.getString(idx++));
		obj.setStringValue3(rs.getString(idx++));
		obj.setStringValue4(rs.getString(idx++));
		obj.setStringValue5(rs.getString(idx++));
		obj.setStringValue6(rs.getString(idx++));
		obj.setStringValue7(rs.getString(idx++));
		obj.setStringValue8(rs.getString(idx++));
		obj.setStringValue9(rs.getString(idx++));
		long wearerID = rs.getLong(idx++);
		obj.setWearer(rs.wasNull() ? null : new Wearer(wearerID));
		long wearerInventoryID = rs.getLong(idx++);
		obj.setWearerInventory(rs.wasNull() ? null : new WearerInventory(wearerInventoryID));
		obj.setWorkOrderNumber(rs.getLong(idx++));
		obj.setProcessedBySystemUserID(rs.getLong(idx++));
		obj.setApprovalRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Returns the next index, 53 when reading started at 2.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, RouteTransaction obj, int idx, boolean loadAll) throws SQLException {
		// loadAll makes no difference; all columns are read.
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, RouteTransaction obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An ID with no row throws an SQLException with vendor code 1403 instead of
				// leaving the object unfilled.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared by create and store: create binds the key as marker 1, store as the last marker after
	 * the 51 values; that and the row count check are the only differences.
	 */
	private long createOrStore(PreparedStatement stmt, RouteTransaction obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A key of zero or less gets the next ID of ROUTETRANSACTION before the insert, and
			// the object keeps it.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "ROUTETRANSACTION"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setTimestamp(idx++, obj.getApprovalTimestamp() == null ? null : Timestamp.valueOf(obj.getApprovalTimestamp()));
		stmt.setLong(idx++, obj.getApprovedBySystemUserID());
		stmt.setLong(idx++, obj.getCreationSystemUserID());
		stmt.setTimestamp(idx++, obj.getDateValue1() == null ? null : Timestamp.valueOf(obj.getDateValue1()));
		stmt.setTimestamp(idx++, obj.getDateValue2() == null ? null : Timestamp.valueOf(obj.getDateValue2()));
		// A null reference is written as a NUMERIC NULL, matching the wasNull reads, so null
		// references survive a save and reload.
		if (obj.getMobileDevice() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMobileDevice().getID());
		}
		// Plain numbers are always written as values, so a column read as 0 from NULL is written
		// back as 0.
		stmt.setLong(idx++, obj.getNumberValue7());
		stmt.setString(idx++, obj.getProcessErrorMessage());
		stmt.setInt(idx++, obj.getProcessStatus());
		stmt.setTimestamp(idx++, obj.getProcessedTimestamp() == null ? null : Timestamp.valueOf(obj.getProcessedTimestamp()));
		if (obj.getRouteTransactionType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteTransactionType().getID());
		}
		stmt.setInt(idx++, obj.getApprovalStatus());
		if (obj.getCustomerLink() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomerLink().getID());
		}
		stmt.setLong(idx++, obj.getDeviceTransaction_ID());
		stmt.setDouble(idx++, obj.getDoubleValue2());
		stmt.setDouble(idx++, obj.getDoubleValue3());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		if (obj.getInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLine().getID());
		}
		if (obj.getMasterRouteTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getMasterRouteTransaction().getID());
		}
		if (obj.getNewEmblemTemplate() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getNewEmblemTemplate().getID());
		}
		stmt.setLong(idx++, obj.getNumberValue1());
		stmt.setLong(idx++, obj.getNumberValue10());
		stmt.setLong(idx++, obj.getNumberValue11());
		stmt.setLong(idx++, obj.getNumberValue12());
		stmt.setLong(idx++, obj.getNumberValue2());
		stmt.setLong(idx++, obj.getNumberValue3());
		stmt.setLong(idx++, obj.getNumberValue4());
		stmt.setLong(idx++, obj.getNumberValue5());
		stmt.setLong(idx++, obj.getNumberValue6());
		stmt.setLong(idx++, obj.getNumberValue8());
		if (obj.getOldPlpc() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getOldPlpc().getID());
		}
		if (obj.getReasonCode() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getReasonCode().getID());
		}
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
		stmt.setString(idx++, obj.getStringValue1());
		stmt.setString(idx++, obj.getStringValue10());
		stmt.setString(idx++, obj.getStringValue2());
		stmt.setString(idx++, obj.getStringValue3());
		stmt.setString(idx++, obj.getStringValue4());
		stmt.setString(idx++, obj.getStringValue5());
		stmt.setString(idx++, obj.getStringValue6());
		stmt.setString(idx++, obj.getStringValue7());
		stmt.setString(idx++, obj.getStringValue8());
		stmt.setString(idx++, obj.getStringValue9());
		if (obj.getWearer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getWearer().getID());
		}
		if (obj.getWearerInventory() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getWearerInventory().getID());
		}
		stmt.setLong(idx++, obj.getWorkOrderNumber());
		stmt.setLong(idx++, obj.getProcessedBySystemUserID());
		stmt.setString(idx++, obj.getApprovalRemark());
		stmt.setLong(idx++, sysUserID);
		// One time is used for the row and for the object, so both agree.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that changes no row raises the 1403 error; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, RouteTransaction obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, RouteTransaction obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to columns; route_transaction_ID and processedStatus are
		// second names for ROUTETRANSACTION_ID and PROCESSSTATUS, and any other name gives null.
		switch (property) {
			case "ID": return "ROUTETRANSACTION_ID";
			case "approvalTimestamp": return "APPROVALTIMESTAMP";
			case "approvedBySystemUserID": return "APPROVEDBYSYSTEMUSER_ID";
			case "creationSystemUserID": return "CREATIONSYSTEMUSER_ID";
			case "dateValue1": return "DATEVALUE1";
			case "dateValue2": return "DATEVALUE2";
			case "mobileDevice": return "MOBILEDEVICE_ID";
			case "numberValue7": return "NUMBERVALUE7";
			case "processErrorMessage": return "PROCESSERRORMESSAGE";
			case "processStatus": return "PROCESSSTATUS";
			case "processedTimestamp": return "PROCESSEDTIMESTAMP";
			case "routeTransactionType": return "ROUTETRANSACTIONTYPE_ID";
			case "approvalStatus": return "APPROVALSTATUS";
			case "customerLink": return "CUSTOMERLINK_ID";
			case "deviceTransaction_ID": return "DEVICETRANSACTION__ID";
			case "doubleValue2": return "DOUBLEVALUE2";
			case "doubleValue3": return "DOUBLEVALUE3";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			case "invoiceLine": return "INVOICELINE_ID";
			case "masterRouteTransaction": return "MASTERROUTETRANSACTION_ID";
			case "newEmblemTemplate": return "NEWEMBLEMTEMPLATE_ID";
			case "numberValue1": return "NUMBERVALUE1";
			case "numberValue10": return "NUMBERVALUE10";
			case "numberValue11": return "NUMBERVALUE11";
			case "numberValue12": return "NUMBERVALUE12";
			case "numberValue2": return "NUMBERVALUE2";
			case "numberValue3": return "NUMBERVALUE3";
			case "numberValue4": return "NUMBERVALUE4";
			case "numberValue5": return "NUMBERVALUE5";
			case "numberValue6": return "NUMBERVALUE6";
			case "numberValue8": return "NUMBERVALUE8";
			case "oldPlpc": return "OLDPLPC_ID";
			case "reasonCode": return "REASONCODE_ID";
			case "routeControl": return "ROUTECONTROL_ID";
			case "stop": return "STOP_ID";
			case "stringValue1": return "STRINGVALUE1";
			case "stringValue10": return "STRINGVALUE10";
			case "stringValue2": return "STRINGVALUE2";
			case "stringValue3": return "STRINGVALUE3";
			case "stringValue4": return "STRINGVALUE4";
			case "stringValue5": return "STRINGVALUE5";
			case "stringValue6": return "STRINGVALUE6";
			case "stringValue7": return "STRINGVALUE7";
			case "stringValue8": return "STRINGVALUE8";
			case "stringValue9": return "STRINGVALUE9";
			case "wearer": return "WEARER_ID";
			case "wearerInventory": return "WEARERINVENTORY_ID";
			case "workOrderNumber": return "WORKORDERNUMBER";
			case "processedBySystemUserID": return "PROCESSEDBYSYSTEMUSER_ID";
			case "approvalRemark": return "APPROVALREMARK";
			case "route_transaction_ID": return "ROUTETRANSACTION_ID";
			case "processedStatus": return "PROCESSSTATUS";
			default: return null;
		}
	}

	/** The transactions that match the criteria (route control, approval and processing state), in the order they were made. */
	public List<RouteTransaction> getRouteOrderTransactionsForProcessing(SelectionCriteria sc) throws ServerArchipelException {
		// Uses only the criteria's conditions through getCollection, so the order is that of
		// ROUTETRANSACTION_ID.
		return getCollection(sc);
	}

	/** The IDs of the transactions that have the same master transaction as the given one (itself included). */
	public List<Long> getRouteTransactionIdsWithSameMaster(RouteTransaction routeTransaction) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		// The group is keyed by the master's ID, or by the transaction's own ID when it has no
		// master; e.g. transaction 12 with master 10 gives 10 and every transaction whose master
		// is 10.
		long masterID = routeTransaction.getMasterRouteTransaction() != null ? routeTransaction.getMasterRouteTransaction().getID() : routeTransaction.getID();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("MASTERROUTETRANSACTION_ID", 1, masterID, 9);
		sc.addCondition("ROUTETRANSACTION_ID", 1, masterID, 9);
		// Both conditions carry the same ID and are added in the order of the two markers; full
		// rows are loaded and only their IDs kept.
		for (RouteTransaction rt : getCollectionWhere("MASTERROUTETRANSACTION_ID = ? or ROUTETRANSACTION_ID = ?", sc)) {
			ids.add(rt.getID());
		}
		return ids;
	}

	/**
	 * Whether the same transaction, sent again by its device (same type, stop, mobile device and device transaction), was already
	 * processed (status 2). A transaction of no device (web check-in) is never one sent again.
	 */
	public boolean isRouteTransactionAlreadyProcessed(RouteTransaction routeTransaction, int routeTransactionTypeID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The type ID comes from the parameter, not from the transaction's own type.
		sc.addCondition("ROUTETRANSACTIONTYPE_ID", 1, routeTransactionTypeID, 9);
		// -1 is bound when the stop or device is missing, and since = never matches NULL, no row
		// with a NULL column is found this way.
		sc.addCondition("STOP_ID", 1, routeTransaction.getStop() == null ? -1L : routeTransaction.getStop().getID(), 9);
		sc.addCondition("MOBILEDEVICE_ID", 1, routeTransaction.getMobileDevice() == null ? -1L : routeTransaction.getMobileDevice().getID(), 9);
		sc.addCondition("DEVICETRANSACTION__ID", 1, routeTransaction.getDeviceTransaction_ID(), 9);
		// Excludes the transaction itself, so only another copy that is already processed counts.
		sc.addCondition("ROUTETRANSACTION_ID", 1, routeTransaction.getID(), 9);
		return !getCollectionWhere("ROUTETRANSACTIONTYPE_ID = ? and STOP_ID = ? and MOBILEDEVICE_ID = ? and DEVICETRANSACTION__ID = ? and ROUTETRANSACTION_ID <> ? and PROCESSSTATUS = 2", sc).isEmpty();
	}

	/** Marks the rejected (approval status 2) transactions of the route control as processed. */
	public void processRejectedTransForRouteControl(long routeControlID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Changes only rejected rows not yet processed (PROCESSSTATUS NULL or 0), so rows
			// already processed keep their processed time.
			stmt = Transaction.getConnection().prepareStatement("update ROUTETRANSACTION set PROCESSSTATUS = 2, PROCESSEDTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where ROUTECONTROL_ID = ? and APPROVALSTATUS = 2 and (PROCESSSTATUS is null or PROCESSSTATUS = 0)");
			// The same time goes into PROCESSEDTIMESTAMP and TIMESTAMP.
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt.setTimestamp(1, now);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, now);
			stmt.setLong(4, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Sets the processing status (and error message) of the transactions of the invoice. */
	public void updateTransWithIHToProcessed(long invoiceHeaderID, int processStatus, String errorMessage) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Every transaction of the invoice header is changed, whatever its current status; a
			// null errorMessage writes NULL.
			stmt = Transaction.getConnection().prepareStatement("update ROUTETRANSACTION set PROCESSSTATUS = ?, PROCESSERRORMESSAGE = ?, PROCESSEDTIMESTAMP = ?, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?");
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt.setInt(1, processStatus);
			stmt.setString(2, errorMessage);
			stmt.setTimestamp(3, now);
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, now);
			stmt.setLong(6, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Whether the route control has transactions that still wait for approval (status 0). */
	public boolean hasPendingRT(long routeControlID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("ROUTECONTROL_ID", 1, routeControlID, 9);
		// Full rows are loaded only to test for at least one; a NULL approval status counts as
		// pending.
		return !getCollectionWhere("ROUTECONTROL_ID = ? and (APPROVALSTATUS is null or APPROVALSTATUS = 0)", sc).isEmpty();
	}

	/** Approves the pending transactions of the route control, noting why in their remark. */
	public void approveAllTransForRouteControl(long routeControlID, String remark) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only pending rows (NULL or 0) are approved; the session user becomes both approver
			// and last changer, with one shared time.
			stmt = Transaction.getConnection().prepareStatement("update ROUTETRANSACTION set APPROVALSTATUS = 1, APPROVALREMARK = ?, APPROVALTIMESTAMP = ?, "
					+ "APPROVEDBYSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ? and (APPROVALSTATUS is null or APPROVALSTATUS = 0)");
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt.setString(1, remark);
			stmt.setTimestamp(2, now);
			stmt.setLong(3, getSysUserID());
			stmt.setLong(4, getSysUserID());
			stmt.setTimestamp(5, now);
			stmt.setLong(6, routeControlID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Route transaction categories (ROUTETRANSACTIONCATEGORY, by the category of the transaction's type). */
	public static final int CATEGORY_INVOICE_ADJUSTMENT = 1;
	public static final int CATEGORY_CONTRACT_ADJUSTMENT = 2;
	public static final int CATEGORY_ORDER = 3;

	/** The condition that the transaction's type is of the category (bound as a value). */
	private static final String OF_CATEGORY = "ROUTETRANSACTIONTYPE_ID in (select T.ROUTETRANSACTIONTYPE_ID from ROUTETRANSACTIONTYPE T where T.ROUTETRANSACTIONCATEGORY_ID = ?)";

	/** The transactions that match the criteria's conditions and the extra condition with its values. */
	private List<RouteTransaction> rtsFor(SelectionCriteria sc, String extra, Object... values) throws ServerArchipelException {
		// The criteria's own clause, if any, comes first and the extra condition after it, joined
		// by and; with no criteria or no conditions the extra condition is the whole clause.
		String where = sc == null ? null : getSQLWhere(sc);
		where = where == null ? extra : where + " and " + extra;
		// The conditions are copied into a new criteria so the caller's is not changed, and the
		// extra values go after them because their markers come last in the combined clause.
		SelectionCriteria all = new SelectionCriteria();
		if (sc != null) {
			for (SelectionCriteria.ConditionObject co : sc.getConditions()) {
				all.addCondition(co.getField(), co.getRelOperator(), co.getValue(), co.getBoolOperator());
			}
		}
		for (Object value : values) {
			// Each extra value becomes a condition only so it is bound in turn; e.g. a criteria
			// holding one route control condition plus category 1 binds the route control ID, then
			// 1.
			all.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, all);
	}

	/** The transactions of the category on the route control (only those waiting for manual approval, if asked). */
	public int countRouteTransPerCategory(long routeControlID, long categoryID, boolean approveManually) throws ServerArchipelException {
		// routeControlID binds the first marker and categoryID the one inside OF_CATEGORY; with
		// approveManually, coalesce counts NULL approval as pending. The count is cast to int.
		return (int) DbUtils.queryLong(0, "select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = ? and " + OF_CATEGORY
				+ (approveManually ? " and coalesce(APPROVALSTATUS, 0) = 0" : ""), routeControlID, categoryID);
	}

	/** The transactions of the category on the route control that wait for approval. */
	public int hasRouteTransactionInPending(long routeControlID, long categoryID) throws ServerArchipelException {
		// Returns the count itself; a value above 0 means pending transactions exist.
		return countRouteTransPerCategory(routeControlID, categoryID, true);
	}

	/** Whether a loss adjustment of an invoice line was registered at the stop for the wearer's item. */
	public boolean existsInvoiceLineLossAdjustmentTransaction(long stopID, long wearerInventoryID) throws ServerArchipelException {
		// Any transaction at that stop for that item with an invoice line set counts.
		return DbUtils.queryLong(0, "select count(*) from ROUTETRANSACTION where STOP_ID = ? and WEARERINVENTORY_ID = ? and INVOICELINE_ID is not null", stopID, wearerInventoryID) > 0;
	}

	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException {
		return rtsFor(sc, OF_CATEGORY, CATEGORY_INVOICE_ADJUSTMENT);
	}

	public List<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria sc) throws ServerArchipelException {
		return rtsFor(sc, OF_CATEGORY, CATEGORY_CONTRACT_ADJUSTMENT);
	}

	/** The order transactions of the criteria; the web check-in does not show rejected ones. */
	public List<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria sc, boolean isCalledFromWebX) throws ServerArchipelException {
		// The web check-in's extra condition has no marker, so the category stays the only extra
		// value; coalesce keeps rows whose approval status is NULL.
		return rtsFor(sc, OF_CATEGORY + (isCalledFromWebX ? " and coalesce(APPROVALSTATUS, 0) <> 2" : ""), CATEGORY_ORDER);
	}

	/** Each transaction of the route control with its approval status. */
	public List<RouteTransactionForCountDTO> getCountsForReviewedDialog(long routeControlID) throws ServerArchipelException {
		List<RouteTransactionForCountDTO> result = new ArrayList<>();
		// Rows are not sorted; each transaction gives one DTO.
		for (Object[] row : DbUtils.queryRows("select ROUTETRANSACTION_ID, APPROVALSTATUS from ROUTETRANSACTION where ROUTECONTROL_ID = ?", routeControlID)) {
			RouteTransactionForCountDTO dto = new RouteTransactionForCountDTO();
			dto.setRouteTransactionID(DbUtils.asLong(row[0]));
			dto.setApprovalStatus((int) DbUtils.asLong(row[1]));
			result.add(dto);
		}
		return result;
	}

	/** Per transaction category, the numbers of the customers of the stops with transactions on the route control. */
	public Map<Integer, List<Long>> getCustomerNumbersByRouteTransactionCategory(long routeControlID) throws ServerArchipelException {
		// The TreeMap keeps categories ascending and the query's order by keeps each list's
		// customer numbers ascending; distinct lists a customer once per category.
		Map<Integer, List<Long>> result = new TreeMap<>();
		// The inner joins drop transactions without a stop or a type, and the where drops types
		// without a category.
		for (Object[] row : DbUtils.queryRows("select distinct T.ROUTETRANSACTIONCATEGORY_ID, C.CUSTOMERNUMBER from ROUTETRANSACTION RT join ROUTETRANSACTIONTYPE T "
				+ "on T.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID join STOP S on S.STOP_ID = RT.STOP_ID join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID "
				+ "where RT.ROUTECONTROL_ID = ? and T.ROUTETRANSACTIONCATEGORY_ID is not null order by C.CUSTOMERNUMBER", routeControlID)) {
			result.computeIfAbsent((int) DbUtils.asLong(row[0]), k -> new ArrayList<>()).add(DbUtils.asLong(row[1]));
		}
		return result;
	}

	/** Per transaction type of the stop's not processed transactions (to be cancelled with it): the type and the count. */
	public List<DTONumber> getDTOCountsOfRouteTransactionsToBeCancelledList(long stopID) throws ServerArchipelException {
		List<DTONumber> result = new ArrayList<>();
		// Grouped by type ID only, so max() just picks the type's description; the left join keeps
		// transactions whose type has no row, with a NULL description. A NULL process status
		// counts as not processed.
		for (Object[] row : DbUtils.queryRows("select RT.ROUTETRANSACTIONTYPE_ID, count(*), max(T.FACTORYDESCRIPTION) from ROUTETRANSACTION RT left join ROUTETRANSACTIONTYPE T "
				+ "on T.ROUTETRANSACTIONTYPE_ID = RT.ROUTETRANSACTIONTYPE_ID where RT.STOP_ID = ? and coalesce(RT.PROCESSSTATUS, 0) <> 2 group by RT.ROUTETRANSACTIONTYPE_ID", stopID)) {
			result.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), (String) row[2]));
		}
		return result;
	}

	/** The items (wearer garments) registered on the route control's transactions for return. */
	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		// Counts transactions, so an item on two transactions counts twice.
		return (int) DbUtils.queryLong(0, "select count(*) from ROUTETRANSACTION where ROUTECONTROL_ID = ? and WEARERINVENTORY_ID is not null", routeControlID);
	}

	/** The transaction types, by ID. */
	public Map<Integer, RouteTransactionType> getRTTypesForAddModifyDialog() throws ServerArchipelException {
		// Keyed by the ID cast to int; the TreeMap keeps IDs ascending.
		Map<Integer, RouteTransactionType> types = new TreeMap<>();
		for (Object[] row : DbUtils.queryRows("select ROUTETRANSACTIONTYPE_ID, CODE, FACTORYDESCRIPTION from ROUTETRANSACTIONTYPE order by ROUTETRANSACTIONTYPE_ID")) {
			RouteTransactionType type = new RouteTransactionType(DbUtils.asLong(row[0]));
			type.setCode((String) row[1]);
			type.setFactoryDescription((String) row[2]);
			types.put((int) type.getID(), type);
		}
		return types;
	}

	/** The stop's latest transaction, which carries the new route control of the undeliverable stop (0: none). */
	public long getRouteTransactionWithNewRouteControlForUndeliverableStop(long stopID) throws ServerArchipelException {
		// Takes the highest transaction ID of the stop; with no transactions max gives NULL and
		// the 0 passed as default is returned.
		return DbUtils.queryLong(0, "select max(ROUTETRANSACTION_ID) from ROUTETRANSACTION where STOP_ID = ?", stopID);
	}

	/** The check-in tab counts: the contacts made at the route control's stops, and its customers with open receivables. */
	public DTORouteCheckInCounts getTabsCountsForRouteCheckInScreen(long routeControlID) throws ServerArchipelException {
		DTORouteCheckInCounts counts = new DTORouteCheckInCounts();
		// Contact stops come back in stop number order, and the contact count is the list's size.
		List<Long> contacts = DbUtils.queryLongs("select STOP_ID from STOP where ROUTECONTROL_ID = ? and HASCONTACT = 'Y' order by STOPNUMBER", routeControlID);
		counts.setContacts(contacts);
		counts.setNoOfContacts(contacts.size());
		// Counts each customer once however many open receivable rows it has.
		counts.setNoOfAccountsReceivables(DbUtils.queryLong(0, "select count(distinct S.CUSTOMER_LINK_ID) from STOP S join ARTRANSACTION AR on AR.BILLTOCUSTOMERLINK_ID = S.CUSTOMER_LINK_ID "
				+ "where S.ROUTECONTROL_ID = ? and AR.ISOPEN_YN = 'Y'", routeControlID));
		return counts;
	}

	/** Approves the transaction (approval status 1) by the session's user. */
	public void updateApprovalStatusRouteTransaction(long routeTransactionID) throws ServerArchipelException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// The session user is recorded as approver and as last changer, with one time for both.
		DbUtils.update("update ROUTETRANSACTION set APPROVALSTATUS = 1, APPROVALTIMESTAMP = ?, APPROVEDBYSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTETRANSACTION_ID = ?",
				now, getSysUserID(), getSysUserID(), now, routeTransactionID);
	}

	public void updateInvoiceAdjustmentRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		// Both update methods write the whole object through store, every column and not only the
		// changed ones.
		store(routeTransaction);
	}

	public void updateRouteTransaction(RouteTransaction routeTransaction) throws ServerArchipelException {
		store(routeTransaction);
	}

	/** Marks the transactions as rebilled (STRINGVALUE10 'Y'). */
	public void updateRouteTransactionStringValue10(List<Long> routeTransactionIDs) throws ServerArchipelException {
		// One update per ID; an empty list changes nothing.
		for (Long id : routeTransactionIDs) {
			updateColumn("ROUTETRANSACTION", "STRINGVALUE10", id, "Y");
		}
	}

	/** Sets the approval status (0 pending, 1 approved, 2 rejected) of the transactions, with their remarks, by the session's user. */
	public void updateRouteTransactionsApprovalStatus(List<RouteTransaction> routeTransactions, int approvalStatus) throws ServerArchipelException {
		// One time is shared by all the transactions of the call.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (RouteTransaction rt : routeTransactions) {
			// Status 0 clears the approval time and approver to NULL; any other status sets them
			// to now and the session user. The object's status is set after its row is written.
			DbUtils.update("update ROUTETRANSACTION set APPROVALSTATUS = ?, APPROVALREMARK = ?, APPROVALTIMESTAMP = ?, APPROVEDBYSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where ROUTETRANSACTION_ID = ?", approvalStatus, rt.getApprovalRemark(), approvalStatus == 0 ? null : now, approvalStatus == 0 ? null : Long.valueOf(getSysUserID()),
					getSysUserID(), now, rt.getID());
			rt.setApprovalStatus(approvalStatus);
		}
	}

	/** Sets the approval status of each service transaction as the web check-in changed it. */
	public void updateRouteTransactionsMultipleApprovalStatus(List<DTOServiceRouteTransaction> changed) throws ServerArchipelException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (DTOServiceRouteTransaction dto : changed) {
			// Unlike updateRouteTransactionsApprovalStatus, the approval time and approver are set
			// even for status 0, and the DTOs are left unchanged.
			DbUtils.update("update ROUTETRANSACTION set APPROVALSTATUS = ?, APPROVALREMARK = ?, APPROVALTIMESTAMP = ?, APPROVEDBYSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where ROUTETRANSACTION_ID = ?", dto.getApprovalStatus(), dto.getApprovalRemark(), now, getSysUserID(), getSysUserID(), now, dto.getRouteTransactionID());
		}
	}
}
