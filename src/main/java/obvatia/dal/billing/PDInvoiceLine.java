/*
 * Reads and writes invoice lines in INVOICELINE and the tables attached to a line: cost center
 * lines and reports, extra info, currency rows and tax lines. The standard part works like the
 * other delegates: readDataIntoObject reads the 25 columns after the key for getCollectionWhere
 * and loadInfo, and createOrStore binds in the order of CREATE or STORE. The members after it run
 * single statements through DbUtils for the billing jobs, keyed by line, invoice header, customer
 * or contract purchase order. Several build on one another, such as shouldAddMinInvAmountLine on
 * getSumOfAmountsOrAdjustments, and lookups pass DbUtils.queryLong a default of 0 or -1 that
 * callers test for.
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
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists InvoiceLine objects in INVOICELINE.
 */
@Repository
public class PDInvoiceLine extends PersistenceDelegate<InvoiceLine> {

	public PDInvoiceLine() {
		TABLENAME = "INVOICELINE";
		TABLENAME_ID = "INVOICELINE_ID";
		// CONTRACTPURCHASEORDER_ID, WEARERINVENTORY_ID, PRODUCT_ID and the other columns used
		// further down are not in this list, so create and store never set them; only the direct
		// statements below write them.
		TABLE_FIELDS = "INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, PRICE, BILLEDQTY, ADJUSTEDAMOUNT, ADJUSTMENTBILLEDQTY, ADJUSTMENTPRICE, ADJUSTMENTREASON_ID, DBFLAG, INVOICELINETYPE_ID, INVOICELINESUBTYPE, TAXGROUP_ID, TURNOVERGROUP_ID, COSTCENTER_ID, TAXTYPE, EXTEND, SELECTED, GENERATED, SUBJECTTOMINIMUM, CREDITINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINE (" + TABLE_FIELDS + ") values (" + getParams(26) + ")";
		STORE = "update INVOICELINE set INVOICEHEADER_ID = ?, LINENUMBER = ?, CODE = ?, DESCRIPTION = ?, AMOUNT = ?, PRICE = ?, BILLEDQTY = ?, ADJUSTEDAMOUNT = ?, ADJUSTMENTBILLEDQTY = ?, ADJUSTMENTPRICE = ?, ADJUSTMENTREASON_ID = ?, DBFLAG = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, TAXGROUP_ID = ?, TURNOVERGROUP_ID = ?, COSTCENTER_ID = ?, TAXTYPE = ?, EXTEND = ?, SELECTED = ?, GENERATED = ?, SUBJECTTOMINIMUM = ?, CREDITINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINE where INVOICELINE_ID = ?";
		REMOVE = "delete from INVOICELINE where INVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINE where INVOICELINE_ID = ? for update";
	}

	@Override
	public List<InvoiceLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<InvoiceLine> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceLine> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows come back by line ID, not by invoice or line number.
			String sql = "select " + TABLE_FIELDS + " from INVOICELINE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The key comes from column 1, and readDataIntoObject reads from column 2.
				InvoiceLine obj = new InvoiceLine(rs.getLong(1));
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
	public int readDataIntoObject(ResultSet rs, InvoiceLine obj, int idx) throws SQLException {
		long invoiceHeaderID = rs.getLong(idx++);
		// A NULL header leaves the line without an InvoiceHeader instead of giving it one with ID
		// 0; the other references below are read the same way.
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		obj.setLineNumber(rs.getInt(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setBilledQty(rs.getDouble(idx++));
		// The column is ADJUSTEDAMOUNT while the property is adjustmentAmount;
		// getDBColumnByProperty maps one to the other.
		obj.setAdjustmentAmount(rs.getDouble(idx++));
		obj.setAdjustmentBilledQty(rs.getDouble(idx++));
		obj.setAdjustmentPrice(rs.getDouble(idx++));
		long adjustmentReasonID = rs.getLong(idx++);
		obj.setAdjustmentReason(rs.wasNull() ? null : new ReasonCode(adjustmentReasonID));
		String dbFlagStr = rs.getString(idx++);
		// A NULL or empty DBFLAG becomes a blank; getReBillEntities picks out lines whose DBFLAG
		// is 'R'.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		long invoiceLineTypeID = rs.getLong(idx++);
		obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(invoiceLineTypeID));
		// The subtype is a plain long, so NULL reads as 0;
		// getInvoiceLineProductTypeAutoReplacement filters on this column.
		obj.setInvoiceLineSubType(rs.getLong(idx++));
		long taxGroupID = rs.getLong(idx++);
		obj.setTaxGroup(rs.wasNull() ? null : new TaxGroup(taxGroupID));
		long turnoverGroupID = rs.getLong(idx++);
		obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(turnoverGroupID));
		long costCenterID = rs.getLong(idx++);
		obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		obj.setTaxType(rs.getInt(idx++));
		obj.setExtend("Y".equals(rs.getString(idx++)));
		obj.setSelected("Y".equals(rs.getString(idx++)));
		obj.setGenerated("Y".equals(rs.getString(idx++)));
		obj.setSubjectToMinimum("Y".equals(rs.getString(idx++)));
		// The credit link is a plain long, so a line without one reads as 0, which
		// isInvoiceLineCredited also treats as not credited.
		obj.setCreditInvoiceLineID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Twenty-five columns are read, so idx 2 returns 27.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLine obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLine obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing line raises the same SQLException, with error code 1403, that store
				// raises when no row was updated.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, InvoiceLine obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or less is replaced by the next table ID, and the object keeps it.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// A null header is bound as a NUMERIC NULL, otherwise its ID is stored; the reason, type,
		// tax group, turnover group and cost center below follow the same rule.
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setInt(idx++, obj.getLineNumber());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDouble(idx++, obj.getBilledQty());
		stmt.setDouble(idx++, obj.getAdjustmentAmount());
		stmt.setDouble(idx++, obj.getAdjustmentBilledQty());
		stmt.setDouble(idx++, obj.getAdjustmentPrice());
		if (obj.getAdjustmentReason() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getAdjustmentReason().getID());
		}
		// A blank flag is stored as the one-character string " ", not NULL.
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		if (obj.getInvoiceLineType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLineType().getID());
		}
		stmt.setLong(idx++, obj.getInvoiceLineSubType());
		if (obj.getTaxGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTaxGroup().getID());
		}
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		if (obj.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCostCenter().getID());
		}
		stmt.setInt(idx++, obj.getTaxType());
		stmt.setString(idx++, obj.isExtend() ? "Y" : "N");
		stmt.setString(idx++, obj.isSelected() ? "Y" : "N");
		stmt.setString(idx++, obj.isGenerated() ? "Y" : "N");
		stmt.setString(idx++, obj.isSubjectToMinimum() ? "Y" : "N");
		// The credit link is always bound as a number, 0 when none is set; updateCreditInvoiceLine
		// changes it later without a full store.
		stmt.setLong(idx++, obj.getCreditInvoiceLineID());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp goes into the row and, once the statement has run, into the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update with no matching row raises an SQLException; an insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLine obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLine obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "INVOICELINE_ID";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			case "lineNumber": return "LINENUMBER";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			case "amount": return "AMOUNT";
			case "price": return "PRICE";
			case "billedQty": return "BILLEDQTY";
			case "adjustmentAmount": return "ADJUSTEDAMOUNT";
			case "adjustmentBilledQty": return "ADJUSTMENTBILLEDQTY";
			case "adjustmentPrice": return "ADJUSTMENTPRICE";
			case "adjustmentReason": return "ADJUSTMENTREASON_ID";
			case "dbFlag": return "DBFLAG";
			case "invoiceLineType": return "INVOICELINETYPE_ID";
			case "invoiceLineSubType": return "INVOICELINESUBTYPE";
			case "taxGroup": return "TAXGROUP_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			case "costCenter": return "COSTCENTER_ID";
			case "taxType": return "TAXTYPE";
			case "extend": return "EXTEND";
			case "selected": return "SELECTED";
			case "generated": return "GENERATED";
			case "subjectToMinimum": return "SUBJECTTOMINIMUM";
			case "creditInvoiceLineID": return "CREDITINVOICELINE_ID";
			// Columns outside TABLE_FIELDS, such as CONTRACTPURCHASEORDER_ID, have no property
			// here and give null like any unknown name.
			default: return null;
		}
	}

	/** Links the original line to the line that credits it. */
	public void updateCreditInvoiceLine(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		// Writes the credit line's ID into CREDITINVOICELINE_ID of the original line;
		// isInvoiceLineCredited reads that column back.
		updateColumn("INVOICELINE", "CREDITINVOICELINE_ID", originalInvoiceLineID, Long.valueOf(creditInvoiceLineID));
	}

	/** Whether a credit line credits the line. */
	public boolean isInvoiceLineCredited(long invoiceLineID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICELINE_ID", 1, invoiceLineID, 9);
		// The always-true 0 = 0 filters nothing itself; the line is chosen by the ID condition in
		// sc.
		Object credit = selectOneColumnGeneric("select CREDITINVOICELINE_ID from INVOICELINE where 0 = 0", sc);
		// Both NULL and 0 mean not credited. The value is read as a Number so that any numeric
		// type the driver returns works.
		return credit != null && ((Number) credit).longValue() != 0;
	}

	/** The total of the invoice's lines, each counted with its adjusted amount when it has an adjustment. */
	public double getSumOfAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		// A line with an adjustment reason counts its ADJUSTEDAMOUNT, any other counts its AMOUNT.
		// For example, lines of 100 (no reason) and 50 (reason set, adjusted to 40) sum to 140.
		Object sum = selectOneColumnGeneric("select sum(case when ADJUSTMENTREASON_ID is not null then ADJUSTEDAMOUNT else AMOUNT end) from INVOICELINE where 0 = 0", sc);
		// An invoice with no lines gives a NULL sum, returned as 0.
		return sum == null ? 0 : ((Number) sum).doubleValue();
	}

	/** Drops the adjustments of all lines of the invoice. */
	public void rejectAllInvoiceLineAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Clearing ADJUSTMENTREASON_ID makes getSumOfAmountsOrAdjustments count each line's
			// plain AMOUNT again. Every line of the invoice also gets the current user and time.
			stmt = Transaction.getConnection().prepareStatement("update INVOICELINE set ADJUSTEDAMOUNT = 0, ADJUSTMENTBILLEDQTY = 0, ADJUSTMENTREASON_ID = null, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ?");
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** Stores the tax group and tax type of the line. */
	public void storeTaxGroupAndType(InvoiceLine invoiceLine) throws ServerArchipelException {
		// The NUMERIC type lets a null tax group be written as NULL.
		updateColumn("INVOICELINE", "TAXGROUP_ID", invoiceLine.getID(), invoiceLine.getTaxGroup() == null ? null : Long.valueOf(invoiceLine.getTaxGroup().getID()), Types.NUMERIC);
		// These are two separate updates, and the tax type is written even when the tax group is
		// null.
		updateColumn("INVOICELINE", "TAXTYPE", invoiceLine.getID(), Integer.valueOf(invoiceLine.getTaxType()));
	}

	/** Removes the tax lines of all lines of the invoice. */
	public void deleteTaxLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The subquery reaches the tax rows of every line of the invoice; the lines themselves
			// stay.
			stmt = Transaction.getConnection().prepareStatement(
					"delete from INVOICELINETAX where INVOICELINE_ID in (select IL.INVOICELINE_ID from INVOICELINE IL where IL.INVOICEHEADER_ID = ?)");
			stmt.setLong(1, invoiceHeaderID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	// ---- members that the billing jobs call (cost centers, purchase orders, losses)

	private static java.sql.Date sqlDate(java.util.Date d) {
		// Converts through epoch milliseconds; null stays null so it can be bound as a NULL date.
		return d == null ? null : new java.sql.Date(d.getTime());
	}

	/** Moves the invoice's lines from the old contract purchase order to the new one. */
	public void changeContractPO(long oldContractPOID, long newContractPOID, long invoiceHeaderID) throws ServerArchipelException {
		// Only this invoice's lines on the old order move; other invoices' lines on that order
		// keep it.
		DbUtils.update("update INVOICELINE set CONTRACTPURCHASEORDER_ID = ? where CONTRACTPURCHASEORDER_ID = ? and INVOICEHEADER_ID = ?", newContractPOID, oldContractPOID, invoiceHeaderID);
	}

	public boolean checkInvoiceLinkedToPo(long contractPurchaseOrderID) throws ServerArchipelException {
		// Counts lines of any invoice, so a single line anywhere on the order gives true.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE where CONTRACTPURCHASEORDER_ID = ?", contractPurchaseOrderID) > 0;
	}

	public void updateInvoiceLinesWithNewContractPO(long contractPOID, long invoiceHeaderID) throws ServerArchipelException {
		// Only lines with no order get the new one; lines already on another order keep theirs.
		DbUtils.update("update INVOICELINE set CONTRACTPURCHASEORDER_ID = ? where INVOICEHEADER_ID = ? and CONTRACTPURCHASEORDER_ID is null", contractPOID, invoiceHeaderID);
	}

	/** Takes the invoice's lines off the contract purchase order (-1: off any). */
	public void updateInvoiceLinesNoContractPO(long contractPOID, long invoiceHeaderID) throws ServerArchipelException {
		// The order ID is bound twice, once per marker. With -1 the first test is true, so every
		// line of the invoice loses its order; any other value clears only the lines on that
		// order.
		DbUtils.update("update INVOICELINE set CONTRACTPURCHASEORDER_ID = null where INVOICEHEADER_ID = ? and (? = -1 or CONTRACTPURCHASEORDER_ID = ?)", invoiceHeaderID, contractPOID, contractPOID);
	}

	public boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException {
		// The header's DELTOCUSTOMER_LINK_ID is the customer matched here.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE L join INVOICEHEADER IH on IH.INVOICEHEADER_ID = L.INVOICEHEADER_ID"
				+ " where L.CONTRACTPURCHASEORDER_ID = ? and IH.DELTOCUSTOMER_LINK_ID = ?", contractPurchaseOrderID, customerID) > 0;
	}

	public double getAmountOfInvoiceLinesWithNoAttachedPO(long invoiceHeaderID) throws ServerArchipelException {
		// Because of coalesce, the aggregate's single row holds 0 rather than NULL when no line
		// matches, so get(0)[0] always has a value. Plain AMOUNT is summed; adjustments are not
		// counted.
		return DbUtils.asDouble(DbUtils.queryRows("select coalesce(sum(AMOUNT), 0) from INVOICELINE where INVOICEHEADER_ID = ? and CONTRACTPURCHASEORDER_ID is null",
				invoiceHeaderID).get(0)[0]);
	}

	public double getInvoiceAmountForPO(long contractPOID, long invoiceHeaderID) throws ServerArchipelException {
		// Same sum as above, over the invoice's lines on the given order.
		return DbUtils.asDouble(DbUtils.queryRows("select coalesce(sum(AMOUNT), 0) from INVOICELINE where INVOICEHEADER_ID = ? and CONTRACTPURCHASEORDER_ID = ?",
				invoiceHeaderID, contractPOID).get(0)[0]);
	}

	/** "line number - description" of each line of the invoice on the purchase order, one a line. */
	public String getInvoiceLinesAndDescriptionConnectedToCPO(long contractPOID, long invoiceHeaderID) throws ServerArchipelException {
		StringBuilder sb = new StringBuilder();
		for (Object[] row : DbUtils.queryRows("select LINENUMBER, DESCRIPTION from INVOICELINE where CONTRACTPURCHASEORDER_ID = ? and INVOICEHEADER_ID = ? order by LINENUMBER",
				contractPOID, invoiceHeaderID)) {
			sb.append(sb.length() == 0 ? "" : "\n").append(DbUtils.asLong(row[0])).append(" - ").append(row[1] == null ? "" : row[1]);
		}
		return sb.toString();
	}

	/** Copies the cost center lines (of another line) to the line. */
	public void createCostCenterInvoiceLines(long invoiceLineID, List costCenterInvoiceLines) throws ServerArchipelException {
		// A null list does nothing, and an empty one issues no statement.
		if (costCenterInvoiceLines == null) {
			return;
		}
		for (Object o : costCenterInvoiceLines) {
			// The list is raw, so an element of another type fails with ClassCastException, after
			// the rows for earlier elements were already inserted.
			obvatia.bl.billing.CostCenterInvoiceLine ccil = (obvatia.bl.billing.CostCenterInvoiceLine) o;
			// Each row gets a fresh sequence value plus the current user and time, and is attached
			// to invoiceLineID whatever line it was read from.
			DbUtils.update("insert into COSTCENTERINVOICELINE (COSTCENTERINVOICELINE_ID, INVOICELINE_ID, COSTCENTER_ID, QUANTITY, AMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?)", getSequenceNextVal("SEQ_COSTCENTERINVOICELINE"), invoiceLineID, DbUtils.idOf(ccil.getCostCenter()), ccil.getQuantity(),
					ccil.getAmount(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	public void createCostCenterReport(long invoiceLineID, List costCenterReports) throws ServerArchipelException {
		if (costCenterReports == null) {
			return;
		}
		for (Object o : costCenterReports) {
			obvatia.bl.billing.CostCenterReport ccr = (obvatia.bl.billing.CostCenterReport) o;
			// Same pattern as the cost center lines, with description and price as well.
			DbUtils.update("insert into COSTCENTERREPORT (COSTCENTERREPORT_ID, INVOICELINE_ID, COSTCENTER_ID, DESCRIPTION, QUANTITY, PRICE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)", getSequenceNextVal("SEQ_COSTCENTERREPORT"), invoiceLineID, DbUtils.idOf(ccr.getCostCenter()), ccr.getDescription(),
					ccr.getQuantity(), ccr.getPrice(), ccr.getAmount(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	/** Copies extra info rows ({info type, value, tax amount}) to the line, as cost report extra info (info type kept). */
	public void createCostReportExtraInfo(long invoiceLineID, List extraInfoLines) throws ServerArchipelException {
		// Both create methods insert alike and keep each row's info type.
		// getCostReportExtraInfoLines returns INFOTYPE 1 and getInvoiceLinesAddition returns
		// INFOTYPE 2, so the row's first element decides where it shows up, not the method called.
		copyExtraInfo(invoiceLineID, extraInfoLines);
	}

	public void createInvoiceLineAddition(long invoiceLineID, List additions) throws ServerArchipelException {
		copyExtraInfo(invoiceLineID, additions);
	}

	private void copyExtraInfo(long invoiceLineID, List rows) throws ServerArchipelException {
		if (rows == null) {
			return;
		}
		for (Object o : rows) {
			Object[] row = (Object[]) o;
			// Element 0 is the info type, 1 the value and 2 the tax amount, the same order the two
			// extra info readers return, so their rows can be passed back in unchanged.
			DbUtils.update("insert into INVOICELINEEXTRAINFO (INVOICELINEEXTRAINFO_ID, INVOICELINE_ID, INFOTYPE, INFOVALUE, TAXAMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?)", getSequenceNextVal("SEQ_INVOICELINEEXTRAINFO"), invoiceLineID, row[0], row[1], row[2], getSysUserID(),
					Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	public void createInvoiceLineCurrency(long invoiceLineID, List currencies) throws ServerArchipelException {
		if (currencies == null) {
			return;
		}
		for (Object o : currencies) {
			obvatia.bl.billing.InvoiceLineCurrency c = (obvatia.bl.billing.InvoiceLineCurrency) o;
			// Each currency row is a separate insert with its own sequence value.
			DbUtils.update("insert into INVOICELINECURRENCY (INVOICELINECURRENCY_ID, INVOICELINE_ID, CURRENCY_ID, EXCHANGERATE, PRICE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?)", getSequenceNextVal("SEQ_INVOICELINECURRENCY"), invoiceLineID, DbUtils.idOf(c.getCurrency()), c.getExchangeRate(),
					c.getPrice(), c.getAmount(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	public void createInvoiceLineVariousCurrency(long invoiceLineID, List currencies) throws ServerArchipelException {
		if (currencies == null) {
			return;
		}
		for (Object o : currencies) {
			obvatia.bl.billing.InvoiceLineVariousCurrency c = (obvatia.bl.billing.InvoiceLineVariousCurrency) o;
			// Same pattern as above, with base and over amounts in place of price and amount.
			DbUtils.update("insert into INVOICELINEVARIOUSCURRENCY (INVOICELINEVARIOUSCURRENCY_ID, INVOICELINE_ID, CURRENCY_ID, EXCHANGERATE, BASEAMOUNT, OVERAMOUNT,"
					+ " SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", getSequenceNextVal("SEQ_INVOICELINEVARIOUSCURRENCY"), invoiceLineID,
					DbUtils.idOf(c.getCurrency()), c.getExchangeRate(), c.getBaseAmount(), c.getOverAmount(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	public void deleteCostCenterInfo(long invoiceLineID) throws ServerArchipelException {
		// Only cost center lines and reports are removed; extra info and currency rows of the line
		// stay.
		DbUtils.update("delete from COSTCENTERINVOICELINE where INVOICELINE_ID = ?", invoiceLineID);
		DbUtils.update("delete from COSTCENTERREPORT where INVOICELINE_ID = ?", invoiceLineID);
	}

	public CostCenter getCostCenter(long invoiceLineID) throws ServerArchipelException {
		long id = DbUtils.queryLong(0, "select COSTCENTER_ID from INVOICELINE where INVOICELINE_ID = ?", invoiceLineID);
		// Only a positive ID gives a CostCenter; otherwise the result is null.
		return id > 0 ? new CostCenter(id) : null;
	}

	/** The cost center of the invoice's first cost center line, or -1. */
	public long getCostCenterIdFromCostCenterInvoiceLines(long invoiceHeaderID) throws ServerArchipelException {
		// Ordering by the cost center line's ID puts the earliest such line of the invoice first.
		return DbUtils.queryLong(-1, "select CC.COSTCENTER_ID from COSTCENTERINVOICELINE CC join INVOICELINE L on L.INVOICELINE_ID = CC.INVOICELINE_ID"
				+ " where L.INVOICEHEADER_ID = ? order by CC.COSTCENTERINVOICELINE_ID", invoiceHeaderID);
	}

	public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		long id = getCostCenterIdFromCostCenterInvoiceLines(invoiceHeader.getID());
		// The -1 default and any other ID not above 0 both give null.
		return id > 0 ? new CostCenter(id) : null;
	}

	/** Puts all cost center lines of the invoice on the cost center. */
	public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException {
		// Moves every cost center line of every line of the invoice; the cost center reports and
		// the lines' own COSTCENTER_ID are left as they are.
		DbUtils.update("update COSTCENTERINVOICELINE set COSTCENTER_ID = ? where INVOICELINE_ID in (select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ?)",
				costCenterID, invoiceHeaderID);
	}

	public List<obvatia.bl.billing.CostCenterInvoiceLine> getCostCenterInvoiceLines(long invoiceLineID) throws ServerArchipelException {
		List<obvatia.bl.billing.CostCenterInvoiceLine> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select COSTCENTERINVOICELINE_ID, COSTCENTER_ID, QUANTITY, AMOUNT from COSTCENTERINVOICELINE where INVOICELINE_ID = ?"
				+ " order by COSTCENTERINVOICELINE_ID", invoiceLineID)) {
			obvatia.bl.billing.CostCenterInvoiceLine ccil = new obvatia.bl.billing.CostCenterInvoiceLine(DbUtils.asLong(row[0]));
			// The invoice line set here carries only invoiceLineID.
			ccil.setInvoiceLine(new InvoiceLine(invoiceLineID));
			ccil.setCostCenter(row[1] == null ? null : new CostCenter(DbUtils.asLong(row[1])));
			ccil.setQuantity(DbUtils.asDouble(row[2]));
			ccil.setAmount(DbUtils.asDouble(row[3]));
			result.add(ccil);
		}
		return result;
	}

	public List<obvatia.bl.billing.CostCenterReport> getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
		List<obvatia.bl.billing.CostCenterReport> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select COSTCENTERREPORT_ID, COSTCENTER_ID, DESCRIPTION, QUANTITY, PRICE, AMOUNT from COSTCENTERREPORT where INVOICELINE_ID = ?"
				+ " order by COSTCENTERREPORT_ID", invoiceLineID)) {
			obvatia.bl.billing.CostCenterReport ccr = new obvatia.bl.billing.CostCenterReport(DbUtils.asLong(row[0]));
			ccr.setCostCenter(row[1] == null ? null : new CostCenter(DbUtils.asLong(row[1])));
			ccr.setDescription((String) row[2]);
			ccr.setQuantity(DbUtils.asDouble(row[3]));
			ccr.setPrice(DbUtils.asDouble(row[4]));
			ccr.setAmount(DbUtils.asDouble(row[5]));
			result.add(ccr);
		}
		return result;
	}

	/** The cost center reports of the line, per cost center: rows {cost center, quantity, amount}. */
	public List getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
		// Sums per cost center. For example, reports (5, 2, 10), (5, 1, 5) and (7, 3, 9) give rows
		// {5, 3, 15} and {7, 3, 9}.
		return DbUtils.queryRows("select COSTCENTER_ID, sum(QUANTITY), sum(AMOUNT) from COSTCENTERREPORT where INVOICELINE_ID = ? group by COSTCENTER_ID order by COSTCENTER_ID",
				invoiceLineID);
	}

	public List getCostReportExtraInfoLines(long invoiceLineID) throws ServerArchipelException {
		// Only rows of info type 1 are returned, in insertion order of their IDs.
		return DbUtils.queryRows("select INFOTYPE, INFOVALUE, TAXAMOUNT from INVOICELINEEXTRAINFO where INVOICELINE_ID = ? and INFOTYPE = 1 order by INVOICELINEEXTRAINFO_ID",
				invoiceLineID);
	}

	public List getInvoiceLinesAddition(long invoiceLineID) throws ServerArchipelException {
		// Same read as above, for info type 2.
		return DbUtils.queryRows("select INFOTYPE, INFOVALUE, TAXAMOUNT from INVOICELINEEXTRAINFO where INVOICELINE_ID = ? and INFOTYPE = 2 order by INVOICELINEEXTRAINFO_ID",
				invoiceLineID);
	}

	/** The invoices of the criteria that have excess amount lines (adjusted amount set), for the client REST API. */
	public List<InvoiceHeader> getCollectionForClientRestExcessAmounts(SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		PDInvoiceHeader pdInvoiceHeader = obvatia.bl.Main.getBean(PDInvoiceHeader.class);
		// The headers come from PDInvoiceHeader, taken from Main, and each one costs one more
		// count query below.
		for (InvoiceHeader ih : pdInvoiceHeader.getCollection(sc)) {
			// A NULL ADJUSTEDAMOUNT does not satisfy <> 0, so only lines with a real nonzero
			// adjusted amount count.
			if (DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and ADJUSTEDAMOUNT <> 0", ih.getID()) > 0) {
				result.add(ih);
			}
		}
		return result;
	}

	/** The lines of the criteria that carry an excess (adjusted) amount. */
	public List<obvatia.bl.billing.InvoiceLineExcessAmount> getCollectionInvoiceLineExcessAmount(SelectionCriteria sc) throws ServerArchipelException {
		List<obvatia.bl.billing.InvoiceLineExcessAmount> result = new ArrayList<>();
		for (InvoiceLine il : getCollection(sc)) {
			// Each line of the criteria is checked again by its ID, one query per line.
			long adjusted = DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICELINE_ID = ? and ADJUSTEDAMOUNT <> 0", il.getID());
			if (adjusted > 0) {
				obvatia.bl.billing.InvoiceLineExcessAmount ea = new obvatia.bl.billing.InvoiceLineExcessAmount(il.getID());
				// load fills the excess amount object, keyed by the line's ID.
				load(ea);
				result.add(ea);
			}
		}
		return result;
	}

	/** A new (not stored) excess amount line of the invoice, numbered after its last line. */
	public obvatia.bl.billing.InvoiceLineExcessAmount getInvoiceLineExcessAmountDummy(long invoiceHeaderID) throws ServerArchipelException {
		obvatia.bl.billing.InvoiceLineExcessAmount ea = new obvatia.bl.billing.InvoiceLineExcessAmount();
		ea.setInvoiceHeader(new InvoiceHeader(invoiceHeaderID));
		ea.setLineNumber((int) DbUtils.queryLong(0, "select coalesce(max(LINENUMBER), 0) + 1 from INVOICELINE where INVOICEHEADER_ID = ?", invoiceHeaderID));
		return ea;
	}

	/** The loss charge line of the wearer inventory, or 0. */
	public long getInvoiceLineForLossCharge(long wearerInventoryID) throws ServerArchipelException {
		// The descending order puts the highest line ID first.
		return DbUtils.queryLong(0, "select INVOICELINE_ID from INVOICELINE where WEARERINVENTORY_ID = ? order by INVOICELINE_ID desc", wearerInventoryID);
	}

	/** The invoice's auto replacement line of the product, size, finishing method (-1: any) and line number (-1: any), or null. */
	public obvatia.bl.billing.InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID, long sizeID, long finishingMethodID, int lineNumber)
			throws ServerArchipelException {
		// Each optional filter binds its value twice, once for the -1 test and once for the
		// comparison, hence the pairs sizeID, finishingMethodID and lineNumber. The product is
		// always required.
		long id = DbUtils.queryLong(0, "select INVOICELINE_ID from INVOICELINE where INVOICEHEADER_ID = ? and PRODUCT_ID = ? and (? = -1 or SIZEDEFINITION_ID = ?)"
				+ " and (? = -1 or FINISHINGMETHOD_ID = ?) and (? = -1 or LINENUMBER = ?) and INVOICELINESUBTYPE = ?", invoiceHeaderID, productID, sizeID, sizeID,
				finishingMethodID, finishingMethodID, lineNumber, lineNumber, SUBTYPE_AUTO_REPLACEMENT);
		// A line is loaded only when an ID above 0 was found; otherwise null is returned.
		if (id <= 0) {
			return null;
		}
		obvatia.bl.billing.InvoiceLineProduct line = new obvatia.bl.billing.InvoiceLineProduct(id);
		load(line);
		return line;
	}

	/** Invoice line subtype of automatic replacements. */
	private static final int SUBTYPE_AUTO_REPLACEMENT = 25;

	/** The entities to bill again for the customer: its lines marked for rebilling (DBFLAG 'R') not invoiced yet. */
	public List getReBillEntities(long customerID) throws ServerArchipelException {
		// Returns the line IDs, not loaded line objects.
		return DbUtils.queryLongs("select L.INVOICELINE_ID from INVOICELINE L join INVOICEHEADER IH on IH.INVOICEHEADER_ID = L.INVOICEHEADER_ID"
				+ " where IH.DELTOCUSTOMER_LINK_ID = ? and L.DBFLAG = 'R' order by L.INVOICELINE_ID", customerID);
	}

	/** The wash revenue (line type 1) of the customers of the general price list, invoiced within the dates. */
	public double getWashRevenueByPeriod(java.util.Date fromDate, java.util.Date toDate, long generalPriceListID) throws ServerArchipelException {
		// The line type counts through INVOICELINETYPE.TYPE = 1, between includes both dates, and
		// only customers in PRICELISTPERCUSTOMER for the general price list count.
		return DbUtils.asDouble(DbUtils.queryRows("select coalesce(sum(L.AMOUNT), 0) from INVOICELINE L join INVOICEHEADER IH on IH.INVOICEHEADER_ID = L.INVOICEHEADER_ID"
				+ " join INVOICELINETYPE T on T.INVOICELINETYPE_ID = L.INVOICELINETYPE_ID where T.TYPE = 1 and IH.INVOICEDATE between ? and ?"
				+ " and IH.DELTOCUSTOMER_LINK_ID in (select CUSTOMER_ID from PRICELISTPERCUSTOMER where GENERALPRICELIST_ID = ?)",
				sqlDate(fromDate), sqlDate(toDate), generalPriceListID).get(0)[0]);
	}

	/** Whether a line of the special charge (code) is on an invoice not finalized yet. */
	public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
		// Matches the code on invoices of every customer; a header with no PRINTDATE counts as not
		// finalized.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE L join INVOICEHEADER IH on IH.INVOICEHEADER_ID = L.INVOICEHEADER_ID where L.CODE = ? and IH.PRINTDATE is null",
				specialChargeCode) > 0;
	}

	/**
	 * Charges the loss of the line's quantity: the wearer's (or customer's) active inventories of the product,
	 * size and finishing method (-1: any) are linked to the line; returns their IDs.
	 */
	public List<Long> processLossInvoiceLine(long customerID, long productID, long sizeID, long finishingMethodID, long wearerEmploymentID, java.util.Date invoiceDate,
			double quantity, long subType, int relatedProduct, String referenceNumber, int processLossInSettlement, boolean graceOrNoSettlement,
			long invoiceLineID, boolean updatePLPC) throws ServerArchipelException {
		// A wearerEmploymentID of 0 means every employment, and -1 for size or finishing means
		// any. An inventory counts as active when DATEINACTIVE is NULL or after the invoice date,
		// and the lowest IDs come first.
		List<Long> ids = DbUtils.queryLongs("select WI.WEARERINVENTORY_ID from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and (? = 0 or WI.WEAREREMPLOYMENT_ID = ?) and WI.PRODUCT_ID = ? and (? = -1 or WI.SIZEDEFINITION_ID = ?)"
				+ " and (? = -1 or WI.FINISHINGMETHOD_ID = ?) and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?) order by WI.WEARERINVENTORY_ID",
				customerID, wearerEmploymentID, wearerEmploymentID, productID, sizeID, sizeID, finishingMethodID, finishingMethodID, sqlDate(invoiceDate));
		// The quantity is rounded and kept between 0 and the number found. For example, 2.6 with
		// five inventories takes the first 3, 7 with two takes 2, and a negative quantity takes
		// none. The new list does not share storage with ids.
		List<Long> charged = new ArrayList<>(ids.subList(0, Math.min(ids.size(), (int) Math.max(0, Math.round(quantity)))));
		for (Long id : charged) {
			DbUtils.update("update INVOICELINE set WEARERINVENTORY_ID = ? where INVOICELINE_ID = ?", id, invoiceLineID);
		}
		return charged;
	}

	/**
	 * The customer's wearer inventories that are possibly lost: inactive for more than the warning weeks
	 * before the invoice date and not charged yet; with processing in settlement their maximum inventory
	 * is negative (ragged or made COG right away).
	 */
	public ArrayList processPossibleLossInvoiceLine(long customerID, java.util.Date invoiceDate, int garmentInsurance, int weeksWarnLossCharge, boolean processInSettlement)
			throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// The 7L keeps the product in long arithmetic. Twelve weeks is 7,257,600,000 ms, beyond
		// int range; two weeks moves the limit 1,209,600,000 ms, fourteen days, before the invoice
		// date.
		java.sql.Date limit = new java.sql.Date(invoiceDate.getTime() - weeksWarnLossCharge * 7L * 24 * 3600 * 1000);
		for (Object[] row : DbUtils.queryRows("select WI.WEARERINVENTORY_ID, WI.MAXINVENTORY from WEARERINVENTORY WI join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = WI.WEAREREMPLOYMENT_ID join WEARER W on W.WEARER_ID = WE.WEARER_ID"
				+ " where W.CUSTOMER_ID = ? and WI.DATEINACTIVE is not null and WI.DATEINACTIVE <= ?"
				+ " and not exists (select 1 from INVOICELINE L where L.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID)", customerID, limit)) {
			obvatia.bl.garment.WearerInventory wi = new obvatia.bl.garment.WearerInventory(DbUtils.asLong(row[0]));
			int max = (int) DbUtils.asLong(row[1]);
			// When processing in settlement, the maximum becomes negative and 0 counts as 1: 3
			// gives -3, 0 gives -1, -2 stays -2. Otherwise it is kept as read.
			wi.setMaxInventory(processInSettlement ? -Math.abs(max == 0 ? 1 : max) : max);
			result.add(wi);
		}
		return result;
	}

	/** Whether a minimum invoice amount line is to be added: the invoice's total (less the deleted line) is below the minimum. */
	public boolean shouldAddMinInvAmountLine(double minInvoiceAmount, InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException {
		// A line not stored yet finds no row and gets the default 0, so the header comes from the
		// object instead.
		long invoiceHeaderID = DbUtils.queryLong(0, "select INVOICEHEADER_ID from INVOICELINE where INVOICELINE_ID = ?", invoiceLine.getID());
		if (invoiceHeaderID <= 0 && invoiceLine.getInvoiceHeader() != null) {
			invoiceHeaderID = invoiceLine.getInvoiceHeader().getID();
		}
		// With a minimum of 50 and a total of 60, deleting a line of 15 leaves 45, below 50, so
		// the result is true; without the delete, 60 gives false.
		double total = getSumOfAmountsOrAdjustments(invoiceHeaderID) - (isCalledForDelete ? invoiceLine.getAmount() : 0);
		return total < minInvoiceAmount;
	}

	/** The lines of the criteria (the flags select extra data of the lines, not read here). */
	public List<InvoiceLine> getCollection(SelectionCriteria sc, boolean b1, boolean b2, boolean b3, boolean b4, boolean b5) throws ServerArchipelException {
		return getCollection(sc);
	}
}
