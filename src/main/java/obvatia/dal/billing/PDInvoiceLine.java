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
		TABLE_FIELDS = "INVOICELINE_ID, INVOICEHEADER_ID, LINENUMBER, CODE, DESCRIPTION, AMOUNT, PRICE, BILLEDQTY, ADJUSTMENTAMOUNT, ADJUSTMENTBILLEDQTY, ADJUSTMENTPRICE, ADJUSTMENTREASON_ID, DBFLAG, INVOICELINETYPE_ID, INVOICELINESUBTYPE, TAXGROUP_ID, TURNOVERGROUP_ID, COSTCENTER_ID, TAXTYPE, EXTEND, SELECTED, GENERATED, SUBJECTTOMINIMUM, CREDITINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into INVOICELINE (" + TABLE_FIELDS + ") values (" + getParams(26) + ")";
		STORE = "update INVOICELINE set INVOICEHEADER_ID = ?, LINENUMBER = ?, CODE = ?, DESCRIPTION = ?, AMOUNT = ?, PRICE = ?, BILLEDQTY = ?, ADJUSTMENTAMOUNT = ?, ADJUSTMENTBILLEDQTY = ?, ADJUSTMENTPRICE = ?, ADJUSTMENTREASON_ID = ?, DBFLAG = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, TAXGROUP_ID = ?, TURNOVERGROUP_ID = ?, COSTCENTER_ID = ?, TAXTYPE = ?, EXTEND = ?, SELECTED = ?, GENERATED = ?, SUBJECTTOMINIMUM = ?, CREDITINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ?";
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
			String sql = "select " + TABLE_FIELDS + " from INVOICELINE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INVOICELINE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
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
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		obj.setLineNumber(rs.getInt(idx++));
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setAmount(rs.getDouble(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setBilledQty(rs.getDouble(idx++));
		obj.setAdjustmentAmount(rs.getDouble(idx++));
		obj.setAdjustmentBilledQty(rs.getDouble(idx++));
		obj.setAdjustmentPrice(rs.getDouble(idx++));
		long adjustmentReasonID = rs.getLong(idx++);
		obj.setAdjustmentReason(rs.wasNull() ? null : new ReasonCode(adjustmentReasonID));
		String dbFlagStr = rs.getString(idx++);
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		long invoiceLineTypeID = rs.getLong(idx++);
		obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(invoiceLineTypeID));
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
		obj.setCreditInvoiceLineID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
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
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "INVOICELINE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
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
		stmt.setLong(idx++, obj.getCreditInvoiceLineID());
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
			case "adjustmentAmount": return "ADJUSTMENTAMOUNT";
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
			default: return null;
		}
	}

	/** Links the original line to the line that credits it. */
	public void updateCreditInvoiceLine(long originalInvoiceLineID, long creditInvoiceLineID) throws ServerArchipelException {
		updateColumn("INVOICELINE", "CREDITINVOICELINE_ID", originalInvoiceLineID, Long.valueOf(creditInvoiceLineID));
	}

	/** Whether a credit line credits the line. */
	public boolean isInvoiceLineCredited(long invoiceLineID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICELINE_ID", 1, invoiceLineID, 9);
		Object credit = selectOneColumnGeneric("select CREDITINVOICELINE_ID from INVOICELINE where 0 = 0", sc);
		return credit != null;
	}

	/** The total of the invoice's lines, each counted with its adjusted amount when it has an adjustment. */
	public double getSumOfAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("INVOICEHEADER_ID", 1, invoiceHeaderID, 9);
		Object sum = selectOneColumnGeneric("select sum(case when ADJUSTMENTREASON_ID is not null then ADJUSTMENTAMOUNT else AMOUNT end) from INVOICELINE where 0 = 0", sc);
		return sum == null ? 0 : ((Number) sum).doubleValue();
	}

	/** Drops the adjustments of all lines of the invoice. */
	public void rejectAllInvoiceLineAdjustments(long invoiceHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("update INVOICELINE set ADJUSTMENTAMOUNT = 0, ADJUSTMENTBILLEDQTY = 0, ADJUSTMENTREASON_ID = null, "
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
		updateColumn("INVOICELINE", "TAXGROUP_ID", invoiceLine.getID(), invoiceLine.getTaxGroup() == null ? null : Long.valueOf(invoiceLine.getTaxGroup().getID()), Types.NUMERIC);
		updateColumn("INVOICELINE", "TAXTYPE", invoiceLine.getID(), Integer.valueOf(invoiceLine.getTaxType()));
	}

	/** Removes the tax lines of all lines of the invoice. */
	public void deleteTaxLinesForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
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
}
