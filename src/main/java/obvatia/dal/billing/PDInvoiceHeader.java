/*
 * Maps invoice headers to and from the INVOICEHEADER table and gathers the many queries and
 * updates the billing jobs run on them. Reads go through getCollectionWhere, which selects the 66
 * table columns plus the five JOINED subselects, fills each header with readDataIntoObject and
 * then readJoined; most finders build a where clause and hand its values to getInvoices, which
 * binds them to the ? markers by position. Writes go through createOrStore, which binds one column
 * order for both insert and update and stamps the row with the user and a fresh timestamp. Other
 * members run a single SQL statement through DbUtils or a database procedure through
 * callProcedure. References read from a row are bare objects holding only an ID, which later loads
 * fill where needed.
 */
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
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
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

	/** After the table's fields: the number, name and language (ID and code) of the invoice's customer and the number of its invoice frequency, which the invoices' readers take. */
	private static final String JOINED = ", (select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID),"
			+ " (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID),"
			+ " (select C.LANGUAGE_ID from CUSTOMER C where C.CUSTOMER_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID),"
			+ " (select L.CODE from CUSTOMER C join LANGUAGES L on L.LANGUAGE_ID = C.LANGUAGE_ID where C.CUSTOMER_ID = INVOICEHEADER.DELTOCUSTOMER_LINK_ID),"
			+ " (select F.INVOICEFREQUENCYNUMBER from INVOICEFREQUENCY F where F.INVOICEFREQUENCY_ID = INVOICEHEADER.INVOICEFREQUENCY_ID)";

	/**
	 * Sets the inherited SQL strings, which all share one column order: TABLE_FIELDS lists 66
	 * columns with the ID first, CREATE binds all 66, and STORE sets the other 65 and binds the ID
	 * last, which is exactly the order createOrStore fills. Adding a column means changing
	 * TABLE_FIELDS, STORE, the marker count, readDataIntoObject and createOrStore together.
	 */
	public PDInvoiceHeader() {
		TABLENAME = "INVOICEHEADER";
		TABLENAME_ID = "INVOICEHEADER_ID";
		TABLE_FIELDS = "INVOICEHEADER_ID, INVOICENUMBER, PARENTINVOICEHEADER_ID, PARENTINVOICEHEADERNUMBER, INVOICETYPE, DOCUMENTTYPE, CREDITED, CASHCOLLECTED, SHOWONWEB, SHOWONWEBSYSTEMUSER_ID, SHOWONWEBTIMESTAMP, EMAILSTATUS, EMAILADDRESS, CONTAINRESIDENTIALSERVICE, TAXSTATUS, REALCOLLECTIONTYPE, SPLITLEVEL, SPECIAL, ALREADYPAID, ADDTOCONSOLIDATEDINV, CONVERTEDFROMLEGACY, INVOICEDATE, STARTDATE, ENDDATE, STARTWEEK, STARTYEAR, ENDWEEK, ENDYEAR, NEXTPERIODSTARTDATE, NEXTPERIODENDDATE, PRINTDATE, EXTERNALPRINTDATE, SPLITUPCODE, SPLITUPDESC, PURCHASEORDER, INTERNALREMARK, INVOICECOMMENTS, PAYTHISAMOUNT, PREBILLEDAMOUNT, CREDITLIMITAMOUNT, ROUNDINGAMOUNT, TOTALAMOUNTEXCLVAT, DELTOCUSTOMER_LINK_ID, DEBTOR_ID, BILLTOCUSTOMER_LINK_ID, PAYBYCUSTOMER_LINK_ID, CONTACTPERSON_ID, ADDRESS_ID, DELIVERYADDRESS_ID, CURRENCY_ID, COSTCENTER_ID, INVOICEFREQUENCY_ID, CREDITEDINVOICEHEADER_ID, INVOICEHEADERREASON_ID, ADJUSTMENTREASON_ID, ROUTECONTROL_ID, ROUTESTOP_ID, STOP_ID, DTOROUTECONTROL_ID, DTOROUTESTOP_ID, INVOICEJOBSCHEDULE_ID, INVOICEHEADERCLIENT_ID, INVOICEBUSINESSUNIT_ID, STATUS_ID, SYSTEMUSER_ID, TIMESTAMP";
		// The count given to getParams matches the 66 names of TABLE_FIELDS, one marker per column
		// as createOrStore binds them on insert.
		CREATE = "insert into INVOICEHEADER (" + TABLE_FIELDS + ") values (" + getParams(66) + ")";
		STORE = "update INVOICEHEADER set INVOICENUMBER = ?, PARENTINVOICEHEADER_ID = ?, PARENTINVOICEHEADERNUMBER = ?, INVOICETYPE = ?, DOCUMENTTYPE = ?, CREDITED = ?, CASHCOLLECTED = ?, SHOWONWEB = ?, SHOWONWEBSYSTEMUSER_ID = ?, SHOWONWEBTIMESTAMP = ?, EMAILSTATUS = ?, EMAILADDRESS = ?, CONTAINRESIDENTIALSERVICE = ?, TAXSTATUS = ?, REALCOLLECTIONTYPE = ?, SPLITLEVEL = ?, SPECIAL = ?, ALREADYPAID = ?, ADDTOCONSOLIDATEDINV = ?, CONVERTEDFROMLEGACY = ?, INVOICEDATE = ?, STARTDATE = ?, ENDDATE = ?, STARTWEEK = ?, STARTYEAR = ?, ENDWEEK = ?, ENDYEAR = ?, NEXTPERIODSTARTDATE = ?, NEXTPERIODENDDATE = ?, PRINTDATE = ?, EXTERNALPRINTDATE = ?, SPLITUPCODE = ?, SPLITUPDESC = ?, PURCHASEORDER = ?, INTERNALREMARK = ?, INVOICECOMMENTS = ?, PAYTHISAMOUNT = ?, PREBILLEDAMOUNT = ?, CREDITLIMITAMOUNT = ?, ROUNDINGAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, DELTOCUSTOMER_LINK_ID = ?, DEBTOR_ID = ?, BILLTOCUSTOMER_LINK_ID = ?, PAYBYCUSTOMER_LINK_ID = ?, CONTACTPERSON_ID = ?, ADDRESS_ID = ?, DELIVERYADDRESS_ID = ?, CURRENCY_ID = ?, COSTCENTER_ID = ?, INVOICEFREQUENCY_ID = ?, CREDITEDINVOICEHEADER_ID = ?, INVOICEHEADERREASON_ID = ?, ADJUSTMENTREASON_ID = ?, ROUTECONTROL_ID = ?, ROUTESTOP_ID = ?, STOP_ID = ?, DTOROUTECONTROL_ID = ?, DTOROUTESTOP_ID = ?, INVOICEJOBSCHEDULE_ID = ?, INVOICEHEADERCLIENT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?";
		// LOAD appends JOINED, so a loaded row has 71 columns and loadInfo can read the customer
		// and frequency values after the table's own.
		LOAD = "select " + TABLE_FIELDS + JOINED + " from INVOICEHEADER where INVOICEHEADER_ID = ?";
		REMOVE = "delete from INVOICEHEADER where INVOICEHEADER_ID = ?";
		// Reads back the user and timestamp that createOrStore writes, taking a row lock at the
		// same time.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADER where INVOICEHEADER_ID = ? for update";
	}

	@Override
	public List<InvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Turns the criteria into a where clause with the inherited getSQLWhere and binds the same
		// criteria into its markers.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceHeader> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeader> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The caller's text follows "where" unchanged, so a caller may end it with its own
			// order by; only when " order by " (with its spaces) is absent is the ID order added.
			// Example: "ROUTECONTROL_ID = ? order by INVOICENUMBER" keeps that order, while
			// "TAXSTATUS = 1" gets "order by INVOICEHEADER_ID".
			String sql = "select " + TABLE_FIELDS + JOINED + " from INVOICEHEADER" + (sqlWhere != null ? " where " + sqlWhere : "") + (sqlWhere != null && sqlWhere.contains(" order by ") ? "" : " order by INVOICEHEADER_ID");
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a where clause and criteria; getInvoices
			// adds its values as conditions in the order of its ? markers, so their count and
			// order must match the text.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID; readDataIntoObject reads from 2 and returns 67, where
				// readJoined reads the five JOINED values.
				InvoiceHeader obj = new InvoiceHeader(rs.getLong(1));
				readJoined(rs, obj, readDataIntoObject(rs, obj, 2));
				al.add(obj);
			}
		} catch (Exception e) {
			// Any failure, SQL or mapping, goes to the central handler; if that returns, the rows
			// read so far are returned, and the finally block closes result set and statement in
			// every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeader obj, int idx) throws SQLException {
		// Reads in TABLE_FIELDS order, advancing idx once per column, so each getter must stay in
		// step with the column list; started at 2, the last column, TIMESTAMP, is read at 66 and
		// 67 is returned.
		obj.setInvoiceNumber(rs.getLong(idx++));
		long parentID = rs.getLong(idx++);
		// wasNull refers to the getLong just before it, so it must follow it directly; a null
		// parent becomes -999, which createOrStore writes back as NULL because it stores only
		// positive parent IDs.
		obj.setParentInvoiceHeaderID(rs.wasNull() ? -999L : parentID); // -999: no parent (not consolidated)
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
		// Flag columns hold 'Y' for true; any other value, null included, reads as false, and
		// createOrStore writes 'Y' or 'N'.
		obj.setSpecial("Y".equals(rs.getString(idx++)));
		obj.setAlreadyPaid("Y".equals(rs.getString(idx++)));
		obj.setAddtoConsolidatedInv("Y".equals(rs.getString(idx++)));
		obj.setConvertedFromLegacy("Y".equals(rs.getString(idx++)));
		// Dates come back as java.sql.Date and stay null when the column is null.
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
		// Amounts are read with getDouble, so a null column becomes 0.0.
		obj.setPayThisAmount(rs.getDouble(idx++));
		obj.setPreBilledAmount(rs.getDouble(idx++));
		obj.setCreditLimitAmount(rs.getDouble(idx++));
		obj.setRoundingAmount(rs.getDouble(idx++));
		obj.setTotalAmountExclVAT(rs.getDouble(idx++));
		// Each reference column becomes a new object holding only its ID, or null when the column
		// is null; readJoined and the load helpers fill some of them further, and since every row
		// gets fresh objects two invoices never share one.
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
		// The two DTO route references are kept as DTONumber holders, not as route objects.
		long DTORouteControlID = rs.getLong(idx++);
		obj.setDTORouteControl(rs.wasNull() ? null : new DTONumber(DTORouteControlID));
		long DTORouteStopID = rs.getLong(idx++);
		obj.setDTORouteStop(rs.wasNull() ? null : new DTONumber(DTORouteStopID));
		// The job schedule ID is a plain long, so a null column reads as 0, which the generated
		// and manual finders treat as no job schedule.
		obj.setInvoiceJobScheduleID(rs.getLong(idx++));
		long invoiceHeaderClientID = rs.getLong(idx++);
		obj.setInvoiceHeaderClient(rs.wasNull() ? null : new ClientInvoiceHeader(invoiceHeaderClientID));
		long invoiceBusinessUnitID = rs.getLong(idx++);
		obj.setInvoiceBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoiceBusinessUnitID));
		long statusID = rs.getLong(idx++);
		// Status is the delivery package's type, written with its full package because it is not
		// imported.
		obj.setStatus(rs.wasNull() ? null : new obvatia.bl.delivery.Status(statusID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Reads the columns of JOINED from the index on into the invoice's customer and frequency. */
	private static void readJoined(ResultSet rs, InvoiceHeader obj, int idx) throws SQLException {
		// Reads all five values before touching the object, so the wasNull for LANGUAGE_ID is
		// checked right after its getLong and before the code is read.
		long number = rs.getLong(idx++);
		String name = rs.getString(idx++);
		long languageID = rs.getLong(idx++);
		boolean noLanguage = rs.wasNull();
		String languageCode = rs.getString(idx++);
		int frequencyNumber = rs.getInt(idx);
		// Only the customer read from DELTOCUSTOMER_LINK_ID gets these values, as the subselects
		// join on that column; without a language ID the customer's language is left as it was.
		if (obj.getCustomer() != null) {
			obj.getCustomer().setNumber(number);
			obj.getCustomer().setName(name);
			if (!noLanguage) {
				obj.getCustomer().setLanguage(new obvatia.bl.customer.Language(languageID));
				obj.getCustomer().getLanguage().setCode(languageCode);
			}
		}
		// A null frequency number reads as 0 through getInt; a header without frequency skips
		// this.
		if (obj.getInvoiceFrequency() != null) {
			obj.getInvoiceFrequency().setInvoiceFrequencyNumber(frequencyNumber);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeader obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID to the LOAD statement the caller prepared; a missing row raises an SQLException
	 * with the same code createOrStore uses when an update finds no row.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeader obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readJoined(rs, obj, readDataIntoObject(rs, obj, 2));
		} finally {
			// The result set is closed before the helper queries below run on the same connection.
			DbUtils.close(rs);
		}
		// These run only after a successful read; a null debtor or contact person is skipped
		// inside the helpers.
		loadWithBillingInfo(obj.getDebtor()); // the loaded invoice's readers take its debtor's number (PDF folder) and billing info
		loadEMail(obj.getContactPerson()); // and the contact person's e-mail, the mail's recipient
	}

	/** Sets the contact person's (null: none) e-mail. */
	private static void loadEMail(ContactPerson contactPerson) throws ServerArchipelException {
		// No CONTACTPERSON row sets a null e-mail; if several rows come back, the first wins.
		if (contactPerson != null) {
			List<Object[]> email = DbUtils.queryRows("select EMAIL from CONTACTPERSON where CONTACTPERSON_ID = ?", contactPerson.getID());
			contactPerson.setEMail(email.isEmpty() ? null : (String) email.get(0)[0]);
		}
	}

	/**
	 * Loads the customer (null: none) with its billing info (an empty one when it has none) and
	 * that of its pay-by customer, which the mail jobs and the invoice finalization read.
	 */
	private static void loadWithBillingInfo(Customer c) throws ServerArchipelException {
		// Loads the customer's own data first, then attaches its billing info; the pay-by customer
		// named in that info gets billing info too, but only one level deep, so that pay-by
		// customer's own pay-by customer is not followed.
		if (c != null) {
			obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomer.class).loadInfo(c);
			c.setCustomerBillingInfo(billingInfo(c.getID()));
			if (c.getCustomerBillingInfo().getPayByCustomer() != null) {
				c.getCustomerBillingInfo().getPayByCustomer().setCustomerBillingInfo(billingInfo(c.getCustomerBillingInfo().getPayByCustomer().getID()));
			}
		}
	}

	/** The billing info of the customer, an empty one when it has none. */
	private static obvatia.bl.customer.CustomerBillingInfo billingInfo(long customerID) throws ServerArchipelException {
		// Selects by CUSTOMER_ID through the customer billing persistence; with several matches
		// the first in that collection's order is used, and none gives a new empty object, so
		// callers never get null.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CUSTOMER_ID", 1, customerID, 9);
		List<obvatia.bl.customer.CustomerBillingInfo> cbi = obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomerBillingInfo.class).getCollection(sc);
		return cbi.isEmpty() ? new obvatia.bl.customer.CustomerBillingInfo() : cbi.get(0);
	}

	/**
	 * Shared by create and store: binds the values in TABLE_FIELDS order, after the ID for an
	 * insert or with the ID as the 66th marker for an update, executes, then stamps the object.
	 */
	private long createOrStore(PreparedStatement stmt, InvoiceHeader obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// A new header gets the next table ID only when it has none (0 or less); a preset ID
			// is inserted as it is.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICEHEADER"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setLong(idx++, obj.getInvoiceNumber());
		// Only a positive parent ID is stored; 0 and the -999 that readDataIntoObject uses for no
		// parent are both written as NULL.
		stmt.setObject(idx++, obj.getParentInvoiceHeaderID() > 0 ? obj.getParentInvoiceHeaderID() : null);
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
		// Booleans are stored as 'Y' or 'N' text, the form readDataIntoObject compares against.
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
		// Each optional reference writes its ID or a NUMERIC NULL; the order of these blocks is
		// the column order of TABLE_FIELDS and must stay so.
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
		// the bill-to customer, when not set otherwise, is the debtor that the invoice generators give it
		Customer billTo = obj.getBillToCustomer() != null ? obj.getBillToCustomer() : obj.getDebtor();
		// Because the debtor can be assigned to a Customer, it fills the bill-to column when no
		// bill-to customer is set; only when both are null is the column NULL. Example: bill-to
		// null and debtor 42 stores 42.
		if (billTo == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, billTo.getID());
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
		// Written as a plain long, so an unset schedule is stored as 0 rather than NULL; the
		// manual-invoice finders accept both.
		stmt.setLong(idx++, obj.getInvoiceJobScheduleID());
		if (obj.getInvoiceHeaderClient() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeaderClient().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceBusinessUnit().getID());
		}
		if (obj.getStatus() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getStatus().getID());
		}
		// The row gets the caller's user ID and a fresh timestamp, never the object's old stamp.
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis()); // milliseconds: the column keeps them exactly (the lock check compares)
		stmt.setTimestamp(idx++, now);
		// For an update the ID fills the last marker, the where clause of STORE.
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changes no row means the header is gone and raises the same code loadInfo
		// uses for a missing row; a failing insert raises from executeUpdate itself.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The object receives the new stamp only after the statement succeeded, so a failed write
		// leaves its user ID and timestamp as they were.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
		// Returns the ID, which createOrStore may just have drawn from the table's sequence.
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeader obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps object property names to columns for criteria; a name not listed, such as
		// invoiceBusinessUnit, status, systemUserID or timestamp, gives null.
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
		// Wraps the values into criteria, one condition each under the same name, so they bind to
		// the where clause's ? markers by position; a value that the text uses twice must be
		// passed twice, as the '? = -1 or' filters do.
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}

	/** Sets the e-mail status of the invoice (for instance 3 when it was sent). */
	public void updateEmailStatus(long invoiceHeaderID, int status) throws ServerArchipelException {
		// Unlike updateEmailStatusIfNotAlreadySent there is no guard here, so a mailed invoice
		// (status 3) can also be set to another status.
		updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeaderID, Integer.valueOf(status));
	}

	/** Sets the e-mail status of the invoice unless it was already sent (status 3); returns whether it changed. */
	public boolean updateEmailStatusIfNotAlreadySent(long invoiceHeaderID, int status) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The guard is part of the update itself, so the check and the change happen in one
			// statement; a null status counts as not sent.
			stmt = Transaction.getConnection().prepareStatement(
					"update INVOICEHEADER set EMAILSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ? and (EMAILSTATUS is null or EMAILSTATUS <> 3)");
			stmt.setInt(1, status);
			stmt.setLong(2, getSysUserID());
			stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(4, invoiceHeaderID);
			// True only when a row changed: false when the invoice does not exist or is already at
			// 3. Example: row at 3, asked for 1, returns false and the row stays at 3.
			return stmt.executeUpdate() > 0;
		} catch (SQLException e) {
			// A failed update goes to the handler and is then reported as no change.
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(stmt);
		}
	}

	public boolean existsInvoice(long invoiceHeaderID) throws ServerArchipelException {
		// The full select with JOINED runs; any matching row makes it true.
		return !getInvoices("INVOICEHEADER_ID = ?", invoiceHeaderID).isEmpty();
	}

	/** The invoices that a run of an invoice job created for a business unit (only the parents of split invoices, if asked). */
	public ArrayList<InvoiceHeader> getInvoiceHeadersForSchedule(long invoiceJobScheduleID, long businessUnitID, boolean onlyParents) throws ServerArchipelException {
		// A parent is a header with no parent or whose parent is itself; consolidated parents
		// carry their own ID in PARENTINVOICEHEADER_ID, which is also why
		// getChildsOfConsolidatedInvoice excludes that ID.
		return new ArrayList<>(getInvoices("INVOICEJOBSCHEDULE_ID = ? and INVOICEBUSINESSUNIT_ID = ?"
				+ (onlyParents ? " and (PARENTINVOICEHEADER_ID is null or PARENTINVOICEHEADER_ID = INVOICEHEADER_ID)" : ""),
				invoiceJobScheduleID, businessUnitID));
	}

	/** The invoices of the customer that are not finalized (no print date) yet, of a business unit and invoice frequency (-1: any). */
	public List<InvoiceHeader> getNotFinalizedInvoices(long customerID, long businessUnitID, long invoiceFrequencyID) throws ServerArchipelException {
		// Each optional filter is written '? = -1 or column = ?' and bound twice. Example:
		// businessUnitID -1 binds -1 = -1, true, so any business unit passes; 7 binds 7 = -1,
		// false, so INVOICEBUSINESSUNIT_ID must be 7.
		return getInvoices("DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is null and (? = -1 or INVOICEBUSINESSUNIT_ID = ?) and (? = -1 or INVOICEFREQUENCY_ID = ?)",
				customerID, businessUnitID, businessUnitID, invoiceFrequencyID, invoiceFrequencyID);
	}

	/** The invoice or other document (document type) with the number, or null. */
	public InvoiceHeader getDocumentHeaderByNumber(long number, int documentType) throws ServerArchipelException {
		// When several headers share number and type, the one with the lowest ID is returned,
		// since getCollectionWhere orders by ID.
		List<InvoiceHeader> found = getInvoices("INVOICENUMBER = ? and DOCUMENTTYPE = ?", number, documentType);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The invoices of the route controls, by route control and then stop. */
	public List<InvoiceHeader> getInvoicesToPrintForRouteControls(List<RouteControl> routeControls, boolean orderByStopNrAsc) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		// One query per route control; results keep the order of the given list, and an empty list
		// gives an empty result.
		for (RouteControl rc : routeControls) {
			List<InvoiceHeader> invoices = getInvoices("ROUTECONTROL_ID = ?", rc.getID());
			invoices.sort((a, b) -> {
				// Invoices without a stop sort as stop number 0, first when ascending and last
				// when descending. Example: stops 5, none, 2 ascending give none, 2, 5.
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
		// Any matching header makes it true; full header rows are read to find out.
		return !getInvoices("ROUTECONTROL_ID = ? and TAXSTATUS = 1", routeControlID).isEmpty();
	}

	/** The invoices that a consolidated invoice holds. */
	public List<InvoiceHeader> getChildsOfConsolidatedInvoice(long parentInvoiceHeaderID) throws ServerArchipelException {
		// The parent's own row also carries the parent ID, so it is excluded by ID.
		return getInvoices("PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ?", parentInvoiceHeaderID, parentInvoiceHeaderID);
	}

	/** Links the invoices to the run of the invoice job that created them. */
	public void updateInvoiceJob(List<Long> invoiceHeaderIDs, long invoiceJobScheduleID) throws ServerArchipelException {
		for (Long id : invoiceHeaderIDs) {
			// One update per ID, with no check that the IDs exist.
			updateColumn("INVOICEHEADER", "INVOICEJOBSCHEDULE_ID", id, Long.valueOf(invoiceJobScheduleID));
		}
	}

	/** E-mail statuses: 0 not exported, 1 exported to PDF and ready to be mailed, 3 mailed. */
	public static final int EMAIL_READY_TO_SEND = 1;

	/**
	 * Selects by plant through its business units; its single marker comes first in every where
	 * clause it starts, so callers pass the plant ID as their first value.
	 */
	private static final String OF_PLANT = "INVOICEBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)";

	/**
	 * The finalized documents (invoices 1, statements 2 ...) of the plant whose PDF is ready to be
	 * mailed; direct invoices are those made at a stop of a route control.
	 */
	public List<InvoiceHeader> getInvoicesReadyToSend(long plantID, int documentType, boolean directInvoices) throws ServerArchipelException {
		// EMAIL_READY_TO_SEND is written into the text, not bound; the bound values are the plant
		// for OF_PLANT and then the document type. directInvoices picks headers with a route
		// control, otherwise those without one.
		List<InvoiceHeader> result = getInvoices(OF_PLANT + " and DOCUMENTTYPE = ? and EMAILSTATUS = " + EMAIL_READY_TO_SEND
				+ " and ROUTECONTROL_ID is " + (directInvoices ? "not null" : "null") + " order by INVOICENUMBER", plantID, documentType);
		for (InvoiceHeader ih : result) {
			// what the mail job reads: the customers with their billing info, the contact person's e-mail
			for (Customer c : new Customer[] {ih.getCustomer(), ih.getDebtor()}) {
				loadWithBillingInfo(c);
			}
			loadEMail(ih.getContactPerson());
		}
		return result;
	}

	/**
	 * The finalized invoices (print date set) whose PDF is still to be made: of the one invoice
	 * (invoiceHeaderID > 0), else of the plant, direct ones or not, credit notes included if asked.
	 */
	public List<InvoiceHeader> getInvoicesToExportToPDF(long invoiceHeaderID, boolean directInvoices, long plantID, boolean withCreditNotes) throws ServerArchipelException {
		// A positive ID selects that one finalized invoice and ignores the plant, route control
		// and credit note filters.
		if (invoiceHeaderID > 0) {
			return getInvoices("INVOICEHEADER_ID = ? and PRINTDATE is not null", invoiceHeaderID);
		}
		// Headers still needing a PDF have e-mail status null or 0; without credit notes, headers
		// that credit another invoice (CREDITEDINVOICEHEADER_ID set) are left out.
		return getInvoices(OF_PLANT + " and PRINTDATE is not null and (EMAILSTATUS is null or EMAILSTATUS = 0)"
				+ " and ROUTECONTROL_ID is " + (directInvoices ? "not null" : "null")
				+ (withCreditNotes ? "" : " and (CREDITEDINVOICEHEADER_ID is null)") + " order by INVOICENUMBER", plantID);
	}

	/** The finalized invoices of the plant whose PDF is still to be made (not stamped exported, EXPORTITELLA), direct ones or not. */
	public List<InvoiceHeader> getInvoicesNeedToCreatePDF(long plantID) throws ServerArchipelException {
		// Unlike getInvoicesToExportToPDF this takes headers with and without a route control and
		// also needs one more export column to be null.
		return getInvoices(OF_PLANT + " and PRINTDATE is not null and EXPORTITELLA is null and (EMAILSTATUS is null or EMAILSTATUS = 0) order by INVOICENUMBER", plantID);
	}

	// ---- invoice finalization, credit invoices and e-mailing

	/** Locks the invoice headers of the IDs until the transaction ends. */
	public void lockInvoiceHeaders(List invoiceHeaderIDs) throws ServerArchipelException {
		// Each ID is locked with its own select for update, and the rows stay locked until the
		// current transaction ends. IDs are read as Numbers, so Long and Integer both work and any
		// other type throws ClassCastException.
		for (Object id : invoiceHeaderIDs) {
			DbUtils.queryRows("select INVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ? for update", ((Number) id).longValue());
		}
	}

	public void loadMinInfo(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Runs the full inherited load; no reduced column set is read.
		load(invoiceHeader);
	}

	/** The invoice header with its lines, for printing. */
	public InvoiceHeader getInvoiceInfoForPrinting(long invoiceHeaderID, int copyType) throws ServerArchipelException {
		// Loads the header first, then its lines by INVOICEHEADER_ID through the line persistence,
		// and attaches them.
		InvoiceHeader ih = new InvoiceHeader(invoiceHeaderID);
		load(ih);
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		ih.setInvoiceLines(obvatia.bl.Main.getBean(PDInvoiceLine.class).getCollection(sc));
		return ih;
	}

	/** The invoice header as stored, for export. */
	public InvoiceHeader getInvoiceInfoForExport(InvoiceHeader invoiceHeader, boolean withLines) throws ServerArchipelException {
		// With lines it goes through getInvoiceInfoForPrinting and returns a new object for the
		// same ID; without lines it loads into the given object and returns that.
		return withLines ? getInvoiceInfoForPrinting(invoiceHeader.getID(), -1) : loadAndReturn(invoiceHeader);
	}

	/** Gives the invoice its number when it has none: the next of the invoice numbers. */
	public void getInvoiceNumber(InvoiceHeader invoiceHeader, obvatia.bl.plant.BusinessUnit businessUnit) throws ServerArchipelException {
		// A header that already has a positive number keeps it and nothing is written; otherwise
		// the number comes from SEQ_INVOICENUMBER and is written at once.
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
		// nvl makes a NULL credit link count as 0, so lines with no link or a 0 link both count as
		// not credited.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and nvl(CREDITINVOICELINE_ID, 0) = 0", invoiceHeaderID) > 0;
	}

	/** Sets the invoice's total (without VAT) and the amount to pay from its lines. */
	public void updateInvoiceHeaderAmounts(InvoiceHeader invoiceHeader, boolean b1, boolean b2, boolean b3, boolean b4) throws ServerArchipelException {
		// Both sums are computed in the database from the lines stored now, so lines must be saved
		// first; coalesce turns an invoice without lines into 0. The total leaves out lines of
		// line type 18, the amount to pay sums every line. Example: a line of 100 and one of -10
		// with type 18 give total 100 and amount to pay 90.
		DbUtils.update("update INVOICEHEADER set TOTALAMOUNTEXCLVAT = (select coalesce(sum(L.AMOUNT), 0) from INVOICELINE L join INVOICELINETYPE T"
				+ " on T.INVOICELINETYPE_ID = L.INVOICELINETYPE_ID where L.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID and T.TYPE <> 18),"
				+ " PAYTHISAMOUNT = (select coalesce(sum(L.AMOUNT), 0) from INVOICELINE L where L.INVOICEHEADER_ID = INVOICEHEADER.INVOICEHEADER_ID)"
				+ " where INVOICEHEADER_ID = ?", invoiceHeader.getID());
	}

	public void storeUS(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Uses the inherited store, so the createOrStore path and its stamp apply.
		store(invoiceHeader);
	}

	/** The bill-to customer of the invoice, with its language and billing info (null when it has none), which the invoice exports read. */
	public Customer getCustomerInfoForPrint(long invoiceHeaderID) throws ServerArchipelException {
		// Reads BILLTOCUSTOMER_LINK_ID, the bill-to customer, not the delivery customer that
		// readJoined fills; the language is loaded only when the customer has one.
		long customerID = DbUtils.queryLong(0, "select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
		Customer customer = new Customer(customerID);
		obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomer.class).load(customer);
		if (customer.getLanguage() != null) {
			obvatia.bl.Main.getBean(obvatia.dal.customer.PDLanguage.class).loadInfo(customer.getLanguage());
		}
		obvatia.bl.customer.CustomerBillingInfo cbi = new obvatia.bl.customer.CustomerBillingInfo(customerID);
		try {
			// A customer without billing info raises NoDataFoundException here; it is caught so
			// the customer comes back without billing info instead of failing.
			obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomerBillingInfo.class).loadInfo(cbi, false);
			customer.setCustomerBillingInfo(cbi);
		} catch (obvatia.exceptions.NoDataFoundException ndfe) {
			// no billing info of its own
		}
		return customer;
	}

	/** The other invoices of the split-up of the invoice: same customer, date, frequency and business unit, with a split-up code. */
	public List<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long customerID, java.util.Date invoiceDate, long invoiceFrequencyID, long businessUnitID)
			throws ServerArchipelException {
		// The date is bound as java.sql.Date; a null date binds NULL, and INVOICEDATE = NULL
		// matches no row in SQL, so the result is then empty.
		return getInvoices("INVOICEHEADER_ID <> ? and DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = ? and INVOICEFREQUENCY_ID = ? and INVOICEBUSINESSUNIT_ID = ?"
				+ " and SPLITUPCODE is not null order by INVOICENUMBER", invoiceHeaderID, customerID, invoiceDate == null ? null : new Date(invoiceDate.getTime()),
				invoiceFrequencyID, businessUnitID);
	}

	/** As above, of the invoice type (-1: any) and split-up code (null: any). */
	public List<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long customerID, java.util.Date invoiceDate, long invoiceFrequencyID, long businessUnitID,
			int invoiceType, String splitUpCode) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		// Filters the base result in memory; a negative type and a null code each switch off their
		// filter, and codes are compared with equals, so case matters.
		for (InvoiceHeader ih : getAddSplitUpInvoices(invoiceHeaderID, customerID, invoiceDate, invoiceFrequencyID, businessUnitID)) {
			if ((invoiceType < 0 || ih.getInvoiceType() == invoiceType) && (splitUpCode == null || splitUpCode.equals(ih.getSplitUpCode()))) {
				result.add(ih);
			}
		}
		return result;
	}

	public List<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long customerID, java.util.Date invoiceDate, long invoiceFrequencyID, long businessUnitID,
			int invoiceType, String splitUpCode, boolean b1, boolean b2) throws ServerArchipelException {
		return getAddSplitUpInvoices(invoiceHeaderID, customerID, invoiceDate, invoiceFrequencyID, businessUnitID, invoiceType, splitUpCode);
	}

	/** The statements of the plant whose PDF is still to be made. */
	public List<Long> getStatementsForExportToPdf(long plantID, boolean onlyNotExported) throws ServerArchipelException {
		// Statements are document type 2; the archive test is added only for onlyNotExported.
		return DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where " + OF_PLANT + " and DOCUMENTTYPE = 2"
				+ (onlyNotExported ? " and PDFARCHIVEDAPPENDIX is null" : "") + " order by INVOICENUMBER", plantID);
	}

	/** The business unit that processed the invoice (its first line's), else the default one. */
	public obvatia.bl.plant.BusinessUnit getProcessBUForARTransaction(long invoiceHeaderID, boolean b, long defaultBusinessUnitID) throws ServerArchipelException {
		// Reads the header's business unit column; the default is used when no header row is
		// found.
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

	/** Stores the header with what finalizing gave it (number, dates, amounts). */
	public void updateInvoiceForFinalizeInvoices(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A full store of every column with a new stamp.
		store(invoiceHeader);
	}

	public void updateInvoiceHeadersForShowOnWeb(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Sets SHOWONWEB to 1 with the current time; the user column for this action keeps its
		// value.
		DbUtils.update("update INVOICEHEADER set SHOWONWEB = 1, SHOWONWEBTIMESTAMP = ? where INVOICEHEADER_ID = ?", new Timestamp(System.currentTimeMillis()),
				invoiceHeader.getID());
	}

	/** The invoice date of the invoice of the line, or null. */
	public Date getInvoiceDateFromInvoiceLine(long invoiceLineID) throws ServerArchipelException {
		// Joins through the line to its header; no line gives null, and the date is turned into a
		// java.sql.Date.
		List<Object[]> rows = DbUtils.queryRows("select IH.INVOICEDATE from INVOICEHEADER IH join INVOICELINE IL on IL.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where IL.INVOICELINE_ID = ?", invoiceLineID);
		return rows.isEmpty() ? null : sqlDate((java.util.Date) rows.get(0)[0]);
	}

	public long getInvoiceNumberForInvoiceHeaderID(long invoiceHeaderID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
	}

	/** The date of the customer's latest statement, or null. */
	public Date getLastCustomerStatementDate(long customerID) throws ServerArchipelException {
		// max always yields one row, so a customer without statements gets a row holding null,
		// which sqlDate passes on as null.
		List<Object[]> rows = DbUtils.queryRows("select max(INVOICEDATE) from INVOICEHEADER where DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ?", customerID);
		return rows.isEmpty() ? null : sqlDate((java.util.Date) rows.get(0)[0]);
	}

	/** Whether the customer has an invoice of the business unit generated for a period within the dates. */
	public boolean existsGeneratedInvoiceInPeriod(long customerID, java.util.Date fromDate, java.util.Date toDate, long businessUnitID) throws ServerArchipelException {
		// Counts only invoices whose whole period lies inside the range: a period from day 1 to
		// day 31 fits a range from day 1 to day 31 but not one ending on day 30. Statements
		// (document type 2) are left out.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and STARTDATE >= ? and ENDDATE <= ? and INVOICEBUSINESSUNIT_ID = ?"
				+ " and DOCUMENTTYPE <> 2", customerID, fromDate, toDate, businessUnitID) > 0;
	}

	/**
	 * Records that the invoice's PDF was made: the e-mail status becomes the given one, or (-1) the PDF
	 * status, so that the invoice no longer counts as needing a PDF.
	 */
	public void updatePdfCreatedStatus(long invoiceHeaderID, int emailStatus, int pdfStatus) throws ServerArchipelException {
		// -1 selects the PDF status instead of the e-mail status. Example: (-1, 7) stores 7, while
		// (1, 7) stores 1.
		DbUtils.update("update INVOICEHEADER set EMAILSTATUS = ? where INVOICEHEADER_ID = ?", emailStatus == -1 ? pdfStatus : emailStatus, invoiceHeaderID);
	}

	private InvoiceHeader loadAndReturn(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Loads into the given object and returns that same object, for use inside return
		// expressions.
		load(invoiceHeader);
		return invoiceHeader;
	}

	// ---- members that the billing jobs call (selections, exports, updates)

	private static java.sql.Date sqlDate(java.util.Date d) {
		// Converts through epoch milliseconds, so any time of day in the value is kept inside the
		// java.sql.Date; null stays null.
		return d == null ? null : new Date(d.getTime());
	}

	/**
	 * Builds a literal list for 'in (...)'. Example: [5, 7] gives "5, 7". An empty collection
	 * gives "-1", so 'in (-1)' stays valid SQL and matches no row with a positive ID; a null
	 * element throws NullPointerException. The values are written as digits, not bound.
	 */
	private static String idList(java.util.Collection<Long> ids) {
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(sb.length() == 0 ? "" : ", ").append(id.longValue());
		}
		return sb.length() == 0 ? "-1" : sb.toString();
	}

	private static List<Long> idsOf(List<? extends obvatia.bl.PersistentObject> objects) {
		// Collects the IDs in list order for idList.
		List<Long> ids = new ArrayList<>();
		for (obvatia.bl.PersistentObject po : objects) {
			ids.add(po.getID());
		}
		return ids;
	}

	/** Calls a database procedure with the input values; its output parameters (from index values.length + 1) are returned by index. */
	private java.util.Map<Integer, Object> callProcedure(String name, int outCount, Object... values) throws ServerArchipelException {
		// Builds '{call NAME(?, ...)}' with one marker per input and per output, binds the inputs
		// from 1 and registers the outputs as VARCHAR from values.length + 1. Example: 3 inputs
		// and 4 outputs give 7 markers and map keys 4 to 7. Outputs come back as getObject returns
		// them, so callers parse them; on SQLException the handler runs and the map built so far,
		// possibly empty, is returned.
		java.util.Map<Integer, Object> result = new java.util.HashMap<>();
		java.sql.CallableStatement stmt = null;
		try {
			StringBuilder sql = new StringBuilder("{call " + name + "(");
			for (int i = 0; i < values.length + outCount; i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			stmt = Transaction.getConnection().prepareCall(sql.append(")}").toString());
			DbUtils.bind(stmt, values);
			for (int i = values.length + 1; i <= values.length + outCount; i++) {
				stmt.registerOutParameter(i, Types.VARCHAR);
			}
			stmt.execute();
			for (int i = values.length + 1; i <= values.length + outCount; i++) {
				result.put(i, stmt.getObject(i));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return result;
	}

	/** Exports the finalized invoices to AccPac (procedure ACCPACEXPORT): 4 message, 5 result (0 ok), 6 file, 7 number of invoices. */
	public java.util.Map<Integer, Object> callAccPacExport(long absLogProcessJobPartID) throws ServerArchipelException, SQLException {
		// Three inputs (job part, user, time) put the four outputs at keys 4 to 7; key 5 is turned
		// into an Integer, and a missing result becomes 1, which is not the 0 of success.
		java.util.Map<Integer, Object> map = callProcedure("ACCPACEXPORT", 4, absLogProcessJobPartID, getSysUserID(), new Timestamp(System.currentTimeMillis()));
		Object result = map.get(5);
		map.put(5, result == null ? Integer.valueOf(1) : Integer.valueOf(result.toString()));
		return map;
	}

	/** 0: the number is free, 1: an invoice of another customer has it, 2: an invoice of the customer has it. */
	public int checkInvoiceNumber(long invoiceNumber, long customerID) throws ServerArchipelException {
		// Only the first row counts: if several invoices share the number, that row's customer
		// decides. Example: number held by customer 9, asked for 9 gives 2, for 8 gives 1.
		List<Object[]> rows = DbUtils.queryRows("select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ?", invoiceNumber);
		if (rows.isEmpty()) {
			return 0;
		}
		return DbUtils.asLong(rows.get(0)[0]) == customerID ? 2 : 1;
	}

	/** Whether invoices are paid by another customer than the customer's own pay-by customer. */
	public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException {
		// Counts only not finalized invoices whose pay-by customer is set and differs from the
		// delivery customer.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is null and PAYBYCUSTOMER_LINK_ID is not null"
				+ " and PAYBYCUSTOMER_LINK_ID <> DELTOCUSTOMER_LINK_ID", customerID) > 0;
	}

	/** Clears what was added to the invoices besides their lines (messages, currencies; for credits, the credit link of the lines). */
	public void cleanAdditionalInfo(List<InvoiceHeader> invoices, boolean credit) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			// Deletes the message and currency rows of each invoice; for a credit it also clears
			// the credit link on every line of the invoice it credits, not only on lines this
			// credit linked.
			DbUtils.update("delete from INVOICEHEADERMESSAGE where INVOICEHEADER_ID = ?", ih.getID());
			DbUtils.update("delete from INVOICEHEADERCURRENCY where INVOICEHEADER_ID = ?", ih.getID());
			if (credit && ih.getCreditedInvoiceHeader() != null) {
				DbUtils.update("update INVOICELINE set CREDITINVOICELINE_ID = null where INVOICEHEADER_ID = ?", ih.getCreditedInvoiceHeader().getID());
			}
		}
	}

	/** Stores the EDI information (accounting string, requisition number) of the invoice's customer on the invoice. */
	public void createOrUpdateEDIInfo(InvoiceHeader ih, boolean overwrite) throws ServerArchipelException {
		// Reads the customer's EDI row through DbUtils.idOf of the customer; without such a row
		// nothing is written.
		List<Object[]> rows = DbUtils.queryRows("select ACCOUNTINGSTRING, REQUISITIONNUMBER from CUSTOMEREDIINFO where CUSTOMER_ID = ?", DbUtils.idOf(ih.getCustomer()));
		if (rows.isEmpty()) {
			return;
		}
		// An existing row is overwritten only when asked; otherwise a new row takes its ID from
		// SEQ_INVOICEHEADEREDIINFO.
		if (existsEDIInfo(ih)) {
			if (overwrite) {
				DbUtils.update("update INVOICEHEADEREDIINFO set ACCOUNTINGSTRING = ?, REQUISITIONNUMBER = ? where INVOICEHEADER_ID = ?", rows.get(0)[0], rows.get(0)[1], ih.getID());
			}
		} else {
			DbUtils.update("insert into INVOICEHEADEREDIINFO (INVOICEHEADEREDIINFO_ID, INVOICEHEADER_ID, ACCOUNTINGSTRING, REQUISITIONNUMBER) values (?, ?, ?, ?)",
					getSequenceNextVal("SEQ_INVOICEHEADEREDIINFO"), ih.getID(), rows.get(0)[0], rows.get(0)[1]);
		}
	}

	public boolean existsEDIInfo(InvoiceHeader ih) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADEREDIINFO where INVOICEHEADER_ID = ?", ih.getID()) > 0;
	}

	/** Names the EDI values that the invoice's customer lacks (empty when complete). */
	public String getIncompleteEDIInformation(InvoiceHeader ih) throws ServerArchipelException {
		// The names follow the select's column order, so index i tests the i-th column. Example:
		// values ('A', null, 12) give "REQUISITIONNUMBER"; no row gives all three names.
		List<Object[]> rows = DbUtils.queryRows("select ACCOUNTINGSTRING, REQUISITIONNUMBER, EDICONTACTPERSON_ID from CUSTOMEREDIINFO where CUSTOMER_ID = ?", DbUtils.idOf(ih.getCustomer()));
		if (rows.isEmpty()) {
			return "ACCOUNTINGSTRING REQUISITIONNUMBER EDICONTACTPERSON";
		}
		String[] names = {"ACCOUNTINGSTRING", "REQUISITIONNUMBER", "EDICONTACTPERSON"};
		StringBuilder missing = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			if (rows.get(0)[i] == null) {
				missing.append(missing.length() == 0 ? "" : " ").append(names[i]);
			}
		}
		return missing.toString();
	}

	/** Takes the invoices off their route control and stop (and resets their tax status if asked). */
	public void disconnectListOfIHFromRCAndStop(List<Long> invoiceHeaderIDs, boolean resetTaxStatus) throws ServerArchipelException {
		// IDs go into the SQL as literal digits and an empty list yields in (-1); tax status 0 is
		// written only with resetTaxStatus.
		DbUtils.update("update INVOICEHEADER set ROUTECONTROL_ID = null, STOP_ID = null" + (resetTaxStatus ? ", TAXSTATUS = 0" : "")
				+ " where INVOICEHEADER_ID in (" + idList(invoiceHeaderIDs) + ")");
	}

	/** Whether the debtor has finalized invoices not yet exported to Itella (export type 2). */
	public boolean existNotExportedInvItella(long debtorID) throws ServerArchipelException {
		// Counts finalized invoices of the debtor whose export type is null or other than 2.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DEBTOR_ID = ? and PRINTDATE is not null and (EXPORTTYPE is null or EXPORTTYPE <> 2)", debtorID) > 0;
	}

	/** Whether the debtor has finalized invoices not yet exported to Stralfors (export type 1). */
	public boolean existNotExportedInvStralfors(long debtorID) throws ServerArchipelException {
		// Same test with export type 1.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DEBTOR_ID = ? and PRINTDATE is not null and (EXPORTTYPE is null or EXPORTTYPE <> 1)", debtorID) > 0;
	}

	public boolean existNullTaxAreaIdsForInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
		// One line with a null tax area makes it true.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and TAXAREA_ID is null", invoiceHeaderID) > 0;
	}

	public boolean existsInvoiceFinalized(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
		// Finalized means PRINTDATE set; an empty list checks in (-1).
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where PRINTDATE is not null and INVOICEHEADER_ID in (" + idList(invoiceHeaderIDs) + ")") > 0;
	}

	/** Whether an invoice of the route controls is not taxed successfully (tax status 5). */
	public boolean existsInvoiceNotSuccessfullyTaxed(List<RouteControl> routeControls) throws ServerArchipelException {
		// Counts invoices of the route controls with tax status null or other than 5; an empty
		// list of route controls gives in (-1).
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where ROUTECONTROL_ID in (" + idList(idsOf(routeControls))
				+ ") and (TAXSTATUS is null or TAXSTATUS <> 5)") > 0;
	}

	public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(java.util.Date cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException {
		// Activity and business unit filters use '? = -1 or', each value bound twice; only end
		// dates strictly after the cut-off count.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and ENDDATE > ? and (? = -1 or ACTIVITY_ID = ?)"
				+ " and (? = -1 or INVOICEBUSINESSUNIT_ID = ?)", customerID, sqlDate(cutOffDate), activityID, activityID, buID, buID) > 0;
	}

	public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(java.util.Date cutOffDate, long customerID, long invoiceFreqID, long buID) throws ServerArchipelException {
		// Same pattern with the frequency in place of the activity.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and ENDDATE > ? and (? = -1 or INVOICEFREQUENCY_ID = ?)"
				+ " and (? = -1 or INVOICEBUSINESSUNIT_ID = ?)", customerID, sqlDate(cutOffDate), invoiceFreqID, invoiceFreqID, buID, buID) > 0;
	}

	/** Exports the customers' data (procedure EXPORTCUSTOMERDATA); returns the number of exported customers. */
	public long exportCustomerData(long dialogID, boolean notExported, String minBUCode, String maxBUCode, long minCustomer, long maxCustomer,
			java.util.Date fromDate, java.util.Date toDate) throws ServerArchipelException {
		// Eight inputs put the single output at index 9, the key read here; a missing output gives
		// 0, and a non-numeric one throws NumberFormatException.
		Object count = callProcedure("EXPORTCUSTOMERDATA", 1, dialogID, notExported ? "Y" : "N", minBUCode, maxBUCode, minCustomer, maxCustomer,
				sqlDate(fromDate), sqlDate(toDate)).get(9);
		return count == null ? 0 : Long.parseLong(count.toString());
	}

	/** Posts the invoice to Axapta (procedure EXPORT_AXAPTADK). */
	public void export_AxaptaDK(InvoiceHeader ih) throws ServerArchipelException {
		// No outputs are registered, so the procedure's results are not read.
		callProcedure("EXPORT_AXAPTADK", 0, ih.getID());
	}

	/** The route control with its charge and COD totals read from its invoices (real collection type 1: COD). */
	public RouteControl fillRouteControlTotalAmountsFromInvoiceHeader(RouteControl rc) throws ServerArchipelException {
		// Null in, null out. The group of real collection type 1 sets the COD totals and every
		// other group, null included, sets the charge totals; a kind with no invoices leaves the
		// route control's values as they were.
		if (rc == null) {
			return null;
		}
		for (Object[] row : DbUtils.queryRows("select REALCOLLECTIONTYPE, coalesce(sum(PAYTHISAMOUNT), 0), coalesce(sum(PREBILLEDAMOUNT), 0) from INVOICEHEADER"
				+ " where ROUTECONTROL_ID = ? group by REALCOLLECTIONTYPE", rc.getID())) {
			if (DbUtils.asLong(row[0]) == 1) {
				rc.setTotalCodPayThisAmnt(DbUtils.asDouble(row[1]));
				rc.setTotalCodPreBilled(DbUtils.asDouble(row[2]));
			} else {
				rc.setTotalChargePayThisAmnt(DbUtils.asDouble(row[1]));
				rc.setTotalChargePreBilled(DbUtils.asDouble(row[2]));
			}
		}
		return rc;
	}

	/** Stores the route controls' totals as their invoices give them. */
	public void updateRouteControlTotalAmountsFromInvoiceHeader(List<RouteControl> routeControls) throws ServerArchipelException {
		for (RouteControl rc : routeControls) {
			// All five markers take the same route control ID. A null collection type counts as a
			// charge, like any type other than 1, matching the split in
			// fillRouteControlTotalAmountsFromInvoiceHeader; sums over no rows become 0 through
			// coalesce.
			DbUtils.update("update ROUTECONTROL set TOTALCODPAYTHISAMNT = (select coalesce(sum(PAYTHISAMOUNT), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and REALCOLLECTIONTYPE = 1),"
					+ " TOTALCODPREBILLED = (select coalesce(sum(PREBILLEDAMOUNT), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and REALCOLLECTIONTYPE = 1),"
					+ " TOTALCHARGEPAYTHISAMNT = (select coalesce(sum(PAYTHISAMOUNT), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and (REALCOLLECTIONTYPE is null or REALCOLLECTIONTYPE <> 1)),"
					+ " TOTALCHARGEPREBILLED = (select coalesce(sum(PREBILLEDAMOUNT), 0) from INVOICEHEADER where ROUTECONTROL_ID = ? and (REALCOLLECTIONTYPE is null or REALCOLLECTIONTYPE <> 1))"
					+ " where ROUTECONTROL_ID = ?", rc.getID(), rc.getID(), rc.getID(), rc.getID(), rc.getID());
		}
	}

	/** Purges the plant's old data (procedure GENERICPURGE); returns the number of rows purged. */
	public int genericPurge(long plantID, long plantProcessID) throws ServerArchipelException {
		// Two inputs put the output at key 3; a missing output gives 0.
		Object count = callProcedure("GENERICPURGE", 1, plantID, plantProcessID).get(3);
		return count == null ? 0 : Integer.parseInt(count.toString());
	}

	public int processLossForPoolItems(long plantProcessID) throws SQLException {
		return procedureCount("PROCESSLOSSFORPOOLITEMS", plantProcessID);
	}

	public int processWmuWebSales(boolean isImportProcess, long plantProcessID) throws SQLException {
		return procedureCount("PROCESSWMUWEBSALES", isImportProcess ? "Y" : "N", plantProcessID);
	}

	/**
	 * One output right after the inputs, at values.length + 1, parsed as int; the handler's
	 * ServerArchipelException is wrapped in SQLException for callers that declare only that.
	 * Example: two inputs place the count at key 3.
	 */
	private int procedureCount(String name, Object... values) throws SQLException {
		try {
			Object count = callProcedure(name, 1, values).get(values.length + 1);
			return count == null ? 0 : Integer.parseInt(count.toString());
		} catch (ServerArchipelException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public void importReconciliationFile(String remark, long dialogID) throws ServerArchipelException {
		// Two inputs and no outputs.
		callProcedure("IMPORTRECONCILIATIONFILE", 0, remark, dialogID);
	}

	public void importNotReconciliatedPayments(String remark, long dialogID) throws ServerArchipelException {
		callProcedure("IMPORTNOTRECONCILIATEDPAYMENTS", 0, remark, dialogID);
	}

	/** The finalized invoices not yet exported to Docuware. */
	public ArrayList<Long> getAllInvoicesForDocuwareExport() throws ServerArchipelException {
		// Only parents or standalone headers, finalized and not yet given the export date, in
		// invoice number order.
		return new ArrayList<>(DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where PRINTDATE is not null and DOCUWAREEXPORTDATE is null"
				+ " and (PARENTINVOICEHEADER_ID is null or PARENTINVOICEHEADER_ID = INVOICEHEADER_ID) order by INVOICENUMBER"));
	}

	public List<InvoiceHeader> getChildInvoicesRotaformExport(long parentInvoiceID) throws ServerArchipelException {
		return getChildsOfConsolidatedInvoice(parentInvoiceID);
	}

	public List<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException {
		return getChildsOfConsolidatedInvoice(parentInvoiceID);
	}

	public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException {
		// Counts children with CREDITED above 0, the parent's own row excluded by ID.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where PARENTINVOICEHEADER_ID = ? and INVOICEHEADER_ID <> ? and CREDITED > 0",
				parentInvoiceID, parentInvoiceID);
	}

	/** The invoice header with the data of its Docuware export, or null. */
	public InvoiceHeader getInvoiceInfoForDocuware(long invoiceHeaderID) throws ServerArchipelException {
		// Maps the header first, then replaces its bare business unit with one fully loaded
		// through PDBusinessUnit, its ID read again from the row.
		List<InvoiceHeader> found = getInvoices("INVOICEHEADER_ID = ?", invoiceHeaderID);
		if (found.isEmpty()) {
			return null;
		}
		InvoiceHeader ih = found.get(0);
		long buID = DbUtils.queryLong(0, "select INVOICEBUSINESSUNIT_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
		obvatia.bl.plant.BusinessUnit bu = new obvatia.bl.plant.BusinessUnit(buID);
		obvatia.bl.Main.getBean(obvatia.dal.plant.PDBusinessUnit.class).load(bu);
		ih.setInvoiceBusinessUnit(bu);
		return ih;
	}

	/** Marks the invoice (and its children) as exported to Docuware and, if asked, to Rotaform. */
	public void updateInvoicesForRotaFormAndDocuware(long invoiceHeaderID, int status, java.util.Date exportDate, boolean rotaform, boolean docuware) throws ServerArchipelException {
		// The marker count depends on the flags, and so does the bound array: both flags bind
		// date, date, ID, ID; one flag binds date, ID, ID; none binds ID, ID, and the first set
		// clause assigns the column to itself so the statement stays valid. The where clause also
		// reaches children through PARENTINVOICEHEADER_ID.
		DbUtils.update("update INVOICEHEADER set " + (docuware ? "DOCUWAREEXPORTDATE = ?" : "DOCUWAREEXPORTDATE = DOCUWAREEXPORTDATE") + (rotaform ? ", ROTAFORMEXPORTDATE = ?" : "")
				+ " where INVOICEHEADER_ID = ? or PARENTINVOICEHEADER_ID = ?", rotaform && docuware ? new Object[] {sqlDate(exportDate), sqlDate(exportDate), invoiceHeaderID, invoiceHeaderID}
						: docuware || rotaform ? new Object[] {sqlDate(exportDate), invoiceHeaderID, invoiceHeaderID} : new Object[] {invoiceHeaderID, invoiceHeaderID});
	}

	/** The appendixes of the invoice's customer (type 0: all), printed before unless reprinting; accept giro appendixes (type 3) left out if asked. */
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException {
		// Delegates with onlyDirect false.
		return getAppendixesToPrintForInvoice(invoiceID, appendixType, reprint, exceptAcceptGiro, false);
	}

	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// A type of 0 or below adds no condition, so the criteria give back 0 later: all types.
		if (appendixType > 0) {
			sc.addCondition("invoiceAppendixType", 1, appendixType, 9);
		}
		return getAppendixesToPrintForInvoiceWithSC(invoiceID, sc, reprint, exceptAcceptGiro, onlyDirect);
	}

	public List<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect)
			throws ServerArchipelException {
		List<InvoiceAppendix> result = new ArrayList<>();
		// Reads the type and the report type to leave out from the criteria, defaulting to 0 (all
		// types) and -1 (none left out).
		int type = (int) DbUtils.conditionLong(sc, "invoiceAppendixType", 0);
		long notReportType = DbUtils.conditionLong(sc, "reporttype", -1); // the report type left out (operator <>)
		// Flags are bound as 'Y' or 'N' text and compared in SQL. reprint 'Y' skips the
		// PDFARCHIVEDAPPENDIX null test, so reprints include archived appendixes; onlyDirect needs
		// the definition's DIRECTINVOICE 'Y', which the left join leaves null for an appendix
		// without definition, so such appendixes drop out only in that case.
		for (Object[] row : DbUtils.queryRows("select A.INVOICEAPPENDIX_ID, A.CODE, A.DESCRIPTION, A.INVOICEAPPENDIXTYPE, A.REPORTNAME from INVOICEAPPENDIX A"
				+ " join CUSTOMERINVOICEAPPENDIX CA on CA.INVOICEAPPENDIX_ID = A.INVOICEAPPENDIX_ID join INVOICEHEADER IH on IH.DELTOCUSTOMER_LINK_ID = CA.CUSTOMER_ID"
				+ " left join INVOICEAPPENDIXDEFINITION D on D.INVOICEAPPENDIXDEFINITION_ID = A.INVOICEAPPENDIXDEFINITION_ID"
				+ " where IH.INVOICEHEADER_ID = ? and (? = 0 or A.INVOICEAPPENDIXTYPE = ?) and (? = 'N' or A.INVOICEAPPENDIXTYPE <> 3)"
				+ " and (? = 'N' or D.DIRECTINVOICE = 'Y') and (? = 'Y' or IH.PDFARCHIVEDAPPENDIX is null) and (? < 0 or A.REPORTTYPE <> ?) order by A.CODE",
				invoiceID, type, type, exceptAcceptGiro ? "Y" : "N", onlyDirect ? "Y" : "N", reprint ? "Y" : "N", notReportType, notReportType)) {
			InvoiceAppendix ia = new InvoiceAppendix(DbUtils.asLong(row[0]));
			ia.setCode((String) row[1]);
			ia.setDescription((String) row[2]);
			ia.setInvoiceAppendixType((int) DbUtils.asLong(row[3]));
			ia.setReportName((String) row[4]);
			result.add(ia);
		}
		return result;
	}

	/** For each invoice, the appendixes of its customer among the given ones: rows {invoice, appendix}. */
	public List getInvoiceAppendixesToPrint(List<InvoiceAppendix> appendixes, List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		List<Object[]> result = new ArrayList<>();
		for (InvoiceHeader ih : invoiceHeaders) {
			// Asks for all types in reprint mode; an appendix listed twice in the wanted list
			// gives two rows for the invoice.
			for (InvoiceAppendix ia : getAppendixesToPrintForInvoice(ih.getID(), 0, true, false)) {
				for (InvoiceAppendix wanted : appendixes) {
					if (wanted.getID() == ia.getID()) {
						result.add(new Object[] {ih, ia});
					}
				}
			}
		}
		return result;
	}

	public List getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			java.util.Date fromDate, java.util.Date toDate, List appendixes, boolean excludeCustInACluster, boolean applyAppendixFrequency) throws ServerArchipelException {
		// Selects the finalized invoices of the ranges with any status, then keeps the appendixes
		// among the given ones.
		return getInvoiceAppendixesToPrint(appendixes, selectInvoices(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate,
				-1, excludeCustInACluster, "IH.PRINTDATE is not null"));
	}

	/** The finalized invoices of the selection whose customers have no appendixes. */
	public List getInvoicesToPrintWithoutAppendix(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			java.util.Date fromDate, java.util.Date toDate, boolean excludeCustInACluster) throws ServerArchipelException {
		// not exists keeps invoices whose delivery customer has no CUSTOMERINVOICEAPPENDIX row at
		// all.
		return selectInvoices(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, -1, excludeCustInACluster,
				"IH.PRINTDATE is not null and not exists (select 1 from CUSTOMERINVOICEAPPENDIX CA where CA.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID)");
	}

	/**
	 * The invoices of a selection: cluster, frequency and status (-1: any), customer and invoice
	 * number ranges (-1: open), invoice dates (null: open), plus the extra condition.
	 */
	private List<InvoiceHeader> selectInvoices(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			java.util.Date fromDate, java.util.Date toDate, long statusID, boolean excludeCustInACluster, String extra) throws ServerArchipelException {
		// Every filter is '? = -1' or 'cast(? as date) is null' followed by its comparison, each
		// value bound twice in the order listed. excludeCustInACluster acts only when no cluster
		// is given, and then leaves out customers in any cluster. extra is pasted in as text and
		// must hold no markers, since the bound list is fixed.
		List<Long> ids = DbUtils.queryLongs("select IH.INVOICEHEADER_ID from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID"
				+ " where (? = -1 or C.CUSTOMERSPERCLUSTER_ID = ?) and (? = 'N' or C.CUSTOMERSPERCLUSTER_ID is null) and (? = -1 or IH.INVOICEFREQUENCY_ID = ?)"
				+ " and (? = -1 or C.CUSTOMERNUMBER >= ?) and (? = -1 or C.CUSTOMERNUMBER <= ?) and (? = -1 or IH.INVOICENUMBER >= ?) and (? = -1 or IH.INVOICENUMBER <= ?)"
				+ " and (cast(? as date) is null or IH.INVOICEDATE >= ?) and (cast(? as date) is null or IH.INVOICEDATE <= ?) and (? = -1 or IH.STATUS_ID = ?)"
				+ (extra == null ? "" : " and " + extra) + " order by IH.INVOICENUMBER",
				clusterID, clusterID, excludeCustInACluster && clusterID == -1 ? "Y" : "N", invoiceFrequencyID, invoiceFrequencyID, minCustomerNr, minCustomerNr,
				maxCustomerNr, maxCustomerNr, minInvoiceNr, minInvoiceNr, maxInvoiceNr, maxInvoiceNr, sqlDate(fromDate), sqlDate(fromDate), sqlDate(toDate), sqlDate(toDate),
				statusID, statusID);
		List<InvoiceHeader> result = new ArrayList<>();
		// Each ID gets a full load, one query per invoice, keeping the invoice number order of the
		// select.
		for (Long id : ids) {
			result.add(loadAndReturn(new InvoiceHeader(id)));
		}
		return result;
	}

	/** The invoices to print, finalize (print date not set) or export, of the selection. */
	public List<InvoiceHeader> getInvoicesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			java.util.Date fromDate, java.util.Date toDate, long statusID, boolean checkConsolidatedInvoice, boolean consolidatedInvoice, boolean sortByDelToCustomerNumber,
			boolean finalize, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices, int actionType, long businessUnitID,
			boolean finalizeRevenueInvoices, boolean downPaymentInvoices) throws ServerArchipelException {
		// extra carries no markers, so the business unit is written in as digits. Example: 12
		// gives '(12 = -1 or IH.INVOICEBUSINESSUNIT_ID = 12)', while -1 gives a condition that is
		// always true.
		StringBuilder extra = new StringBuilder("(? = -1 or IH.INVOICEBUSINESSUNIT_ID = ?)".replace("?", String.valueOf(businessUnitID)));
		extra.append(finalize ? " and IH.PRINTDATE is null" : "");
		// Excludes invoices without a positive job schedule when asked.
		extra.append(excludeManualInvoices ? " and (IH.INVOICEJOBSCHEDULE_ID is not null and IH.INVOICEJOBSCHEDULE_ID > 0)" : "");
		// With the consolidation check on, consolidatedInvoice picks parents (parent is itself),
		// otherwise only headers without a parent (null or 0).
		extra.append(checkConsolidatedInvoice ? (consolidatedInvoice ? " and IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				: " and (IH.PARENTINVOICEHEADER_ID is null or IH.PARENTINVOICEHEADER_ID = 0)") : "");
		// Unless pay-by invoices are wanted, only headers without a pay-by customer or paid by
		// their own delivery customer pass.
		extra.append(includePayByInvoices ? "" : " and (IH.PAYBYCUSTOMER_LINK_ID is null or IH.PAYBYCUSTOMER_LINK_ID = IH.DELTOCUSTOMER_LINK_ID)");
		List<InvoiceHeader> result = selectInvoices(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, statusID,
				excludeCustInACluster, extra.toString());
		if (sortByDelToCustomerNumber) {
			// Sorts by the delivery customer's ID, a null customer as 0; List.sort is stable, so
			// invoice number order holds within each customer.
			result.sort(java.util.Comparator.comparingLong(ih -> ih.getCustomer() == null ? 0 : ih.getCustomer().getID()));
		}
		return result;
	}

	/** The invoices that deleting the selection would remove: not finalized yet. */
	public List getInvoicesToDelete(int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr,
			java.util.Date fromDate, java.util.Date toDate, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients,
			boolean allClients, long minClientNo, long maxClientNo, boolean onlyIDs) throws ServerArchipelException {
		// Only not finalized headers, of any status.
		return selectInvoices(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, -1, excludeCustInACluster,
				"IH.PRINTDATE is null");
	}

	public List<InvoiceHeader> getConsolidatedInvoicesToPrint(java.util.Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
			long fromInvoiceNumber, long toInvoiceNumber, java.util.Date fromDate, java.util.Date toDate, long statusID, boolean b1, boolean b2, boolean b3, boolean b4)
			throws ServerArchipelException {
		// Defaults the business unit to any (-1).
		return getConsolidatedInvoicesToPrint(invoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber, fromDate,
				toDate, statusID, b1, b2, b3, b4, false, -1L);
	}

	/** The consolidated (parent) invoices of the selection, of the invoice date if given and of the business unit (-1: any). */
	public List<InvoiceHeader> getConsolidatedInvoicesToPrint(java.util.Date invoiceDate, long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
			long fromInvoiceNumber, long toInvoiceNumber, java.util.Date fromDate, java.util.Date toDate, long statusID, boolean b1, boolean b2, boolean b3, boolean b4,
			boolean b5, long businessUnitID) throws ServerArchipelException {
		// A given invoice date replaces both range ends, so only that day is selected; the
		// business unit is written in as digits, as in getInvoicesToPrint.
		return selectInvoices(clusterID, frequencyID, minCustomerNumber, maxCustomerNumber, fromInvoiceNumber, toInvoiceNumber,
				invoiceDate != null ? invoiceDate : fromDate, invoiceDate != null ? invoiceDate : toDate, statusID, false,
				"IH.PARENTINVOICEHEADER_ID = IH.INVOICEHEADER_ID and (" + businessUnitID + " = -1 or IH.INVOICEBUSINESSUNIT_ID = " + businessUnitID + ")");
	}

	/** The other invoices of the consolidated invoice that the invoice belongs to (flag "1": the parent included). */
	public List<InvoiceHeader> getBrothersPartofConsolidatedInvoice(long invoiceHeaderID, String withParent) throws ServerArchipelException {
		// The subselect reads the invoice's parent ID; for a header without a parent it is NULL,
		// which matches no row, so the list is empty. Only "1" keeps the parent's own row.
		return getInvoices("PARENTINVOICEHEADER_ID = (select PARENTINVOICEHEADER_ID from INVOICEHEADER where INVOICEHEADER_ID = ?) and INVOICEHEADER_ID <> ?"
				+ ("1".equals(withParent) ? "" : " and INVOICEHEADER_ID <> PARENTINVOICEHEADER_ID"), invoiceHeaderID, invoiceHeaderID);
	}

	/** The invoice with what the client's invoice export needs (its client invoice header). */
	public obvatia.bl.PersistentObject getClientInvoiceInfoForExport(InvoiceHeader ih) throws ServerArchipelException {
		// Loads into the given header and returns it.
		return loadAndReturn(ih);
	}

	/** The finalized client invoices whose PDF is still to be made. */
	public List<InvoiceHeader> getClientInvoicesToExportToPDF() throws ServerArchipelException {
		// Client invoices are those with INVOICEHEADERCLIENT_ID set; e-mail status null or 0 means
		// no PDF yet.
		return getInvoices("INVOICEHEADERCLIENT_ID is not null and PRINTDATE is not null and (EMAILSTATUS is null or EMAILSTATUS = 0) order by INVOICENUMBER");
	}

	/** The layout (report name) of the customer's consolidated invoices. */
	public String getConsolidatedInvoiceLayout(long invoiceID) throws ServerArchipelException {
		// The layout comes from the billing info of the delivery customer; no match gives null.
		List<Object[]> rows = DbUtils.queryRows("select F.CODE from INVOICEHEADER IH join CUSTOMERBILLINGINFO B on B.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID"
				+ " join FORMLAYOUT F on F.FORMLAYOUT_ID = B.CONSOLIDATEDINVOICELAYOUT_ID where IH.INVOICEHEADER_ID = ?", invoiceID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The layout (report name) of the customer's invoices. */
	public String getInvoiceLayout(long invoiceID) throws ServerArchipelException {
		// Here the layout comes from the customer row itself; no match gives null.
		List<Object[]> rows = DbUtils.queryRows("select F.CODE from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID"
				+ " join FORMLAYOUT F on F.FORMLAYOUT_ID = C.INVOICELAYOUT_ID where IH.INVOICEHEADER_ID = ?", invoiceID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	private Customer loadCustomer(long customerID) throws ServerArchipelException {
		// A non-positive ID, such as queryLong's default 0 when no row is found, gives null
		// instead of a load.
		if (customerID <= 0) {
			return null;
		}
		Customer customer = new Customer(customerID);
		obvatia.bl.Main.getBean(obvatia.dal.customer.PDCustomer.class).load(customer);
		return customer;
	}

	/** The bill-to customer of the invoice with the number. */
	public Customer getCustInfoForFinancialDetails(long invoiceNumber) throws ServerArchipelException {
		// Uses the bill-to column, while getCustomerFromInvoiceNumber uses the delivery customer
		// column.
		return loadCustomer(DbUtils.queryLong(0, "select BILLTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ?", invoiceNumber));
	}

	public Customer getCustomerFromInvoiceNumber(long invoiceNumber) throws ServerArchipelException {
		return loadCustomer(DbUtils.queryLong(0, "select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ?", invoiceNumber));
	}

	/** The customer and number of each invoice without a purchase order. */
	public List<DTONumber> getCustomerAndInvoiceNumberForMissingPO(List<InvoiceHeader> invoices) throws ServerArchipelException {
		List<DTONumber> result = new ArrayList<>();
		// IDs go in as literals; each result pairs the delivery customer ID with the invoice
		// number, in number order.
		for (Object[] row : DbUtils.queryRows("select DELTOCUSTOMER_LINK_ID, INVOICENUMBER from INVOICEHEADER where INVOICEHEADER_ID in (" + idList(idsOf(invoices))
				+ ") and PURCHASEORDER is null order by INVOICENUMBER")) {
			result.add(new DTONumber(DbUtils.asLong(row[0]), DbUtils.asLong(row[1])));
		}
		return result;
	}

	/** The customer of the invoice with the number and type, or -1. */
	public long getCustomerInvoiceByNumberAndType(int invoiceType, long invoiceNumber) throws ServerArchipelException {
		// -1 when no header matches; the invoiceType argument is compared with DOCUMENTTYPE.
		return DbUtils.queryLong(-1, "select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ?", invoiceNumber, invoiceType);
	}

	public long getPayByCustomerFromInvoiceNumberAndType(int invoiceType, long invoiceNumber) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select PAYBYCUSTOMER_LINK_ID from INVOICEHEADER where INVOICENUMBER = ? and DOCUMENTTYPE = ?", invoiceNumber, invoiceType);
	}

	public int getPaymenttypeForPayByCustomer(long payByCustomerID) throws ServerArchipelException {
		// 0 when the customer has no row.
		return (int) DbUtils.queryLong(0, "select PAYMENTTYPE from CUSTOMER where CUSTOMER_ID = ?", payByCustomerID);
	}

	public String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		// The header's own address wins; otherwise the bill-to customer's e-mail, through a left
		// join, so a header without bill-to customer still yields a row, possibly null.
		List<Object[]> rows = DbUtils.queryRows("select coalesce(IH.EMAILADDRESS, C.EMAIL) from INVOICEHEADER IH left join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID"
				+ " where IH.INVOICEHEADER_ID = ?", invoiceHeaderID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The invoice (and the others of its consolidated invoice) to post again to Axapta. */
	public List<InvoiceHeader> getExportResendPostingToAxapta(long invoiceHeaderID) throws ServerArchipelException {
		// Covers the invoice and its children, finalized only.
		return getInvoices("(INVOICEHEADER_ID = ? or PARENTINVOICEHEADER_ID = ?) and PRINTDATE is not null order by INVOICENUMBER", invoiceHeaderID, invoiceHeaderID);
	}

	public List<InvoiceHeader> getExportResendPostingToAxapta(long minInvoiceNr, long maxInvoiceNr, java.util.Date minDate, java.util.Date maxDate) throws ServerArchipelException {
		return getInvoices("INVOICENUMBER >= ? and INVOICENUMBER <= ? and INVOICEDATE >= ? and INVOICEDATE <= ? and PRINTDATE is not null order by INVOICENUMBER",
				minInvoiceNr, maxInvoiceNr, sqlDate(minDate), sqlDate(maxDate));
	}

	/** The invoices that invoice generation made for the route control (manual ones: no invoice job). */
	public List<InvoiceHeader> getGeneratedInvoiceHeaders(long routeControlID) throws ServerArchipelException {
		// Generated means a positive job schedule; the manual finders take null or non-positive,
		// so both split a route control's open invoices without overlap.
		return getInvoices("ROUTECONTROL_ID = ? and INVOICEJOBSCHEDULE_ID > 0 and PRINTDATE is null", routeControlID);
	}

	public List<InvoiceHeader> getGeneratedInvoiceHeaders(long routeControlID, java.util.Date drivingDate, boolean finalized) throws ServerArchipelException {
		// The date is bound as java.sql.Date and matched exactly; finalized picks PRINTDATE set or
		// unset.
		return getInvoices("ROUTECONTROL_ID = ? and INVOICEJOBSCHEDULE_ID > 0 and INVOICEDATE = ? and PRINTDATE is " + (finalized ? "not null" : "null"),
				routeControlID, sqlDate(drivingDate));
	}

	public List<InvoiceHeader> getManualInvoiceHeaders(long routeControlID) throws ServerArchipelException {
		return getInvoices("ROUTECONTROL_ID = ? and (INVOICEJOBSCHEDULE_ID is null or INVOICEJOBSCHEDULE_ID <= 0) and PRINTDATE is null", routeControlID);
	}

	public List<InvoiceHeader> getManualInvoiceHeaders(long routeControlID, java.util.Date drivingDate, boolean finalized) throws ServerArchipelException {
		return getInvoices("ROUTECONTROL_ID = ? and (INVOICEJOBSCHEDULE_ID is null or INVOICEJOBSCHEDULE_ID <= 0) and INVOICEDATE = ? and PRINTDATE is "
				+ (finalized ? "not null" : "null"), routeControlID, sqlDate(drivingDate));
	}

	/** The not finalized invoices of the route control dated after the driving date (redeliveries). */
	public List<InvoiceHeader> getRedelivInvoiceHeaders(long routeControlID, java.util.Date drivingDate) throws ServerArchipelException {
		// Only invoice dates strictly later than the driving date.
		return getInvoices("ROUTECONTROL_ID = ? and INVOICEDATE > ? and PRINTDATE is null", routeControlID, sqlDate(drivingDate));
	}

	/** The not finalized invoices generated for the customer at the stop of the route control, from the date on. */
	public List<InvoiceHeader> getGeneratedInvoicesForCustomer(long customerID, long routeControlID, long stopID, java.util.Date fromDate) throws ServerArchipelException {
		// From the date on, inclusive, and not finalized.
		return getInvoices("DELTOCUSTOMER_LINK_ID = ? and ROUTECONTROL_ID = ? and STOP_ID = ? and INVOICEDATE >= ? and PRINTDATE is null",
				customerID, routeControlID, stopID, sqlDate(fromDate));
	}

	/** Loads the invoice's extra information: its status and business unit. */
	public void getInvoiceExtraInfo(InvoiceHeader ih) throws ServerArchipelException {
		// Reads both columns again from the row; a null column gives a null object, and no row
		// leaves the header as it was.
		List<Object[]> rows = DbUtils.queryRows("select INVOICEBUSINESSUNIT_ID, STATUS_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", ih.getID());
		if (!rows.isEmpty()) {
			ih.setInvoiceBusinessUnit(rows.get(0)[0] == null ? null : new obvatia.bl.plant.BusinessUnit(DbUtils.asLong(rows.get(0)[0])));
			ih.setStatus(rows.get(0)[1] == null ? null : new obvatia.bl.delivery.Status(DbUtils.asLong(rows.get(0)[1])));
		}
	}

	public List<obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj> getInvoiceHeaderForInvoiceAdjustementsFromWebX(long routeControlID) throws ServerArchipelException {
		List<obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj> result = new ArrayList<>();
		for (int i = getInvoices("ROUTECONTROL_ID = ?", routeControlID).size(); i > 0; i--) {
			result.add(new obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj());
		}
		return result;
	}

	public List<obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj> getInvoiceLinesForInvoiceAdjustmentsFromWebX(long routeControlID, boolean adjustedOnly, boolean taxLines)
			throws ServerArchipelException {
		long count = DbUtils.queryLong(0, "select count(*) from INVOICELINE L join INVOICEHEADER IH on IH.INVOICEHEADER_ID = L.INVOICEHEADER_ID where IH.ROUTECONTROL_ID = ?"
				+ (adjustedOnly ? " and L.ADJUSTEDAMOUNT <> 0" : ""), routeControlID);
		List<obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj> result = new ArrayList<>();
		for (long i = 0; i < count; i++) {
			result.add(new obvatia.dto.billing.DTOInvoiceLineForInvoiceAdj());
		}
		return result;
	}

	public InvoiceHeader getInvoiceHeaderInfoForStralfors(long invoiceHeaderID, obvatia.bl.customer.Language language) throws ServerArchipelException {
		return getInvoiceInfoForPrinting(invoiceHeaderID, -1);
	}

	/** The invoice and its lines after a special order changed them. */
	public List getInvoiceInfoAfterUpdateOfSpecialOrder(long invoiceID) throws ServerArchipelException {
		// A one-element raw list with the header and its lines.
		List result = new ArrayList();
		result.add(getInvoiceInfoForPrinting(invoiceID, -1));
		return result;
	}

	/** The invoices paid by customers of the number range, of the dates and business units (codes). */
	public List<InvoiceHeader> getInvoiceInfoFromPayByListForPrinting(long minCustomerNo, long maxCustomerNo, java.util.Date minDate, java.util.Date maxDate, String minBU,
			String maxBU) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		// between is inclusive on both ends, and business unit codes compare as text, so 'B10'
		// lies between 'B1' and 'B2'; each found ID is then loaded with its lines.
		for (Long id : DbUtils.queryLongs("select IH.INVOICEHEADER_ID from INVOICEHEADER IH join CUSTOMER C on C.CUSTOMER_ID = IH.PAYBYCUSTOMER_LINK_ID"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID where C.CUSTOMERNUMBER between ? and ? and IH.INVOICEDATE between ? and ?"
				+ " and BU.CODE between ? and ? order by C.CUSTOMERNUMBER, IH.INVOICENUMBER", minCustomerNo, maxCustomerNo, sqlDate(minDate), sqlDate(maxDate), minBU, maxBU)) {
			result.add(getInvoiceInfoForPrinting(id, -1));
		}
		return result;
	}

	/** The finalized invoices of the customer that are still open (not already paid). */
	public List<InvoiceHeader> getInvoicesForCustomer(long customerID) throws ServerArchipelException {
		// Statements are excluded, and ALREADYPAID null counts as not paid.
		return getInvoices("BILLTOCUSTOMER_LINK_ID = ? and PRINTDATE is not null and (ALREADYPAID is null or ALREADYPAID = 'N') and DOCUMENTTYPE <> 2 order by INVOICENUMBER", customerID);
	}

	/** The invoice (by ID) or the invoices with the number (not by ID), with the customer's mailing data. */
	public List<obvatia.dto.billing.DTOInvoiceHeaderForExport> getInvoicesInfoForExport(long idOrNumber, boolean byID) throws ServerArchipelException {
		List<obvatia.dto.billing.DTOInvoiceHeaderForExport> result = new ArrayList<>();
		// byID picks the column; by number several headers can match, each giving one entry. Each
		// DTO is loaded in full by its ID, then gets the delivery customer's ID and e-mail, null
		// when the customer row is missing.
		for (InvoiceHeader ih : getInvoices((byID ? "INVOICEHEADER_ID" : "INVOICENUMBER") + " = ?", idOrNumber)) {
			obvatia.dto.billing.DTOInvoiceHeaderForExport dto = new obvatia.dto.billing.DTOInvoiceHeaderForExport(ih.getID());
			loadAndReturn(dto);
			if (ih.getCustomer() != null) {
				dto.setCustomerId(ih.getCustomer().getID());
				List<Object[]> rows = DbUtils.queryRows("select EMAIL from CUSTOMER where CUSTOMER_ID = ?", ih.getCustomer().getID());
				dto.setCustomerEmail(rows.isEmpty() ? null : (String) rows.get(0)[0]);
			}
			result.add(dto);
		}
		return result;
	}

	public List<InvoiceHeader> getInvoicesToPrintForBatches(List<obvatia.bl.pwb.Batch> batches) throws ServerArchipelException {
		// Invoices reached through the batches' packing notes; an empty list gives in (-1).
		return getInvoices("INVOICEHEADER_ID in (select INVOICEHEADER_ID from PACKINGNOTE where BATCH_ID in (" + idList(idsOf(batches)) + ")) order by INVOICENUMBER");
	}

	public List<InvoiceHeader> getInvoicesToPrintForDeliveryNotes(List<obvatia.bl.delivery.PackingNote> deliveryNotes) throws ServerArchipelException {
		// Same through the packing note IDs themselves.
		return getInvoices("INVOICEHEADER_ID in (select INVOICEHEADER_ID from PACKINGNOTE where PACKINGNOTE_ID in (" + idList(idsOf(deliveryNotes)) + ")) order by INVOICENUMBER");
	}

	/** The invoices of the stop whose delivery notes were signed, with the signature. */
	public List<obvatia.bl.billing.DTOInvoiceWithSignature> getInvoicesWithSignaturePerStop(long stopID) throws ServerArchipelException {
		List<obvatia.bl.billing.DTOInvoiceWithSignature> result = new ArrayList<>();
		// distinct keeps one row per invoice when several of its packing notes are signed.
		for (Object[] row : DbUtils.queryRows("select distinct IH.INVOICEHEADER_ID, IH.INVOICENUMBER from INVOICEHEADER IH join PACKINGNOTE PN on PN.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " where IH.STOP_ID = ? and PN.SIGNATURE_ID is not null", stopID)) {
			obvatia.bl.billing.DTOInvoiceWithSignature dto = new obvatia.bl.billing.DTOInvoiceWithSignature();
			dto.setInvoiceHeaderID(DbUtils.asLong(row[0]));
			dto.setInvoiceNumber(DbUtils.asLong(row[1]));
			result.add(dto);
		}
		return result;
	}

	public java.util.Date getMinInvoiceDate() throws ServerArchipelException {
		// min yields one row, holding null when the table is empty.
		List<Object[]> rows = DbUtils.queryRows("select min(INVOICEDATE) from INVOICEHEADER");
		return rows.isEmpty() ? null : (java.util.Date) rows.get(0)[0];
	}

	/** Whether the customer has not finalized invoices of the business unit and activity. */
	public boolean getNotFinalizedInvoicesPerActivity(long customerID, long businessUnitID, long activityID) throws ServerArchipelException {
		// True when any not finalized invoice matches; -1 switches off either filter.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is null and (? = -1 or INVOICEBUSINESSUNIT_ID = ?)"
				+ " and (? = -1 or ACTIVITY_ID = ?)", customerID, businessUnitID, businessUnitID, activityID, activityID) > 0;
	}

	/** The oldest date of the not credited invoices of the contract's customers, the given invoice aside. */
	public Date getOldestInvoiceDateForAllContractCustomers(long contractID, long invoiceHeaderID, java.util.Date invoiceDate) throws ServerArchipelException {
		// Not credited means CREDITED null or 0 and not itself a credit of another invoice; the
		// contract's customers come from CONTRACTCUSTOMER.
		List<Object[]> rows = DbUtils.queryRows("select min(INVOICEDATE) from INVOICEHEADER where INVOICEHEADER_ID <> ? and (CREDITED is null or CREDITED = 0)"
				+ " and CREDITEDINVOICEHEADER_ID is null and DELTOCUSTOMER_LINK_ID in (select CUSTOMER_LINK_ID from CONTRACTCUSTOMER where CONTRACT_ID = ?)", invoiceHeaderID, contractID);
		return rows.isEmpty() ? null : sqlDate((java.util.Date) rows.get(0)[0]);
	}

	/** The oldest date of the customer's finalized, not credited invoices, the given invoice aside. */
	public Date getOldestSettledInvoiceDate(InvoiceHeader ih) throws ServerArchipelException {
		// The same rules for one customer, finalized only, with the invoice's own row excluded.
		List<Object[]> rows = DbUtils.queryRows("select min(INVOICEDATE) from INVOICEHEADER where INVOICEHEADER_ID <> ? and DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is not null"
				+ " and (CREDITED is null or CREDITED = 0) and CREDITEDINVOICEHEADER_ID is null", ih.getID(), DbUtils.idOf(ih.getCustomer()));
		return rows.isEmpty() ? null : sqlDate((java.util.Date) rows.get(0)[0]);
	}

	/** The customer's finalized invoices in advance (end date after today) that are not credited yet. */
	public List<InvoiceHeader> getPrevInvoicesInAdvToBeCredited(long customerID) throws ServerArchipelException {
		// End dates are compared with the database's CURRENT_DATE; oldest invoice date first.
		return getInvoices("DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is not null and ENDDATE > CURRENT_DATE and (CREDITED is null or CREDITED = 0)"
				+ " and CREDITEDINVOICEHEADER_ID is null order by INVOICEDATE", customerID);
	}

	/** The customer's latest generated invoice, of the invoice type (-1: any). */
	public InvoiceHeader getPreviousGeneratedInvoice(long customerID, int invoiceType, java.util.Date beforeDate, boolean finalizedOnly, int documentType) throws ServerArchipelException {
		// Newest invoice date first, ties broken by higher ID, and the first row is taken; a null
		// before-date switches that filter off through the cast, and only invoices with a positive
		// job schedule qualify.
		List<InvoiceHeader> found = getInvoices("DELTOCUSTOMER_LINK_ID = ? and (? = -1 or INVOICETYPE = ?) and (? = -1 or DOCUMENTTYPE = ?) and (cast(? as date) is null or INVOICEDATE < ?)"
				+ (finalizedOnly ? " and PRINTDATE is not null" : "") + " and INVOICEJOBSCHEDULE_ID > 0 order by INVOICEDATE desc, INVOICEHEADER_ID desc",
				customerID, invoiceType, invoiceType, documentType, documentType, sqlDate(beforeDate), sqlDate(beforeDate));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The number of the route of the route control. */
	public int getRouteNumberForCancelInvoiceMoveToSelectedDay(long routeControlID) throws ServerArchipelException {
		// 0 when the route control or its route is not found.
		return (int) DbUtils.queryLong(0, "select R.ROUTENUMBER from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where RC.ROUTECONTROL_ID = ?", routeControlID);
	}

	/** Sample invoices: made by the US route control generator with negative (sample) numbers. */
	public List<Long> getSampleInvoicesForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		// Sample invoices are recognised by a negative number; an empty list gives in (-1).
		return DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER < 0 and ROUTECONTROL_ID in (" + idList(idsOf(routeControls)) + ")");
	}

	public void removeAllSampleInvoices() throws ServerArchipelException {
		// Lines go first, so no line is left referring to a removed header; both statements act on
		// every negative-numbered header of all customers.
		DbUtils.update("delete from INVOICELINE where INVOICEHEADER_ID in (select INVOICEHEADER_ID from INVOICEHEADER where INVOICENUMBER < 0)");
		DbUtils.update("delete from INVOICEHEADER where INVOICENUMBER < 0");
	}

	/** Gives the sample invoice its (negative) sample number. */
	public void updateSampleInvoiceNumber(InvoiceHeader ih) throws ServerArchipelException {
		// The sample number is the negated ID. Example: ID 4711 gets -4711, distinct for each ID.
		DbUtils.update("update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", -ih.getID(), ih.getID());
	}

	public boolean hasTestInvoices(long customerID) throws ServerArchipelException {
		// Test invoices are recognised by a negative number, as samples are.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICENUMBER < 0", customerID) > 0;
	}

	/** The invoices of the criteria, of the customer (bill-to) unless all business units' are wanted. */
	public List<InvoiceHeader> getSimpleCollection(SelectionCriteria sc, long customerID, boolean allBusinessUnits) throws ServerArchipelException {
		// Filters in memory after the query: customerID 0 or less keeps all; otherwise the bill-to
		// customer must match, or with allBusinessUnits the delivery customer.
		String where = getSQLWhere(sc);
		List<InvoiceHeader> result = new ArrayList<>();
		for (InvoiceHeader ih : getCollectionWhere(where, sc)) {
			if (customerID <= 0 || (ih.getBillToCustomer() != null && ih.getBillToCustomer().getID() == customerID)
					|| (allBusinessUnits && ih.getCustomer() != null && ih.getCustomer().getID() == customerID)) {
				result.add(ih);
			}
		}
		return result;
	}

	/** The statement (document type 2) with the number, with its lines' header data. */
	public obvatia.bl.PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		// Document type 2 is the statement type used throughout this class.
		return getDocumentHeaderByNumber(statementNumber, 2);
	}

	/** The open amounts of the customer's statements. */
	public List<obvatia.dto.ws.cardconnect.StatementAmountsDTO> getStatementOpenAmounts(long customerID) throws ServerArchipelException {
		List<obvatia.dto.ws.cardconnect.StatementAmountsDTO> result = new ArrayList<>();
		// The left join keeps statements without lines, their open amount summed as 0.
		for (Object[] row : DbUtils.queryRows("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, coalesce(sum(SL.OPENAMOUNT), 0) from INVOICEHEADER IH"
				+ " left join STATEMENTLINE SL on SL.STATEMENTHEADER_ID = IH.INVOICEHEADER_ID where IH.DOCUMENTTYPE = 2 and IH.BILLTOCUSTOMER_LINK_ID = ?"
				+ " group by IH.INVOICEHEADER_ID, IH.INVOICENUMBER order by IH.INVOICENUMBER", customerID)) {
			obvatia.dto.ws.cardconnect.StatementAmountsDTO dto = new obvatia.dto.ws.cardconnect.StatementAmountsDTO();
			dto.setInvoiceHeaderID(DbUtils.asLong(row[0]));
			dto.setInvoiceNumber(DbUtils.asLong(row[1]));
			dto.setPayThisAmount(DbUtils.asDouble(row[2]));
			result.add(dto);
		}
		return result;
	}

	public List<obvatia.dto.billing.DTOStatement> getStatementsForCustomerFinancialDetails(java.util.Date fromDate, long customerID, boolean allBusinessUnits)
			throws ServerArchipelException {
		List<obvatia.dto.billing.DTOStatement> result = new ArrayList<>();
		for (int i = getInvoices("DOCUMENTTYPE = 2 and BILLTOCUSTOMER_LINK_ID = ? and INVOICEDATE >= ?", customerID, sqlDate(fromDate)).size(); i > 0; i--) {
			result.add(new obvatia.dto.billing.DTOStatement());
		}
		return result;
	}

	/** The numbers of the not paid invoices of the route stop since the date. */
	public List<String> getUnsettledInvoices(long routeStopID, java.util.Date fromDate) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		// Only finalized, unpaid invoices from the date on; numbers come back as strings in number
		// order.
		for (Long number : DbUtils.queryLongs("select INVOICENUMBER from INVOICEHEADER where ROUTESTOP_ID = ? and INVOICEDATE >= ? and PRINTDATE is not null"
				+ " and (ALREADYPAID is null or ALREADYPAID = 'N') order by INVOICENUMBER", routeStopID, sqlDate(fromDate))) {
			result.add(String.valueOf(number));
		}
		return result;
	}

	/** Whether invoices were generated for the route control and all are taxed (tax status 5). */
	public boolean hasAllInvoicesGeneratedAndTaxComplete(long routeControlID) throws ServerArchipelException {
		// No invoices gives false without running the second query; hasAllInvoicesTaxed alone
		// would answer true for a route control without invoices.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ?", routeControlID) > 0 && hasAllInvoicesTaxed(routeControlID);
	}

	public boolean hasAllInvoicesTaxed(long routeControlID) throws ServerArchipelException {
		// True when no header of the route control has a status other than 5, null counting as not
		// taxed.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where ROUTECONTROL_ID = ? and (TAXSTATUS is null or TAXSTATUS <> 5)", routeControlID) == 0;
	}

	public boolean hasCreditedInvoiceLines(List<Long> invoiceLineIDs) throws ServerArchipelException {
		// A line with a non-zero credit link counts as credited; an empty list gives in (-1).
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE where nvl(CREDITINVOICELINE_ID, 0) <> 0 and INVOICELINE_ID in (" + idList(invoiceLineIDs) + ")") > 0;
	}

	/** Whether lines of the (consolidated) invoice or of its children are credited; partial crediting looks at the lines only. */
	public boolean hasCreditedInvoiceLines(long parentInvoiceID, boolean partialCrediting) throws ServerArchipelException {
		// Covers the header and its children. Partial crediting looks at line links only;
		// otherwise a header with CREDITED above 0 counts too, even when its lines carry no link.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE L join INVOICEHEADER IH on IH.INVOICEHEADER_ID = L.INVOICEHEADER_ID"
				+ " where (IH.INVOICEHEADER_ID = ? or IH.PARENTINVOICEHEADER_ID = ?) and " + (partialCrediting ? "nvl(L.CREDITINVOICELINE_ID, 0) <> 0"
						: "(nvl(L.CREDITINVOICELINE_ID, 0) <> 0 or IH.CREDITED > 0)"), parentInvoiceID, parentInvoiceID) > 0;
	}

	/** Whether the customer has direct (route control) invoices dated on the day. */
	public boolean hasDirectInvoicesForNonBusinessDay(long customerID, java.util.Date invoiceDate) throws ServerArchipelException {
		// Direct means the header has a route control; the date is matched exactly.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER where DELTOCUSTOMER_LINK_ID = ? and INVOICEDATE = ? and ROUTECONTROL_ID is not null",
				customerID, sqlDate(invoiceDate)) > 0;
	}

	/** Whether the invoice is the customer's latest generated one (no later invoice of the same frequency). */
	public boolean isLastGeneratedInvoice(InvoiceHeader ih) throws ServerArchipelException {
		// Looks for a later start date with the same delivery customer and frequency, nvl making
		// two null frequencies equal through -1; credit notes (CREDITEDINVOICEHEADER_ID set) do
		// not count. True when none is found.
		return DbUtils.queryLong(0, "select count(*) from INVOICEHEADER I where I.DELTOCUSTOMER_LINK_ID = (select DELTOCUSTOMER_LINK_ID from INVOICEHEADER where INVOICEHEADER_ID = ?)"
				+ " and nvl(I.INVOICEFREQUENCY_ID, -1) = (select nvl(INVOICEFREQUENCY_ID, -1) from INVOICEHEADER where INVOICEHEADER_ID = ?)"
				+ " and I.STARTDATE > (select STARTDATE from INVOICEHEADER where INVOICEHEADER_ID = ?) and I.CREDITEDINVOICEHEADER_ID is null", ih.getID(), ih.getID(), ih.getID()) == 0;
	}

	/** Whether the original invoice has open (not fully applied) AR transactions other than the credit invoice's. */
	public boolean isOpenCashApplication(long creditInvoiceID, InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
		// Counts open transactions of the original invoice with a non-zero applied amount.
		return DbUtils.queryLong(0, "select count(*) from ARTRANSACTION where INVOICEHEADER_ID = ? and ISOPEN_YN = 'Y' and TOTALAPPLIEDAMOUNT <> 0",
				originalInvoiceHeader.getID()) > 0;
	}

	/** The invoices with their print dates as stored. */
	public List<InvoiceHeader> loadPrintDate(List<InvoiceHeader> invoices) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			// Updates the given objects in place and returns the same list; a header without row
			// keeps its dates.
			List<Object[]> rows = DbUtils.queryRows("select PRINTDATE, EXTERNALPRINTDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", ih.getID());
			if (!rows.isEmpty()) {
				ih.setPrintDate(sqlDate((java.util.Date) rows.get(0)[0]));
				ih.setExternalPrintDate(sqlDate((java.util.Date) rows.get(0)[1]));
			}
		}
		return invoices;
	}

	/** Sets today as print date (or external print date) of the invoices that have none. */
	public void updatePrintDate(List<InvoiceHeader> invoiceHeaders, boolean external) throws ServerArchipelException {
		// One date for the whole call; the 'is null' guard keeps a date already set, so running
		// twice changes nothing.
		Date today = new Date(System.currentTimeMillis());
		String column = external ? "EXTERNALPRINTDATE" : "PRINTDATE";
		for (InvoiceHeader ih : invoiceHeaders) {
			DbUtils.update("update INVOICEHEADER set " + column + " = ? where INVOICEHEADER_ID = ? and " + column + " is null", today, ih.getID());
		}
	}

	/** Removes the invoices with their lines. */
	public void removeInvoiceHeaders(List<InvoiceHeader> invoices) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			// Lines are deleted before the header, which goes through the inherited remove.
			DbUtils.update("delete from INVOICELINE where INVOICEHEADER_ID = ?", ih.getID());
			remove(ih.getID());
		}
	}

	/** Sets the invoice generation status of the invoices' route controls back to not generated. */
	public void resetRCInvoiceStatus(List<InvoiceHeader> invoices) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			if (ih.getRouteControl() != null) {
				// One update per invoice, repeated when several share a route control; headers
				// without one are skipped.
				DbUtils.update("update ROUTECONTROL set INVOICESGENERATED = 0 where ROUTECONTROL_ID = ?", ih.getRouteControl().getID());
			}
		}
	}

	/** After a credit: the cut-off (next period) dates of the credited invoice become free again. */
	public void restoreCutOffDate(long creditedInvoiceHeaderID) throws ServerArchipelException {
		// Copies the start and end dates into the next period dates.
		DbUtils.update("update INVOICEHEADER set NEXTPERIODSTARTDATE = STARTDATE, NEXTPERIODENDDATE = ENDDATE where INVOICEHEADER_ID = ?", creditedInvoiceHeaderID);
	}

	/** Locks the invoice and marks it paid (auto settle on receivable account). */
	public void setInvoiceHeaderLockAndAutoSettleOnRA(InvoiceHeader ih) throws ServerArchipelException {
		// The lock comes first, so the paid flag is written while the row is held until the
		// transaction ends.
		lockInvoiceHeaders(List.of(ih.getID()));
		DbUtils.update("update INVOICEHEADER set ALREADYPAID = 'Y' where INVOICEHEADER_ID = ?", ih.getID());
	}

	/** Sets the invoice's date as the changes' date of the customer's and its wearers' pending changes. */
	public void updateChanges_Customer_Wearer(long invoiceHeaderID, long customerID, java.util.Date invoiceDate) throws ServerArchipelException {
		// Fills STARTDATE with the date only when it is null, and only if the header belongs to
		// the customer.
		DbUtils.update("update INVOICEHEADER set STARTDATE = coalesce(STARTDATE, ?) where INVOICEHEADER_ID = ? and DELTOCUSTOMER_LINK_ID = ?", sqlDate(invoiceDate), invoiceHeaderID, customerID);
	}

	/** Gives the credit invoice the next number of the credit invoice series. */
	public void updateCreditInvoiceSeries(InvoiceHeader ih) throws ServerArchipelException {
		// The number comes from its own sequence and is written at once, replacing any number the
		// header had.
		ih.setInvoiceNumber(getSequenceNextVal("SEQ_CREDITINVOICENUMBER"));
		DbUtils.update("update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", ih.getInvoiceNumber(), ih.getID());
	}

	/** Gives the invoice the next number of the sequence prefix plus the code of its business unit (see PlantMgr.createSequenceAndUpdateBU). */
	public void updateInvoiceNumber(InvoiceHeader ih, String sequencePrefix) throws ServerArchipelException {
		List<Object[]> bu = DbUtils.queryRows("select BU.CODE from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
				+ " where IH.INVOICEHEADER_ID = ?", ih.getID());
		// The sequence name is the prefix plus the business unit code. Example: prefix 'SEQ_INV_'
		// and code 'B1' draw from 'SEQ_INV_B1'; without a business unit the prefix alone is used.
		ih.setInvoiceNumber(getSequenceNextVal(sequencePrefix + (bu.isEmpty() ? "" : bu.get(0)[0])));
		DbUtils.update("update INVOICEHEADER set INVOICENUMBER = ? where INVOICEHEADER_ID = ?", ih.getInvoiceNumber(), ih.getID());
	}

	/** Marks the customer's invoices as not to be mailed (e-mail status 2). */
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		// Only headers at null or 0 become 2; headers with any other status keep it.
		DbUtils.update("update INVOICEHEADER set EMAILSTATUS = 2 where BILLTOCUSTOMER_LINK_ID = ? and (EMAILSTATUS is null or EMAILSTATUS = 0)", customerID);
	}

	/** Records the customer's first service date from the credited invoice, when it was later. */
	public void updateFirstServiceDate(InvoiceHeader ih, obvatia.dto.invgen.CreditIHinstallDateLoggingDTO logging) throws ServerArchipelException {
		// The customer's date only moves forward: it is set when null or earlier than the oldest
		// settled invoice date, and the logging records whether a row changed and which date was
		// used.
		java.util.Date oldest = getOldestSettledInvoiceDate(ih);
		if (oldest != null && ih.getCustomer() != null) {
			int rows = DbUtils.update("update CUSTOMER set FIRSTSERVICEDATE = ? where CUSTOMER_ID = ? and (FIRSTSERVICEDATE is null or FIRSTSERVICEDATE < ?)",
					sqlDate(oldest), ih.getCustomer().getID(), sqlDate(oldest));
			logging.setUpdatedFirstServiceDate(rows > 0);
			logging.setFirstServiceDate(sqlDate(oldest));
		}
	}

	/** Puts the invoice number into the payment terms description of the invoice. */
	public void updateInvHeaderPaymentTermsDescWithInvoiceNo(long invoiceHeaderID, long invoiceNumber) throws ServerArchipelException {
		// Replaces each '#INVOICENUMBER#' token in the stored description with the number as text;
		// a description without the token stays as it is.
		DbUtils.update("update INVOICEHEADER set PAYMENTTERMSDESC = replace(PAYMENTTERMSDESC, '#INVOICENUMBER#', ?) where INVOICEHEADER_ID = ?", String.valueOf(invoiceNumber), invoiceHeaderID);
	}

	public void updateInvoiceCommentsForCredit(String originalComment, String internalRemark, long invoiceHeaderID) throws ServerArchipelException {
		DbUtils.update("update INVOICEHEADER set INVOICECOMMENTS = ?, INTERNALREMARK = ? where INVOICEHEADER_ID = ?", originalComment, internalRemark, invoiceHeaderID);
	}

	/** Stores the pay-by customer of the finalized invoice. */
	public void updateInvoiceExtraPayCustForFinalizeInvoices(InvoiceHeader ih) throws ServerArchipelException {
		DbUtils.update("update INVOICEHEADER set PAYBYCUSTOMER_LINK_ID = ? where INVOICEHEADER_ID = ?", DbUtils.idOf(ih.getPayByCustomer()), ih.getID());
	}

	/** Takes the invoices of the cancelled stops off their stop. */
	public void updateInvoiceHeaderForCancelStop(List<Stop> stops) throws ServerArchipelException {
		// Finalized headers keep their stop and route control; an empty list gives in (-1).
		DbUtils.update("update INVOICEHEADER set STOP_ID = null, ROUTECONTROL_ID = null where PRINTDATE is null and STOP_ID in (" + idList(idsOf(stops)) + ")");
	}

	public void updateInvoiceHeaderRouteControl(InvoiceHeader ih, RouteControl rc, Stop stop) throws ServerArchipelException {
		DbUtils.update("update INVOICEHEADER set ROUTECONTROL_ID = ?, STOP_ID = ? where INVOICEHEADER_ID = ?", DbUtils.idOf(rc), DbUtils.idOf(stop), ih.getID());
	}

	/** After a credit: the credited invoice's lines no longer carry an excess amount. */
	public void updateInvoiceLineExcessAmountForCredit(long creditedInvoiceHeaderID) throws ServerArchipelException {
		// Clears the adjusted amount on every line of the credited invoice.
		DbUtils.update("update INVOICELINE set ADJUSTEDAMOUNT = 0 where INVOICEHEADER_ID = ?", creditedInvoiceHeaderID);
	}

	/** Stores the paid state of the invoices (paid amount set: already paid). */
	public void updateInvoicesForPaidAmount(List<InvoiceHeader> invoices) throws ServerArchipelException {
		for (InvoiceHeader ih : invoices) {
			// Paid when the paid amount covers the amount to pay. Example: 120.0 paid against
			// 120.0 gives 'Y', 100.0 gives 'N'; a null paid amount gives 'N'.
			boolean paid = ih.getPaidAmount() != null && ih.getPaidAmount().doubleValue() >= ih.getPayThisAmount();
			DbUtils.update("update INVOICEHEADER set ALREADYPAID = ? where INVOICEHEADER_ID = ?", paid ? "Y" : "N", ih.getID());
		}
	}

	/** The customer's not finalized invoices get the new pay-by customer. */
	public void updateInvoicesForPayByCustomer(long customerID, long payByCustomerID) throws ServerArchipelException {
		// A payByCustomerID of 0 or less stores NULL; finalized headers keep their pay-by
		// customer.
		DbUtils.update("update INVOICEHEADER set PAYBYCUSTOMER_LINK_ID = ? where DELTOCUSTOMER_LINK_ID = ? and PRINTDATE is null", payByCustomerID > 0 ? payByCustomerID : null, customerID);
	}

	public void updateRCPrebillAndPayThisAmount(List<InvoiceHeader> invoices) throws ServerArchipelException {
		// Each invoice with a route control triggers a recompute, once per invoice even when route
		// controls repeat.
		for (InvoiceHeader ih : invoices) {
			if (ih.getRouteControl() != null) {
				updateRCPrebillAndPayThisAmount(ih.getRouteControl().getID());
			}
		}
	}

	/** Stores the route control's totals as its invoices give them. */
	public void updateRCPrebillAndPayThisAmount(long routeControlID) throws ServerArchipelException {
		// Wraps the ID in a bare route control for the list update.
		updateRouteControlTotalAmountsFromInvoiceHeader(List.of(new RouteControl(routeControlID)));
	}

	/** Stores the invoice's subset data: its invoice date (null: kept) on its currency rows' exchange rate date. */
	public void updateSubsetExtraInfo(long invoiceHeaderID, java.util.Date invoiceDate) throws ServerArchipelException {
		// A null date leaves INVOICEDATE unchanged; the amounts are recomputed from the lines
		// either way.
		if (invoiceDate != null) {
			DbUtils.update("update INVOICEHEADER set INVOICEDATE = ? where INVOICEHEADER_ID = ?", sqlDate(invoiceDate), invoiceHeaderID);
		}
		updateInvoiceHeaderAmounts(new InvoiceHeader(invoiceHeaderID), false, false, false, false);
	}

	public void updateTaxStatusAndError(long invoiceHeaderID, int taxStatus, String error) throws ServerArchipelException {
		// Writes status and error text as given.
		DbUtils.update("update INVOICEHEADER set TAXSTATUS = ?, TAXERROR = ? where INVOICEHEADER_ID = ?", taxStatus, error, invoiceHeaderID);
	}

	/** Sets the Vertex batch status of the invoices (numbers) back to new; returns the number of rows. */
	public int updateVertexBatchStatus(List<Long> invoiceNumbers) throws ServerArchipelException {
		// Returns the number of changed rows; an empty list gives in (-1).
		return DbUtils.update("update INVOICEHEADER set VERTEXBATCHSTATUS = 0 where INVOICENUMBER in (" + idList(invoiceNumbers) + ")");
	}

	public obvatia.bl.PersistentObject getInvoiceInfoForExport(obvatia.bl.PersistentObject invoiceHeader) throws ServerArchipelException {
		// The argument must be an InvoiceHeader, otherwise the cast throws ClassCastException.
		return loadAndReturn((InvoiceHeader) invoiceHeader);
	}

	public boolean existsInvoice(SelectionCriteria sc) throws ServerArchipelException {
		// Runs the full criteria query and tests for any row.
		return !getCollection(sc).isEmpty();
	}

	public void updateInvoiceHeadersForShowOnWeb(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		// One update per header, each with its own current time.
		for (InvoiceHeader ih : invoiceHeaders) {
			updateInvoiceHeadersForShowOnWeb(ih);
		}
	}

	/**
	 * The invoices of the criteria for the invoice grids: route control filter 1 with a route control,
	 * 2 without one, 3 either; with missingPrice only those with a line without a price.
	 */
	public List<InvoiceHeader> dynamicGetCollection(SelectionCriteria sc, boolean b1, String s1, boolean b2, int routeControlFilter, boolean b3, String s2, boolean missingPrice)
			throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		for (InvoiceHeader ih : getCollection(sc)) {
			// Filter 1 keeps only headers with a route control, 2 only those without; any other
			// value keeps all.
			if ((routeControlFilter == 1 && ih.getRouteControl() == null) || (routeControlFilter == 2 && ih.getRouteControl() != null)) {
				continue;
			}
			// With missingPrice, one count per header keeps those having a line whose price is
			// null or 0.
			if (missingPrice && DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and (PRICE is null or PRICE = 0)", ih.getID()) == 0) {
				continue;
			}
			result.add(ih);
		}
		return result;
	}
}
