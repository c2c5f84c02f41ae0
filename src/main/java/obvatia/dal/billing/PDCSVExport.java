/*
 * Stores CSV export lines in CSVEXPORT and builds unsaved lines for invoice appendices from
 * invoice, client and wearer data. The base-class plumbing (getCollectionWhere,
 * readDataIntoObject, createOrStore) follows one column order of 47 fields. Each appendix builder
 * reads the invoice header once with INVOICE_SELECT, copies its values into every line through
 * newLine, then adds per-line columns from a second query, with numbers rendered as text by
 * format. Lines carry a session number from a database sequence and a type byte, and the delete
 * and mark methods select rows by session, type, bill-to customer or ID.
 */
package obvatia.dal.billing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import obvatia.bl.billing.CSVExport;
import obvatia.bl.billing.ExportInvoiceAppendixToCSV;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists CSVExport objects in CSVEXPORT.
 */
@Repository
public class PDCSVExport extends PersistenceDelegate<CSVExport> {

	/**
	 * TABLE_FIELDS lists the ID and 46 data columns. CREATE has 47 markers, and STORE has 46 set
	 * markers plus the ID in its where clause. A column added here must be added at the same
	 * position in readDataIntoObject, createOrStore and both SQL texts.
	 */
	public PDCSVExport() {
		TABLENAME = "CSVEXPORT";
		TABLENAME_ID = "CSVEXPORT_ID";
		TABLE_FIELDS = "CSVEXPORT_ID, CSVEXPORTSESSIONNO, CSVEXPORTTYPE, EXPORTED, INVOICEHEADER_ID, CSVFILESEPARATOR, BILLTOCUSTOMERNO, INVOICENO, LINENUMBER, DELTOCUSTOMERNO, DELTOCUSTOMERNAME, YEAR, WEEK, COSTCENTERCODE, COSTCENTERNAME, INVOICELINETYPECODE, INVOICELINETYPEDESC, ACTIVITYCODE, ACTIVITYDESC, CODE, DESCRIPTION, SIZEDESCRIPTION, FINISHINGMETHODDESCRIPTION, QUANTITY, REGISTRATIONUNITCODE, PRICE, AMOUNT, TAXPERCENTAGE, DISCOUNTPERCENTAGE, COSTSPECIFICATIONCODE, COSTSPECIFICATIONDESCRIPTION, ADMINNUMBER, CLIENTNUMBER, CLIENTNAME, CLIENTINVOICECATEGORYCODE, CLIENTREMARK, CLIENTSIGNAL, CLIENTDELIVERYNOTENUMBER, PRICEINBETWEENTABLE, PUBLICSERVICENUMBER, WEARERNUMBER, WEARERNAME, STARTDATE, ENDDATE, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into CSVEXPORT (" + TABLE_FIELDS + ") values (" + getParams(47) + ")";
		STORE = "update CSVEXPORT set CSVEXPORTSESSIONNO = ?, CSVEXPORTTYPE = ?, EXPORTED = ?, INVOICEHEADER_ID = ?, CSVFILESEPARATOR = ?, BILLTOCUSTOMERNO = ?, INVOICENO = ?, LINENUMBER = ?, DELTOCUSTOMERNO = ?, DELTOCUSTOMERNAME = ?, YEAR = ?, WEEK = ?, COSTCENTERCODE = ?, COSTCENTERNAME = ?, INVOICELINETYPECODE = ?, INVOICELINETYPEDESC = ?, ACTIVITYCODE = ?, ACTIVITYDESC = ?, CODE = ?, DESCRIPTION = ?, SIZEDESCRIPTION = ?, FINISHINGMETHODDESCRIPTION = ?, QUANTITY = ?, REGISTRATIONUNITCODE = ?, PRICE = ?, AMOUNT = ?, TAXPERCENTAGE = ?, DISCOUNTPERCENTAGE = ?, COSTSPECIFICATIONCODE = ?, COSTSPECIFICATIONDESCRIPTION = ?, ADMINNUMBER = ?, CLIENTNUMBER = ?, CLIENTNAME = ?, CLIENTINVOICECATEGORYCODE = ?, CLIENTREMARK = ?, CLIENTSIGNAL = ?, CLIENTDELIVERYNOTENUMBER = ?, PRICEINBETWEENTABLE = ?, PUBLICSERVICENUMBER = ?, WEARERNUMBER = ?, WEARERNAME = ?, STARTDATE = ?, ENDDATE = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CSVEXPORT_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CSVEXPORT where CSVEXPORT_ID = ?";
		REMOVE = "delete from CSVEXPORT where CSVEXPORT_ID = ?";
		// Locks the row with for update while reading who changed it last and when.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CSVEXPORT where CSVEXPORT_ID = ? for update";
	}

	/**
	 * A blank clause becomes null, so no empty where is appended, and a null criteria reads every
	 * row.
	 */
	@Override
	public List<CSVExport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<CSVExport> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CSVExport> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from CSVEXPORT" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CSVEXPORT_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take precedence. The criteria are bound only when there is a where
			// clause to hold their markers.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the ID, handed to the constructor, so data reading starts at index
				// 2.
				CSVExport obj = new CSVExport(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// If ExceptionHandlerServer.handle returns rather than throws, the caller gets the
			// rows read before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the 46 columns after the ID from idx on and returns the next index, e.g. 2 in gives 48
	 * out. Quantity, price, amount and the percentages are held as already formatted strings, not
	 * numbers.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CSVExport obj, int idx) throws SQLException {
		obj.setCsvExportSessionNo(rs.getLong(idx++));
		obj.setCsvExportType(rs.getByte(idx++));
		// EXPORTED is true only for exactly "Y". The next column relies on wasNull because getLong
		// returns 0 for SQL NULL, so a missing invoice header becomes null rather than a header
		// with ID 0.
		obj.setExported("Y".equals(rs.getString(idx++)));
		{ long refID = rs.getLong(idx++); obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(refID)); }
		obj.setCsvFileSeparator(rs.getString(idx++));
		obj.setBillToCustomerNo(rs.getString(idx++));
		obj.setInvoiceNo(rs.getString(idx++));
		obj.setLineNumber(rs.getInt(idx++));
		obj.setDelToCustomerNo(rs.getString(idx++));
		obj.setDelToCustomerName(rs.getString(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setCostcenterCode(rs.getString(idx++));
		obj.setCostcenterName(rs.getString(idx++));
		obj.setInvoiceLineTypeCode(rs.getString(idx++));
		obj.setInvoiceLineTypeDesc(rs.getString(idx++));
		obj.setActivityCode(rs.getString(idx++));
		obj.setActivityDesc(rs.getString(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSizeDescription(rs.getString(idx++));
		obj.setFinishingmethodDescription(rs.getString(idx++));
		obj.setQuantity(rs.getString(idx++));
		obj.setRegistrationunitCode(rs.getString(idx++));
		obj.setPrice(rs.getString(idx++));
		obj.setAmount(rs.getString(idx++));
		obj.setTaxpercentage(rs.getString(idx++));
		obj.setDiscountpercentage(rs.getString(idx++));
		obj.setCostspecificationCode(rs.getString(idx++));
		obj.setCostspecificationDescription(rs.getString(idx++));
		obj.setAdminNumber(rs.getString(idx++));
		obj.setClientNumber(rs.getString(idx++));
		obj.setClientName(rs.getString(idx++));
		obj.setClientInvoiceCategoryCode(rs.getString(idx++));
		obj.setClientRemark(rs.getString(idx++));
		obj.setClientSignal(rs.getString(idx++));
		obj.setClientDeliveryNoteNumber(rs.getString(idx++));
		obj.setPriceInBetweenTable(rs.getString(idx++));
		obj.setPublicServiceNumber(rs.getString(idx++));
		obj.setWearerNumber(rs.getString(idx++));
		obj.setWearerName(rs.getString(idx++));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * loadAll makes no difference here: both overloads read the same columns.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, CSVExport obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	/**
	 * Binds the ID to the LOAD statement. An empty result raises an SQLException with vendor code
	 * 1403 instead of leaving the object unfilled.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CSVExport obj) throws Exception {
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

	/**
	 * On create, the ID fills the first marker, and a new one is drawn only when the object has
	 * none (ID 0 or below). On store, the ID goes last for the where marker. The 46 data markers
	 * in between follow TABLE_FIELDS exactly.
	 */
	private long createOrStore(PreparedStatement stmt, CSVExport obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CSVEXPORT"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setLong(idx++, obj.getCsvExportSessionNo());
		stmt.setByte(idx++, obj.getCsvExportType());
		stmt.setString(idx++, obj.isExported() ? "Y" : "N");
		// A missing invoice header is written as a NUMERIC NULL, matching the wasNull check on
		// read.
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setString(idx++, obj.getCsvFileSeparator());
		stmt.setString(idx++, obj.getBillToCustomerNo());
		stmt.setString(idx++, obj.getInvoiceNo());
		stmt.setInt(idx++, obj.getLineNumber());
		stmt.setString(idx++, obj.getDelToCustomerNo());
		stmt.setString(idx++, obj.getDelToCustomerName());
		stmt.setInt(idx++, obj.getYear());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setString(idx++, obj.getCostcenterCode());
		stmt.setString(idx++, obj.getCostcenterName());
		stmt.setString(idx++, obj.getInvoiceLineTypeCode());
		stmt.setString(idx++, obj.getInvoiceLineTypeDesc());
		stmt.setString(idx++, obj.getActivityCode());
		stmt.setString(idx++, obj.getActivityDesc());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getSizeDescription());
		stmt.setString(idx++, obj.getFinishingmethodDescription());
		stmt.setString(idx++, obj.getQuantity());
		stmt.setString(idx++, obj.getRegistrationunitCode());
		stmt.setString(idx++, obj.getPrice());
		stmt.setString(idx++, obj.getAmount());
		stmt.setString(idx++, obj.getTaxpercentage());
		stmt.setString(idx++, obj.getDiscountpercentage());
		stmt.setString(idx++, obj.getCostspecificationCode());
		stmt.setString(idx++, obj.getCostspecificationDescription());
		stmt.setString(idx++, obj.getAdminNumber());
		stmt.setString(idx++, obj.getClientNumber());
		stmt.setString(idx++, obj.getClientName());
		stmt.setString(idx++, obj.getClientInvoiceCategoryCode());
		stmt.setString(idx++, obj.getClientRemark());
		stmt.setString(idx++, obj.getClientSignal());
		stmt.setString(idx++, obj.getClientDeliveryNoteNumber());
		stmt.setString(idx++, obj.getPriceInBetweenTable());
		stmt.setString(idx++, obj.getPublicServiceNumber());
		stmt.setString(idx++, obj.getWearerNumber());
		stmt.setString(idx++, obj.getWearerName());
		// java.util.Date values become java.sql.Date through their millisecond value, and null
		// dates are passed as null.
		stmt.setDate(idx++, obj.getStartDate() == null ? null : new java.sql.Date(obj.getStartDate().getTime()));
		stmt.setDate(idx++, obj.getEndDate() == null ? null : new java.sql.Date(obj.getEndDate().getTime()));
		stmt.setDate(idx++, obj.getDeliveryDate() == null ? null : new java.sql.Date(obj.getDeliveryDate().getTime()));
		// SYSTEMUSER_ID and TIMESTAMP always come from sysUserID and the local clock, never from
		// the object.
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row is raised as an SQLException, while a create is not
		// checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// The audit values are copied into the object only after the write succeeded, so it
		// matches the stored row.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CSVExport obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CSVExport obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	/**
	 * Maps bean properties to columns. systemUserID, timestamp and unknown names yield null, and a
	 * null property throws NullPointerException from the string switch.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CSVEXPORT_ID";
			case "csvExportSessionNo": return "CSVEXPORTSESSIONNO";
			case "csvExportType": return "CSVEXPORTTYPE";
			case "exported": return "EXPORTED";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			case "csvFileSeparator": return "CSVFILESEPARATOR";
			case "billToCustomerNo": return "BILLTOCUSTOMERNO";
			case "invoiceNo": return "INVOICENO";
			case "lineNumber": return "LINENUMBER";
			case "delToCustomerNo": return "DELTOCUSTOMERNO";
			case "delToCustomerName": return "DELTOCUSTOMERNAME";
			case "year": return "YEAR";
			case "week": return "WEEK";
			case "costcenterCode": return "COSTCENTERCODE";
			case "costcenterName": return "COSTCENTERNAME";
			case "invoiceLineTypeCode": return "INVOICELINETYPECODE";
			case "invoiceLineTypeDesc": return "INVOICELINETYPEDESC";
			case "activityCode": return "ACTIVITYCODE";
			case "activityDesc": return "ACTIVITYDESC";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "sizeDescription": return "SIZEDESCRIPTION";
			case "finishingmethodDescription": return "FINISHINGMETHODDESCRIPTION";
			case "quantity": return "QUANTITY";
			case "registrationunitCode": return "REGISTRATIONUNITCODE";
			case "price": return "PRICE";
			case "amount": return "AMOUNT";
			case "taxpercentage": return "TAXPERCENTAGE";
			case "discountpercentage": return "DISCOUNTPERCENTAGE";
			case "costspecificationCode": return "COSTSPECIFICATIONCODE";
			case "costspecificationDescription": return "COSTSPECIFICATIONDESCRIPTION";
			case "adminNumber": return "ADMINNUMBER";
			case "clientNumber": return "CLIENTNUMBER";
			case "clientName": return "CLIENTNAME";
			case "clientInvoiceCategoryCode": return "CLIENTINVOICECATEGORYCODE";
			case "clientRemark": return "CLIENTREMARK";
			case "clientSignal": return "CLIENTSIGNAL";
			case "clientDeliveryNoteNumber": return "CLIENTDELIVERYNOTENUMBER";
			case "priceInBetweenTable": return "PRICEINBETWEENTABLE";
			case "publicServiceNumber": return "PUBLICSERVICENUMBER";
			case "wearerNumber": return "WEARERNUMBER";
			case "wearerName": return "WEARERNAME";
			case "startDate": return "STARTDATE";
			case "endDate": return "ENDDATE";
			case "deliveryDate": return "DELIVERYDATE";
			default: return null;
		}
	}

	/** The number of a new export session. */
	public long getCsvExportSessionNo() throws ServerArchipelException {
		// Each call advances SEQ_CSVEXPORTSESSIONNO through the base class, so every call yields a
		// new session number.
		return getSequenceNextVal("SEQ_CSVEXPORTSESSIONNO");
	}

	/**
	 * The left joins keep the invoice row even when a bill-to or delivery customer link is
	 * missing. newLine reads columns 0 to 8 of this row by position, so their order must not
	 * change.
	 */
	private static final String INVOICE_SELECT = "select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, BT.CUSTOMERNUMBER, DT.CUSTOMERNUMBER, DT.NAME, IH.STARTYEAR, IH.STARTWEEK, IH.STARTDATE, IH.ENDDATE"
			+ " from INVOICEHEADER IH left join CUSTOMER BT on BT.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID left join CUSTOMER DT on DT.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID where IH.INVOICEHEADER_ID = ?";

	/** A line of the invoice with the invoice's own columns filled. */
	private CSVExport newLine(Object[] ih) {
		// Creates a line with no ID, so create assigns one later. The invoice number and customer
		// numbers are turned into text through DbUtils.asLong and String.valueOf, and year and
		// week are narrowed to int.
		CSVExport csv = new CSVExport();
		csv.setInvoiceHeader(new InvoiceHeader(DbUtils.asLong(ih[0])));
		csv.setInvoiceNo(String.valueOf(DbUtils.asLong(ih[1])));
		csv.setBillToCustomerNo(String.valueOf(DbUtils.asLong(ih[2])));
		csv.setDelToCustomerNo(String.valueOf(DbUtils.asLong(ih[3])));
		csv.setDelToCustomerName((String) ih[4]);
		csv.setYear((int) DbUtils.asLong(ih[5]));
		csv.setWeek((int) DbUtils.asLong(ih[6]));
		csv.setStartDate((Date) ih[7]);
		csv.setEndDate((Date) ih[8]);
		return csv;
	}

	private static String format(Object value, int decimals) {
		// Rounds half up to the given number of decimals, with negatives treated as 0, and prints
		// without exponent. For example, 12.345 with 2 gives "12.35", 7.5 with -1 gives "8", and
		// null stays null.
		return value == null ? null : BigDecimal.valueOf(DbUtils.asDouble(value)).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).toPlainString();
	}

	/** The lines of the invoice for its CSV appendix (type 0), amounts with the given decimals. */
	public ArrayList getInvoiceAppendixCSV(long invoiceHeaderID, int decimals) throws ServerArchipelException {
		// An unknown invoice ID yields an empty list rather than an error.
		ArrayList result = new ArrayList();
		List<Object[]> ih = DbUtils.queryRows(INVOICE_SELECT, invoiceHeaderID);
		if (ih.isEmpty()) {
			return result;
		}
		// The left joins keep invoice lines that have no line type or cost center; those columns
		// then arrive as null.
		for (Object[] row : DbUtils.queryRows("select IL.LINENUMBER, IL.CODE, IL.DESCRIPTION, IL.BILLEDQTY, IL.PRICE, IL.AMOUNT, ILT.TYPE, ILT.DESCRIPTION, CC.CODE, CC.DESCRIPTION"
				+ " from INVOICELINE IL left join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID left join COSTCENTER CC on CC.COSTCENTER_ID = IL.COSTCENTER_ID"
				+ " where IL.INVOICEHEADER_ID = ? order by IL.LINENUMBER", invoiceHeaderID)) {
			// Every line gets its own set of header values from the single invoice row.
			CSVExport csv = newLine(ih.get(0));
			csv.setLineNumber((int) DbUtils.asLong(row[0]));
			csv.setCode((String) row[1]);
			csv.setDescription((String) row[2]);
			// Quantity always has two decimals, while price and amount use the caller's precision,
			// and the discount is fixed at zero. For example, decimals 3 turns an amount of 5 into
			// "5.000" and the discount into "0.00".
			csv.setQuantity(format(row[3], 2));
			csv.setPrice(format(row[4], decimals));
			csv.setAmount(format(row[5], decimals));
			csv.setDiscountpercentage(format(0, 2));
			// The line type code is the numeric ILT.TYPE, turned into text.
			csv.setInvoiceLineTypeCode(String.valueOf(DbUtils.asLong(row[6])));
			csv.setInvoiceLineTypeDesc((String) row[7]);
			csv.setCostcenterCode((String) row[8]);
			csv.setCostcenterName((String) row[9]);
			result.add(csv);
		}
		return result;
	}

	/** The delivery notes of the invoice's clients for the client appendix (type 1). */
	public ArrayList getClientDeliveryNotesAppendixCSV(InvoiceHeader invoiceHeader, int decimals) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		List<Object[]> ih = DbUtils.queryRows(INVOICE_SELECT, invoiceHeader.getID());
		if (ih.isEmpty()) {
			return result;
		}
		// Line numbers count from 1 in query order (client number, then delivery note number),
		// since delivery notes carry no line number of their own.
		int lineNumber = 1;
		// BETWEEN includes both ends, so notes delivered on the invoice's start or end date are
		// part of the appendix.
		for (Object[] row : DbUtils.queryRows("select C.CLIENTNUMBER, C.NAME, C.REMARK, CDN.CLIENTDELIVERYNOTENUMBER, CDN.DELIVERYDATE"
				+ " from CLIENTINVOICEHEADER CIH join CLIENT C on C.CLIENT_ID = CIH.CLIENT_ID"
				+ " join CLIENTDELIVERYNOTE CDN on CDN.CLIENT_LINK_ID = C.CLIENT_ID"
				+ " join INVOICEHEADER IH on IH.INVOICEHEADER_ID = CIH.INVOICEHEADER_ID"
				+ " where CIH.INVOICEHEADER_ID = ? and CDN.DELIVERYDATE between IH.STARTDATE and IH.ENDDATE order by C.CLIENTNUMBER, CDN.CLIENTDELIVERYNOTENUMBER", invoiceHeader.getID())) {
			CSVExport csv = newLine(ih.get(0));
			csv.setLineNumber(lineNumber++);
			csv.setClientNumber(String.valueOf(DbUtils.asLong(row[0])));
			csv.setClientName((String) row[1]);
			csv.setClientRemark((String) row[2]);
			csv.setClientDeliveryNoteNumber(String.valueOf(DbUtils.asLong(row[3])));
			csv.setDeliveryDate((Date) row[4]);
			// Each note counts as one unit at zero amount. For example, decimals 2 gives quantity
			// "1.00" and amount "0.00".
			csv.setQuantity(format(1, 2));
			csv.setAmount(format(0, decimals));
			csv.setDiscountpercentage(format(0, 2));
			result.add(csv);
		}
		return result;
	}

	/** The invoice's amounts per wearer of the delivery customer, by the wearer's cost center (type 2). */
	public ArrayList getCostsPerWearerAppendixCSV(InvoiceHeader invoiceHeader, int decimals) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		List<Object[]> ih = DbUtils.queryRows(INVOICE_SELECT, invoiceHeader.getID());
		if (ih.isEmpty()) {
			return result;
		}
		int lineNumber = 1;
		// Wearers are matched by cost center and delivery customer, so every wearer of a cost
		// center receives the full sum of that cost center's invoice lines. With lines of 10 and
		// 20 and two wearers there, each wearer's line reads 30.
		for (Object[] row : DbUtils.queryRows("select W.WEARERNUMBER, W.FULLNAME, sum(IL.AMOUNT) from INVOICELINE IL join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID"
				+ " join WEARER W on W.COSTCENTER_ID = IL.COSTCENTER_ID and W.CUSTOMER_ID = IH.DELTOCUSTOMER_LINK_ID"
				+ " where IL.INVOICEHEADER_ID = ? group by W.WEARERNUMBER, W.FULLNAME order by W.WEARERNUMBER", invoiceHeader.getID())) {
			CSVExport csv = newLine(ih.get(0));
			csv.setLineNumber(lineNumber++);
			csv.setWearerNumber(String.valueOf(DbUtils.asLong(row[0])));
			csv.setWearerName((String) row[1]);
			csv.setAmount(format(row[2], decimals));
			result.add(csv);
		}
		return result;
	}

	/** The wash costs per client delivery note of the invoice (type 3), for the given session. */
	public List<CSVExport> getWashCostsPerClientAppendixCSV(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals) throws ServerArchipelException {
		// Reuses the type-1 lines, putting the delivery note number into CODE and stamping the
		// session and type 3. Nothing is written to the table here.
		List<CSVExport> result = new ArrayList<>();
		for (Object o : getClientDeliveryNotesAppendixCSV(invoiceHeader, decimals)) {
			CSVExport csv = (CSVExport) o;
			csv.setCode(csv.getClientDeliveryNoteNumber());
			csv.setCsvExportSessionNo(csvExportSessionNo);
			csv.setCsvExportType((byte) 3);
			result.add(csv);
		}
		return result;
	}

	/** Hands the rows of the criteria one by one to the export, ordered by customer and invoice. */
	public void exportCollectionForCostsPerWearerAppendixCSV(SelectionCriteria sc, ExportInvoiceAppendixToCSV export) throws ServerArchipelException {
		// Customer and invoice numbers are compared as strings, so "10" sorts before "9", while
		// line numbers are compared as integers.
		List<CSVExport> rows = getCollection(sc);
		rows.sort(Comparator.comparing(CSVExport::getBillToCustomerNo).thenComparing(CSVExport::getInvoiceNo).thenComparingInt(CSVExport::getLineNumber));
		for (CSVExport csv : rows) {
			export.exportToCostsPerWearerCSV(csv);
		}
	}

	public List<CSVExport> getCollectionForDetailsWashCostsPerClientAppendixCSV(SelectionCriteria sc, ExportInvoiceAppendixToCSV export) throws ServerArchipelException {
		// Returns the rows of the criteria ordered by CSVEXPORT_ID.
		return getCollection(sc);
	}

	/** Removes the written rows of a bill-to customer of the session and type. */
	public void deleteExportedCSV(String billToCustomerNo, long csvExportSessionNo, byte csvExportType) throws ServerArchipelException {
		// All three values must match, so rows of other sessions or types for the same customer
		// remain.
		DbUtils.update("delete from CSVEXPORT where BILLTOCUSTOMERNO = ? and CSVEXPORTSESSIONNO = ? and CSVEXPORTTYPE = ?", billToCustomerNo, csvExportSessionNo, csvExportType);
	}

	public void deleteCsvExportForWashCostsPerClient(long csvExportSessionNo) throws ServerArchipelException {
		// Removes every type-3 row of the session, whatever the bill-to customer.
		DbUtils.update("delete from CSVEXPORT where CSVEXPORTSESSIONNO = ? and CSVEXPORTTYPE = 3", csvExportSessionNo);
	}

	public void markCsvExportAsExported(long csvExportID) throws ServerArchipelException {
		// Sets only the EXPORTED flag; SYSTEMUSER_ID and TIMESTAMP keep their earlier values.
		DbUtils.update("update CSVEXPORT set EXPORTED = 'Y' where CSVEXPORT_ID = ?", csvExportID);
	}

}
