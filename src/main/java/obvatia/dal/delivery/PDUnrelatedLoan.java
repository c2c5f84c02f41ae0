/*
 * Maps UnrelatedLoan objects to and from the UNRELATEDLOAN table for the generic persistence base,
 * with SELECT setting the column order shared by bindColumns, readColumns, CREATE and STORE. A
 * loan tracks a delivered quantity against three quantities that settle it: returned, corrected
 * returned and billed for loss. Queries treat a loan as outstanding while the delivered quantity
 * exceeds their sum, with nulls counted as 0. Returns are counted one at a time in SQL by
 * increaseReturnedQty, and customer listings filter by start date, reference and outstanding
 * state.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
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
 * The persistence delegate for {@link UnrelatedLoan} objects (table UNRELATEDLOAN).
 */
@Repository
public class PDUnrelatedLoan extends PersistenceDelegate<UnrelatedLoan> {

	/**
	 * Column 1 must stay UNRELATEDLOAN_ID; readColumns assumes the other thirteen follow in
	 * exactly this order from position 2.
	 */
	private static final String SELECT = "select UNRELATEDLOAN_ID, CUSTOMER_ID, RETURNEDQTY, CORRECTEDRETURNEDQTY, BILLEDFORLOSSQTY, PACKINGNOTELINE_ID, DELIVEREDQTY, EXPECTEDRETURNDATE, PRODUCT_ID, REFERENCENUMBER, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from UNRELATEDLOAN";

	public PDUnrelatedLoan() {
		TABLENAME = "UNRELATEDLOAN";
		TABLENAME_ID = "UNRELATEDLOAN_ID";
		LOAD = SELECT + " where UNRELATEDLOAN_ID = ?";
		// Fourteen placeholders: the ID, bound by create at 1, then thirteen columns bound by
		// bindColumns from 2.
		CREATE = "insert into UNRELATEDLOAN (UNRELATEDLOAN_ID, CUSTOMER_ID, RETURNEDQTY, CORRECTEDRETURNEDQTY, BILLEDFORLOSSQTY, PACKINGNOTELINE_ID, DELIVEREDQTY, EXPECTEDRETURNDATE, PRODUCT_ID, REFERENCENUMBER, SIZEDEFINITION_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")";
		// STORE lists the thirteen columns first and the ID last at 14, matching bindColumns from
		// 1 and the ID at the returned index.
		STORE = "update UNRELATEDLOAN set CUSTOMER_ID = ?, RETURNEDQTY = ?, CORRECTEDRETURNEDQTY = ?, BILLEDFORLOSSQTY = ?, PACKINGNOTELINE_ID = ?, DELIVEREDQTY = ?, EXPECTEDRETURNDATE = ?, PRODUCT_ID = ?, REFERENCENUMBER = ?, SIZEDEFINITION_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNRELATEDLOAN_ID = ?";
		REMOVE = "delete from UNRELATEDLOAN where UNRELATEDLOAN_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, UnrelatedLoan obj, long sysUserID, int idx) throws SQLException {
		if (obj.getCustomer() != null) {
			stmt.setLong(idx++, obj.getCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Quantities are bound with setInt, so a zero from the object is stored as 0, never as
		// NULL.
		stmt.setInt(idx++, obj.getReturnedQty());
		stmt.setInt(idx++, obj.getCorrectedReturnedQty());
		stmt.setInt(idx++, obj.getBilledForLossQty());
		// The packing note line ID is an optional object value, so null binds as SQL NULL with no
		// separate null branch.
		stmt.setObject(idx++, obj.getPackingNoteLineID());
		stmt.setInt(idx++, obj.getDeliveredQty());
		stmt.setDate(idx++, obj.getExpectedReturnDate());
		if (obj.getProduct() != null) {
			stmt.setLong(idx++, obj.getProduct().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getReferenceNumber());
		if (obj.getSizeDefinition() != null) {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, UnrelatedLoan obj) throws SQLException {
		int idx = 2;
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		obj.setReturnedQty(rs.getInt(idx++));
		obj.setCorrectedReturnedQty(rs.getInt(idx++));
		obj.setBilledForLossQty(rs.getInt(idx++));
		// getObject keeps NULL distinct from 0; the driver may return any Number type, so
		// longValue normalizes it, e.g. a numeric 42 becomes 42L.
		Object packingNoteLineID = rs.getObject(idx++);
		obj.setPackingNoteLineID(packingNoteLineID == null ? null : ((Number) packingNoteLineID).longValue());
		obj.setDeliveredQty(rs.getInt(idx++));
		obj.setExpectedReturnDate(rs.getDate(idx++));
		long productID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		obj.setReferenceNumber(rs.getString(idx++));
		// As with customer and product, wasNull is checked right after getLong, because getLong
		// alone cannot tell NULL from 0.
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		obj.setStartDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, UnrelatedLoan obj, long sysUserID) throws Exception {
		// The next ID is set on the object before the insert runs and is also returned, so callers
		// can use either.
		long id = getTableNextID(Transaction.getConnection(), "UNRELATEDLOAN");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UnrelatedLoan obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A row count of zero raises an SQLException with vendor code 1403, so a store against a
		// removed loan fails.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UnrelatedLoan obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("UNRELATEDLOAN " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UnrelatedLoan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are bound only when getSQLWhere returned a clause; either way rows come back
		// ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by UNRELATEDLOAN_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<UnrelatedLoan> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UnrelatedLoan> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Positional params start at index 1 as well, so a call passes either criteria or
			// params.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UnrelatedLoan obj = new UnrelatedLoan(rs.getLong(1));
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

	/** Whether the customer has loans of which not everything is returned or billed for loss yet. */
	public boolean existsOutstandingUnrelatedLoans(long customerID) throws ServerArchipelException {
		// For example, delivered 10, returned 6, corrected NULL and billed 2 give 10 > 8, so the
		// loan is outstanding. DELIVEREDQTY is not wrapped in nvl here, so a loan with NULL
		// delivered never counts.
		return !select(SELECT + " where CUSTOMER_ID = ? and DELIVEREDQTY > nvl(RETURNEDQTY, 0) + nvl(CORRECTEDRETURNEDQTY, 0) + nvl(BILLEDFORLOSSQTY, 0)", null, customerID).isEmpty();
	}

	/** One more item of the loan came back. */
	public void increaseReturnedQty(long unrelatedLoanID) throws ServerArchipelException {
		// The increment runs in SQL, so nvl turns a NULL count into 1. No row count is checked, so
		// an unknown ID changes nothing.
		obvatia.dal.DbUtils.update("update UNRELATEDLOAN set RETURNEDQTY = nvl(RETURNEDQTY, 0) + 1 where UNRELATEDLOAN_ID = ?", unrelatedLoanID);
	}

	/** The customer's loans started from the date (any when null) with the reference (any when empty); only those not fully returned when asked. */
	public List<UnrelatedLoan> getCollection(long customerID, boolean outstandingOnly, Date fromDate, String reference) throws ServerArchipelException {
		// Each optional filter binds its value twice: once cast for the is-null test and once for
		// the comparison. The order is customerID, fromDate, fromDate, reference, reference. Empty
		// and null references both become null, which disables that filter. For example, fromDate
		// null with reference "R1" returns all of the customer's loans whose REFERENCENUMBER
		// equals "R1", sorted by start date and then ID.
		return select(SELECT + " where CUSTOMER_ID = ? and (cast(? as date) is null or STARTDATE >= ?) and (cast(? as varchar2(4000)) is null or REFERENCENUMBER = ?)"
				+ (outstandingOnly ? " and nvl(DELIVEREDQTY, 0) > nvl(RETURNEDQTY, 0) + nvl(CORRECTEDRETURNEDQTY, 0) + nvl(BILLEDFORLOSSQTY, 0)" : "")
				+ " order by STARTDATE, UNRELATEDLOAN_ID", null, customerID, fromDate, fromDate, reference == null || reference.isEmpty() ? null : reference,
				reference == null || reference.isEmpty() ? null : reference);
	}
}
