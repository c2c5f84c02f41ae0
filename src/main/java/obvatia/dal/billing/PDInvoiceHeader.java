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
import obvatia.bl.billing.ClientInvoiceHeader;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderReason;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceHeader objects in INVOICEHEADER.
 */
@Repository
public class PDInvoiceHeader extends PDGenericInvoiceHeader {

	public PDInvoiceHeader() {
		TABLENAME = "INVOICEHEADER";
		TABLENAME_ID = "INVOICEHEADER_ID";
		TABLE_FIELDS = "INVOICEHEADER_ID, INVOICENUMBER, PARENTINVOICEHEADER_ID, PARENTINVOICEHEADERNUMBER, INVOICETYPE, DOCUMENTTYPE, CREDITED, CASHCOLLECTED, SHOWONWEB, SHOWONWEBSYSTEMUSER_ID, SHOWONWEBTIMESTAMP, EMAILSTATUS, EMAILADDRESS, CONTAINRESIDENTIALSERVICE, TAXSTATUS, REALCOLLECTIONTYPE, SPLITLEVEL, SPECIAL, ALREADYPAID, ADDTOCONSOLIDATEDINV, CONVERTEDFROMLEGACY, INVOICEDATE, STARTDATE, ENDDATE, STARTWEEK, STARTYEAR, ENDWEEK, ENDYEAR, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, PRINTDATE, EXTERNALPRINTDATE, SPLITUPCODE, SPLITUPDESC, PURCHASEORDER, INTERNALREMARK, INVOICECOMMENTS, PAYTHISAMOUNT, PREBILLEDAMOUNT, CREDITLIMITAMOUNT, ROUNDINGAMOUNT, TOTALAMOUNTEXCLVAT, DELTOCUSTOMER_LINK_ID, DEBTOR_ID, BILLTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID, CONTACTPERSON_ID, ADDRESS_ID, DELIVERYADDRESS_ID, CURRENCY_ID, COSTCENTER_ID, INVOICEFREQUENCY_ID, CREDITEDINVOICEHEADER_ID, INVOICEHEADERREASON_ID, ADJUSTMENTREASON_ID, ROUTECONTROL_ID, ROUTESTOP_ID, STOP_ID, DTOROUTECONTROL_ID, DTOROUTESTOP_ID, INVOICEJOBSCHEDULE_ID, INVOICEHEADERCLIENT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICEHEADER (" + TABLE_FIELDS + ") values (" + getParams(64) + ")";
		STORE = "update INVOICEHEADER set INVOICENUMBER = ?, PARENTINVOICEHEADER_ID = ?, PARENTINVOICEHEADERNUMBER = ?, INVOICETYPE = ?, DOCUMENTTYPE = ?, CREDITED = ?, CASHCOLLECTED = ?, SHOWONWEB = ?, SHOWONWEBSYSTEMUSER_ID = ?, SHOWONWEBTIMESTAMP = ?, EMAILSTATUS = ?, EMAILADDRESS = ?, CONTAINRESIDENTIALSERVICE = ?, TAXSTATUS = ?, REALCOLLECTIONTYPE = ?, SPLITLEVEL = ?, SPECIAL = ?, ALREADYPAID = ?, ADDTOCONSOLIDATEDINV = ?, CONVERTEDFROMLEGACY = ?, INVOICEDATE = ?, STARTDATE = ?, ENDDATE = ?, STARTWEEK = ?, STARTYEAR = ?, ENDWEEK = ?, ENDYEAR = ?, NEXTPERIODSTARTDATE = ?, NEXTPERIODENDDATE = ?, PRINTDATE = ?, EXTERNALPRINTDATE = ?, SPLITUPCODE = ?, SPLITUPDESC = ?, PURCHASEORDER = ?, INTERNALREMARK = ?, INVOICECOMMENTS = ?, PAYTHISAMOUNT = ?, PREBILLEDAMOUNT = ?, CREDITLIMITAMOUNT = ?, ROUNDINGAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, DELTOCUSTOMER_LINK_ID = ?, DEBTOR_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, PAYBYCUSTOMER_LINK_ID = ?, CONTACTPERSON_ID = ?, ADDRESS_ID = ?, DELIVERYADDRESS_ID = ?, CURRENCY_ID = ?, COSTCENTER_ID = ?, INVOICEFREQUENCY_ID = ?, CREDITEDINVOICEHEADER_ID = ?, INVOICEHEADERREASON_ID = ?, ADJUSTMENTREASON_ID = ?, ROUTECONTROL_ID = ?, ROUTESTOP_ID = ?, STOP_ID = ?, DTOROUTECONTROL_ID = ?, DTOROUTESTOP_ID = ?, INVOICEJOBSCHEDULE_ID = ?, INVOICEHEADERCLIENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEHEADER where INVOICEHEADER_ID = ?";
		REMOVE = "delete from INVOICEHEADER where INVOICEHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ? for update";
	}

	@Override
	public List<InvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceHeader> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeader> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from INVOICEHEADER" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICEHEADER_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceHeader obj = new InvoiceHeader(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceHeader obj, int idx) throws SQLException {
		obj.setInvoiceNumber(rs.getLong(idx++));
		obj.setParentInvoiceHeaderID(rs.getLong(idx++));
		obj.setParentInvoiceHeaderNumber(rs.getLong(idx++));
		obj.setInvoiceType(rs.getInt(idx++));
		obj.setDocumentType(rs.getInt(idx++));
		obj.setCredited(rs.getInt(idx++));
		obj.setCashCollected(rs.getInt(idx++));
		obj.setShowOnWeb(rs.getInt(idx++));
		obj.setShowOnWebSystemUserId(rs.getLong(idx++));
		obj.setShowOnWebTimestamp(rs.getTimestamp(idx++));
		obj.setEmailStatus(rs.getInt(idx++));
		obj.setEmailAddress(rs.getString(idx++));
		obj.setContainResidentialService(rs.getInt(idx++));
		obj.setTaxStatus(rs.getInt(idx++));
		obj.setRealCollectionType(rs.getInt(idx++));
		obj.setSplitLevel(rs.getInt(idx++));
		obj.setSpecial("Y".equals(rs.getString(idx++)));
		obj.setAlreadyPaid("Y".equals(rs.getString(idx++)));
		obj.setAddtoConsolidatedInv("Y".equals(rs.getString(idx++)));
		obj.setConvertedFromLegacy("Y".equals(rs.getString(idx++)));
		obj.setInvoiceDate(rs.getDate(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setStartWeek(rs.getInt(idx++));
		obj.setStartYear(rs.getInt(idx++));
		obj.setEndWeek(rs.getInt(idx++));
		obj.setEndYear(rs.getInt(idx++));
		obj.setNextPeriodStartDate(rs.getDate(idx++));
		obj.setNextPeriodEndDate(rs.getDate(idx++));
		obj.setPrintDate(rs.getDate(idx++));
		obj.setExternalPrintDate(rs.getDate(idx++));
		obj.setSplitUpCode(rs.getString(idx++));
		obj.setSplitUpDesc(rs.getString(idx++));
		obj.setPurchaseOrder(rs.getString(idx++));
		obj.setInternalRemark(rs.getString(idx++));
		obj.setInvoiceComments(rs.getString(idx++));
		obj.setPayThisAmount(rs.getDouble(idx++));
		obj.setPreBilledAmount(rs.getDouble(idx++));
		obj.setCreditLimitAmount(rs.getDouble(idx++));
		obj.setRoundingAmount(rs.getDouble(idx++));
		obj.setTotalAmountExclVAT(rs.getDouble(idx++));
		long customerID = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long debtorID = rs.getLong(idx++);
		obj.setDebtor(rs.wasNull() ? null : new Debtor(debtorID));
		long billToCustomerID = rs.getLong(idx++);
		obj.setBillToCustomer(rs.wasNull() ? null : new Customer(billToCustomerID));
		long payByCustomerID = rs.getLong(idx++);
		obj.setPayByCustomer(rs.wasNull() ? null : new Customer(payByCustomerID));
		long contactPersonID = rs.getLong(idx++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
		long addressID = rs.getLong(idx++);
		obj.setAddress(rs.wasNull() ? null : new Address(addressID));
		long deliveryAddressID = rs.getLong(idx++);
		obj.setDeliveryAddress(rs.wasNull() ? null : new Address(deliveryAddressID));
		long currencyID = rs.getLong(idx++);
		obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		long costCenterID = rs.getLong(idx++);
		obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		long invoiceFrequencyID = rs.getLong(idx++);
		obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		long creditedInvoiceHeaderID = rs.getLong(idx++);
		obj.setCreditedInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(creditedInvoiceHeaderID));
		long invoiceHeaderReasonID = rs.getLong(idx++);
		obj.setInvoiceHeaderReason(rs.wasNull() ? null : new InvoiceHeaderReason(invoiceHeaderReasonID));
		long adjustmentReasonID = rs.getLong(idx++);
		obj.setAdjustmentReason(rs.wasNull() ? null : new ReasonCode(adjustmentReasonID));
		long routeControlID = rs.getLong(idx++);
		obj.setRouteControl(rs.wasNull() ? null : new RouteControl(routeControlID));
		long routeStopID = rs.getLong(idx++);
		obj.setRouteStop(rs.wasNull() ? null : new RouteStop(routeStopID));
		long stopID = rs.getLong(idx++);
		obj.setStop(rs.wasNull() ? null : new Stop(stopID));
		long DTORouteControlID = rs.getLong(idx++);
		obj.setDTORouteControl(rs.wasNull() ? null : new DTONumber(DTORouteControlID));
		long DTORouteStopID = rs.getLong(idx++);
		obj.setDTORouteStop(rs.wasNull() ? null : new DTONumber(DTORouteStopID));
		obj.setInvoiceJobScheduleID(rs.getLong(idx++));
		long invoiceHeaderClientID = rs.getLong(idx++);
		obj.setInvoiceHeaderClient(rs.wasNull() ? null : new ClientInvoiceHeader(invoiceHeaderClientID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeader obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeader obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceHeader obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEHEADER"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setLong(idx++, obj.getInvoiceNumber());
		stmt.setLong(idx++, obj.getParentInvoiceHeaderID());
		stmt.setLong(idx++, obj.getParentInvoiceHeaderNumber());
		stmt.setInt(idx++, obj.getInvoiceType());
		stmt.setInt(idx++, obj.getDocumentType());
		stmt.setInt(idx++, obj.getCredited());
		stmt.setInt(idx++, obj.getCashCollected());
		stmt.setInt(idx++, obj.getShowOnWeb());
		stmt.setLong(idx++, obj.getShowOnWebSystemUserId());
		stmt.setTimestamp(idx++, obj.getShowOnWebTimestamp());
		stmt.setInt(idx++, obj.getEmailStatus());
		stmt.setString(idx++, obj.getEmailAddress());
		stmt.setInt(idx++, obj.getContainResidentialService());
		stmt.setInt(idx++, obj.getTaxStatus());
		stmt.setInt(idx++, obj.getRealCollectionType());
		stmt.setInt(idx++, obj.getSplitLevel());
		stmt.setString(idx++, obj.isSpecial() ? "Y" : "N");
		stmt.setString(idx++, obj.isAlreadyPaid() ? "Y" : "N");
		stmt.setString(idx++, obj.isAddtoConsolidatedInv() ? "Y" : "N");
		stmt.setString(idx++, obj.isConvertedFromLegacy() ? "Y" : "N");
		stmt.setDate(idx++, obj.getInvoiceDate());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setInt(idx++, obj.getStartWeek());
		stmt.setInt(idx++, obj.getStartYear());
		stmt.setInt(idx++, obj.getEndWeek());
		stmt.setInt(idx++, obj.getEndYear());
		stmt.setDate(idx++, obj.getNextPeriodStartDate());
		stmt.setDate(idx++, obj.getNextPeriodEndDate());
		stmt.setDate(idx++, obj.getPrintDate());
		stmt.setDate(idx++, obj.getExternalPrintDate());
		stmt.setString(idx++, obj.getSplitUpCode());
		stmt.setString(idx++, obj.getSplitUpDesc());
		stmt.setString(idx++, obj.getPurchaseOrder());
		stmt.setString(idx++, obj.getInternalRemark());
		stmt.setString(idx++, obj.getInvoiceComments());
		stmt.setDouble(idx++, obj.getPayThisAmount());
		stmt.setDouble(idx++, obj.getPreBilledAmount());
		stmt.setDouble(idx++, obj.getCreditLimitAmount());
		stmt.setDouble(idx++, obj.getRoundingAmount());
		stmt.setDouble(idx++, obj.getTotalAmountExclVAT());
		if (obj.getCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomer().getID());
		}
		if (obj.getDebtor() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDebtor().getID());
		}
		if (obj.getBillToCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getBillToCustomer().getID());
		}
		if (obj.getPayByCustomer() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPayByCustomer().getID());
		}
		if (obj.getContactPerson() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContactPerson().getID());
		}
		if (obj.getAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getAddress().getID());
		}
		if (obj.getDeliveryAddress() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDeliveryAddress().getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCurrency().getID());
		}
		if (obj.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCostCenter().getID());
		}
		if (obj.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
		}
		if (obj.getCreditedInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCreditedInvoiceHeader().getID());
		}
		if (obj.getInvoiceHeaderReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeaderReason().getID());
		}
		if (obj.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getAdjustmentReason().getID());
		}
		if (obj.getRouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		}
		if (obj.getRouteStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getRouteStop().getID());
		}
		if (obj.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getStop().getID());
		}
		if (obj.getDTORouteControl() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDTORouteControl().getID());
		}
		if (obj.getDTORouteStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDTORouteStop().getID());
		}
		stmt.setLong(idx++, obj.getInvoiceJobScheduleID());
		if (obj.getInvoiceHeaderClient() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeaderClient().getID());
		}
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "INVOICEHEADER_ID";
			case "invoiceNumber": return "INVOICENUMBER";
			case "parentInvoiceHeaderID": return "PARENTINVOICEHEADER_ID";
			case "parentInvoiceHeaderNumber": return "PARENTINVOICEHEADERNUMBER";
			case "invoiceType": return "INVOICETYPE";
			case "documentType": return "DOCUMENTTYPE";
			case "credited": return "CREDITED";
			case "cashCollected": return "CASHCOLLECTED";
			case "showOnWeb": return "SHOWONWEB";
			case "showOnWebSystemUserId": return "SHOWONWEBSYSTEMUSER_ID";
			case "showOnWebTimestamp": return "SHOWONWEBTIMESTAMP";
			case "emailStatus": return "EMAILSTATUS";
			case "emailAddress": return "EMAILADDRESS";
			case "containResidentialService": return "CONTAINRESIDENTIALSERVICE";
			case "taxStatus": return "TAXSTATUS";
			case "realCollectionType": return "REALCOLLECTIONTYPE";
			case "splitLevel": return "SPLITLEVEL";
			case "special": return "SPECIAL";
			case "alreadyPaid": return "ALREADYPAID";
			case "addtoConsolidatedInv": return "ADDTOCONSOLIDATEDINV";
			case "convertedFromLegacy": return "CONVERTEDFROMLEGACY";
			case "invoiceDate": return "INVOICEDATE";
			case "startDate": return "STARTDATE";
			case "endDate": return "ENDDATE";
			case "startWeek": return "STARTWEEK";
			case "startYear": return "STARTYEAR";
			case "endWeek": return "ENDWEEK";
			case "endYear": return "ENDYEAR";
			case "nextPeriodStartDate": return "NEXTPERIODSTARTDATE";
			case "nextPeriodEndDate": return "NEXTPERIODENDDATE";
			case "printDate": return "PRINTDATE";
			case "externalPrintDate": return "EXTERNALPRINTDATE";
			case "splitUpCode": return "SPLITUPCODE";
			case "splitUpDesc": return "SPLITUPDESC";
			case "purchaseOrder": return "PURCHASEORDER";
			case "internalRemark": return "INTERNALREMARK";
			case "invoiceComments": return "INVOICECOMMENTS";
			case "payThisAmount": return "PAYTHISAMOUNT";
			case "preBilledAmount": return "PREBILLEDAMOUNT";
			case "creditLimitAmount": return "CREDITLIMITAMOUNT";
			case "roundingAmount": return "ROUNDINGAMOUNT";
			case "totalAmountExclVAT": return "TOTALAMOUNTEXCLVAT";
			case "customer": return "DELTOCUSTOMER_LINK_ID";
			case "debtor": return "DEBTOR_ID";
			case "billToCustomer": return "BILLTOCUSTOMER_LINK_ID";
			case "payByCustomer": return "PAYBYCUSTOMER_LINK_ID";
			case "contactPerson": return "CONTACTPERSON_ID";
			case "address": return "ADDRESS_ID";
			case "deliveryAddress": return "DELIVERYADDRESS_ID";
			case "currency": return "CURRENCY_ID";
			case "costCenter": return "COSTCENTER_ID";
			case "invoiceFrequency": return "INVOICEFREQUENCY_ID";
			case "creditedInvoiceHeader": return "CREDITEDINVOICEHEADER_ID";
			case "invoiceHeaderReason": return "INVOICEHEADERREASON_ID";
			case "adjustmentReason": return "ADJUSTMENTREASON_ID";
			case "routeControl": return "ROUTECONTROL_ID";
			case "routeStop": return "ROUTESTOP_ID";
			case "stop": return "STOP_ID";
			case "DTORouteControl": return "DTOROUTECONTROL_ID";
			case "DTORouteStop": return "DTOROUTESTOP_ID";
			case "invoiceJobScheduleID": return "INVOICEJOBSCHEDULE_ID";
			case "invoiceHeaderClient": return "INVOICEHEADERCLIENT_ID";
			default: return null;
		}
	}

	private List<InvoiceHeader> getInvoices(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}

	/** Sets the e-mail status of the invoice (for instance 3 when it was sent). */
	public void updateEmailStatus(long invoiceHeaderID, int status) throws ServerArchipelException {
		updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeaderID, Integer.valueOf(status));
	}

	/** Sets the e-mail status of the invoice unless it was already sent (status 3); returns whether it changed. */
	public boolean updateEmailStatusIfNotAlreadySent(long invoiceHeaderID, int status) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"update INVOICEHEADER set EMAILSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ? and (EMAILSTATUS is null or EMAILSTATUS <> 3)");
			stmt.setInt(1, status);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, invoiceHeaderID);
			return stmt.executeUpdate() > 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsInvoice(long invoiceHeaderID) throws ServerArchipelException {
		return !getInvoices("INVOICEHEADER_ID = ?", invoiceHeaderID).isEmpty();
	}

	/** The invoices that a run of an invoice job created for a business unit (only the parents of split invoices, if asked). */
	public ArrayList<InvoiceHeader> getInvoiceHeadersForSchedule(long invoiceJobScheduleID, long businessUnitID, boolean onlyParents) throws ServerArchipelException {
		return new ArrayList<>(getInvoices("INVOICEJOBSCHEDULE_ID = ? and INVOICEBUSINESSUNIT_ID = ?"
				+ (onlyParents ? " and (PARENTINVOICEHEADER_ID is null or PARENTINVOICEHEADER_ID = INVOICEHEADER_ID)" : ""),
				invoiceJobScheduleID, businessUnitID));
	}

	/** The invoices of the customer that are not finalized (no print date) yet, of a business unit and invoice frequency (-1: any). */
	public List<InvoiceHeader> getNotFinalizedInvoices(long customerID, long businessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		return getInvoices("DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is null and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and (? = -1 or INVOICEFREQUENCY_ID = ?)",
				customerID, businessUnitID, businessUnitID, invoiceFrequencyID, invoiceFrequencyID);
	}

	/** The invoice or other document (document type) with the number, or null. */
	public InvoiceHeader getDocumentHeaderByNumber(long number, int documentType) throws ServerArchipelException {
		List<InvoiceHeader> found = getInvoices("INVOICENUMBER = ? and DOCUMENTTYPE = ?", number, documentType);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The invoices of the route controls, by route control and then stop. */
	public List<InvoiceHeader> getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		for (RouteControl rc : routeControls) {
			List<InvoiceHeader> invoices = getInvoices("ROUTECONTROL_ID = ?", rc.getID());
			invoices.sort((a, b) -> {
				int sa = a.getStop() == null ? 0 : a.getStop().getStopNumber();
				int sb = b.getStop() == null ? 0 : b.getStop().getStopNumber();
				return orderByStopNrAsc ? Integer.compare(sa, sb) : Integer.compare(sb, sa);
			});
			result.addAll(invoices);
		}
		return result;
	}

	/** Whether the route control has invoices that still wait for taxation (tax status 1: new, not taxed). */
	public boolean hasNewUntaxedInvoices(long routeControlID) throws ServerArchipelException {
		return !getInvoices("ROUTECONTROL_ID = ? and TAXSTATUS = 1", routeControlID).isEmpty();
	}

	/** The invoices that a consolidated invoice holds. */
	public List<InvoiceHeader> getChildsOfConsolidatedInvoice(long parentInvoiceHeaderID) throws ServerArchipelException {
		return getInvoices("PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	/** Links the invoices to the run of the invoice job that created them. */
	public void updateInvoiceJob(List<Long> invoiceHeaderIDs, long invoiceJobScheduleID) throws ServerArchipelException {
		for (Long id : invoiceHeaderIDs) {
			updateColumn("INVOICEHEADER", "INVOICEJOBSCHEDULE_ID", id, Long.valueOf(invoiceJobScheduleID));
		}
	}

	/** E-mail statuses: 0 not exported, 1 exported to PDF and ready to be mailed, 3 mailed. */
	public static final int EMAIL_READY_TO_SEND = 1;

	private static final String OF_PLANT = "INVOICEBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";

	/**
	 * The finalized documents (invoices 1, statements 2 ...) of the plant whose PDF is ready to be
	 * mailed; direct invoices are those made at a stop of a route control.
	 */
	public List<InvoiceHeader> getInvoicesReadyToSend(long plantID, int documentType, boolean directInvoices) throws ServerArchipelException {
		return getInvoices(OF_PLANT + " and DOCUMENTTYPE = ? and EMAILSTATUS = " + EMAIL_READY_TO_SEND
				+ " and ROUTECONTROL_ID is " + (directInvoices ? "not null" : "null") + " order by INVOICENUMBER", plantID, documentType);
	}

	/**
	 * The finalized invoices (print date set) whose PDF is still to be made: of the one invoice
	 * (invoiceHeaderID > 0), else of the plant, direct ones or not, credit notes included if asked.
	 */
	public List<InvoiceHeader> getInvoicesToExportToPDF(long invoiceHeaderID, boolean directInvoices, long plantID, boolean withCreditNotes) throws ServerArchipelException {
		if (invoiceHeaderID > 0) {
			return getInvoices("INVOICEHEADER_ID = ? and PRINTDATE is not null", invoiceHeaderID);
		}
		return getInvoices(OF_PLANT + " and PRINTDATE is not null and (EMAILSTATUS is null or EMAILSTATUS = 0)"
				+ " and ROUTECONTROL_ID is " + (directInvoices ? "not null" : "null")
				+ (withCreditNotes ? "" : " and (CREDITEDINVOICEHEADER_ID is null)") + " order by INVOICENUMBER", plantID);
	}

	/** The finalized invoices of the plant whose PDF is still to be made, direct ones or not. */
	public List<InvoiceHeader> getInvoicesNeedToCreatePDF(long plantID) throws ServerArchipelException {
		return getInvoices(OF_PLANT + " and PRINTDATE is not null and (EMAILSTATUS is null or EMAILSTATUS = 0) order by INVOICENUMBER", plantID);
	}

	// ---- invoice finalization, credit invoices and e-mailing

	/** Locks the invoice headers of the IDs until the transaction ends. */
	public void lockInvoiceHeaders(List invoiceHeaderIDs) throws ServerArchipelException {
		for (Object id : invoiceHeaderIDs) {
			DbUtils.queryRows("select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ? for update", ((Number) id).longValue());
		}
	}

	public void loadMinInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		load(invoiceHeader);
	}

	/** The invoice header with its lines, for printing. */
	public InvoiceHeader getInvoiceInfoForPrinting(long invoiceHeaderID, int copyType) throws ServerArchipelException {
		InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
		load(ih);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		ih.setInvoiceLines(obvatia.bl.Main.getBean(PDInvoiceLine.class).getCollection(sc));
		return ih;
	}

	/** The invoice header as stored, for export. */
	public InvoiceHeader getInvoiceInfoForExport(InvoiceHeader invoiceHeader, boolean withLines) throws ServerArchipelException {
		return withLines ? getInvoiceInfoForPrinting(invoiceHeader.getID(), -1) : loadAndReturn(invoiceHeader);
	}

	/** Gives the invoice its number when it has none: the next of the invoice numbers. */
	public void getInvoiceNumber(InvoiceHeader invoiceHeader, obvatia.bl.plant.BusinessUnit businessUnit) throws ServerArchipelException {
		if (invoiceHeader.getInvoiceNumber() > 0) {
			return;
		}
		try {
			invoiceHeader.setInvoiceNumber(getSequenceNextVal(Transaction.getConnection(), "SEQ_INVOICENUMBER"));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		DbUtils.update("update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", invoiceHeader.getInvoiceNumber(), invoiceHeader.getID());
	}

	public void updateCredited(long invoiceHeaderID, int credited) throws ServerArchipelException {
		DbUtils.update("update INVOICEHEADER set CREDITED = ? where INVOICEHEADER_ID = ?", credited, invoiceHeaderID);
	}

	/** Whether the invoice has a line that no credit invoice line credits. */
	public boolean existNonCreditedInvoiceLine(long invoiceHeaderID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and CREDITINVOICELINE_ID is null", invoiceHeaderID) > 0;
	}

	/** Sets the invoice's total (without VAT) and the amount to pay from its lines. */
	public void updateInvoiceHeaderAmounts(InvoiceHeader invoiceHeader, boolean b1, boolean b2, boolean b3, boolean b4) throws ServerArchipelException {
		DbUtils.update("update INVOICEHEADER set TOTALAMOUNTEXCLVAT = (select coalesce(sum(L.AMOUNT), 0) from INVOICELINE L join INVOICELINETYPE T"
				+ " on T.INVOICELINETYPE_ID = L.INVOICELINETYPE_ID where L.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID and T.TYPE <> 18),"
				+ " PAYTHISAMOUNT = (select coalesce(sum(L.AMOUNT), 0) from INVOICELINE L where L.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID)"
				+ " where INVOICEHEADER_ID = ?", invoiceHeader.getID());
	}

	public void storeUS(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		store(invoiceHeader);
	}

	/** The bill-to customer of the invoice. */
	public Customer getCustomerInfoForPrint(long invoiceHeaderID) throws ServerArchipelException {
		long customerID = DbUtils.queryLong(0, "select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
		Customer customer = new Customer(customerID);
		obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomer.class).load(customer);
		return customer;
	}

	/** The other invoices of the split-up of the invoice: same customer, date, frequency and business unit, with a split-up code. */
	public List<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long customerID, java.util.Date invoiceDate, long invoiceFrequencyID, long businessUnitID)
			throws ServerArchipelException {
		return getInvoices("INVOICEHEADER_ID <> ? and DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = ? and INVOICEFREQUENCY_ID = ? and INVOICEBUSINESSUNIT_ID = ?"
				+ " and SPLITUPCODE is not null order by INVOICENUMBER", invoiceHeaderID, customerID, invoiceDate == null ? null : new Date(invoiceDate.getTime()),
				invoiceFrequencyID, businessUnitID);
	}

	/** The statements of the plant whose PDF is still to be made. */
	public List<Long> getStatementsForExportToPdf(long plantID, boolean onlyNotExported) throws ServerArchipelException {
		return DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where " + OF_PLANT + " and DOCUMENTTYPE = 2"
				+ (onlyNotExported ? " and PDFARCHIVEDAPPENDIX is null" : "") + " order by INVOICENUMBER", plantID);
	}

	/** The business unit that processed the invoice (its first line's), else the default one. */
	public obvatia.bl.plant.BusinessUnit getProcessBUForARTransaction(long invoiceHeaderID, boolean b, long defaultBusinessUnitID) throws ServerArchipelException {
		long id = DbUtils.queryLong(defaultBusinessUnitID, "select INVOICEBUSINESSUNIT_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
		return new obvatia.bl.plant.BusinessUnit(id);
	}

	/** The tax authorities (state, city and county) of the invoice's customer. */
	public obvatia.bl.billing.TaxAuthoritiesDTO getTaxAuthorities(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		obvatia.bl.billing.TaxAuthoritiesDTO dto = new obvatia.bl.billing.TaxAuthoritiesDTO();
		if (invoiceHeader.getCustomer() != null) {
			dto.setStates(invoiceHeader.getCustomer().getStates());
		}
		return dto;
	}

	private InvoiceHeader loadAndReturn(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		load(invoiceHeader);
		return invoiceHeader;
	}
}
