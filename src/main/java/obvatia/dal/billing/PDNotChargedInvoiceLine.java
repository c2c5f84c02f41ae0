/*
 * Reads and writes NotChargedInvoiceLine objects against the NOTCHARGEDINVOICELINE table over the
 * connection from Transaction. The constructor fills the inherited SQL fields, and create, store
 * and loadInfo bind parameters to statements built from those strings. Every select lists the same
 * 15 columns in one order, and the readers depend on that order. Each insert or update stamps the
 * row with the given system user ID and the current time. The batch insert and the delete by
 * invoice header run their own statements and send failures to ExceptionHandlerServer.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.NotChargedInvoiceLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class PDNotChargedInvoiceLine extends PersistenceDelegate<NotChargedInvoiceLine> {

	/**
	 * Sets the inherited SQL fields on each new instance, so the base class has them before any
	 * create, store, remove, load or lock call.
	 */
	public PDNotChargedInvoiceLine() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	/**
	 * Any criteria fragment is appended after the always-true "where 0 = 0", so " AND " is always
	 * valid. Variables are bound only when a fragment exists.
	 */
	@Override
	public List<NotChargedInvoiceLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<NotChargedInvoiceLine> al = null;
		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size only hints at the list capacity. It is not the row count, and zero is
			// allowed.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				// The index restarts at 1 for each row and follows the column order of
				// getSQLSelectAll. Column 1 becomes the ID passed to the constructor.
				int index = 1;
				NotChargedInvoiceLine notChargedInvoiceLine = new NotChargedInvoiceLine(rs.getLong(index++));
				notChargedInvoiceLine.setInvoiceHeaderID(rs.getLong(index++));
				notChargedInvoiceLine.setInvoiceLineTypeID(rs.getLong(index++));
				notChargedInvoiceLine.setInvoiceLineSubType(rs.getLong(index++));
				notChargedInvoiceLine.setNoChargeReasonType(rs.getInt(index++));
				notChargedInvoiceLine.setProductLinkID(rs.getLong(index++));
				notChargedInvoiceLine.setSizeDefinitionLinkID(rs.getLong(index++));
				notChargedInvoiceLine.setFinishingMethodID(rs.getLong(index++));
				notChargedInvoiceLine.setWearerEmploymentLinkID(rs.getLong(index++));
				notChargedInvoiceLine.setBilledQty(rs.getDouble(index++));
				notChargedInvoiceLine.setPrice(rs.getDouble(index++));
				notChargedInvoiceLine.setAmount(rs.getDouble(index++));
				notChargedInvoiceLine.setProductListPerCustomerID(rs.getLong(index++));
				notChargedInvoiceLine.setSystemUserID(rs.getLong(index++));
				// The timestamp is the 15th and last column, so the index is not advanced.
				notChargedInvoiceLine.setTimestamp(rs.getTimestamp(index));
				al.add(notChargedInvoiceLine);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NotChargedInvoiceLine notChargedInvoiceLine) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			// After binding the ID, index is 2, which is exactly the INVOICEHEADER_ID column.
			// Column 1 holds the ID that is already known.
			stmt.setLong(index++, notChargedInvoiceLine.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as SQLException with vendor code 1403, the same code
				// store uses when an update matches no row.
				throw new SQLException("", "", 1403);
			}
			notChargedInvoiceLine.setInvoiceHeaderID(rs.getLong(index++));
			notChargedInvoiceLine.setInvoiceLineTypeID(rs.getLong(index++));
			notChargedInvoiceLine.setInvoiceLineSubType(rs.getLong(index++));
			notChargedInvoiceLine.setNoChargeReasonType(rs.getInt(index++));
			notChargedInvoiceLine.setProductLinkID(rs.getLong(index++));
			notChargedInvoiceLine.setSizeDefinitionLinkID(rs.getLong(index++));
			notChargedInvoiceLine.setFinishingMethodID(rs.getLong(index++));
			notChargedInvoiceLine.setWearerEmploymentLinkID(rs.getLong(index++));
			notChargedInvoiceLine.setBilledQty(rs.getDouble(index++));
			notChargedInvoiceLine.setPrice(rs.getDouble(index++));
			notChargedInvoiceLine.setAmount(rs.getDouble(index++));
			notChargedInvoiceLine.setProductListPerCustomerID(rs.getLong(index++));
			notChargedInvoiceLine.setSystemUserID(rs.getLong(index++));
			notChargedInvoiceLine.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * No related objects are loaded for this type, so the call does nothing.
	 */
	@Override
	public void loadDetails(NotChargedInvoiceLine notChargedInvoiceLine) throws ServerArchipelException {
	}

	/**
	 * Binds the shared column list for both insert and update. On create, the ID is parameter 1,
	 * INVOICEHEADER_ID is 2 and the timestamp is 15. On update, INVOICEHEADER_ID is 1, the
	 * timestamp is 14 and the ID is bound last as 15 for the WHERE clause.
	 */
	private long createOrStore(PreparedStatement stmt, NotChargedInvoiceLine notChargedInvoiceLine, long sysUserID, boolean createOperation) throws SQLException {
		long id = 0;
		int index = 1;
		if (createOperation) {
			try {
				// The new ID is written into the object before binding, so the caller's object
				// carries it even if executeUpdate later fails.
				id = getTableNextID("NOTCHARGEDINVOICELINE");
			} catch (Exception ex) {
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			notChargedInvoiceLine.setID(id);
			stmt.setLong(index++, notChargedInvoiceLine.getID());
		}
		stmt.setLong(index++, notChargedInvoiceLine.getInvoiceHeaderID());
		stmt.setLong(index++, notChargedInvoiceLine.getInvoiceLineTypeID());
		stmt.setLong(index++, notChargedInvoiceLine.getInvoiceLineSubType());
		stmt.setInt(index++, notChargedInvoiceLine.getNoChargeReasonType());
		// Optional links with a value of zero or less are written as SQL NULL with type code 2,
		// not as 0. The same rule applies to the next three links and to
		// PRODUCTLISTPERCUSTOMER_ID.
		if (notChargedInvoiceLine.getProductLinkID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getProductLinkID());
		else
			stmt.setNull(index++, 2);
		if (notChargedInvoiceLine.getSizeDefinitionLinkID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getSizeDefinitionLinkID());
		else
			stmt.setNull(index++, 2);
		if (notChargedInvoiceLine.getFinishingMethodID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getFinishingMethodID());
		else
			stmt.setNull(index++, 2);
		if (notChargedInvoiceLine.getWearerEmploymentLinkID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getWearerEmploymentLinkID());
		else
			stmt.setNull(index++, 2);
		stmt.setDouble(index++, notChargedInvoiceLine.getBilledQty());
		stmt.setDouble(index++, notChargedInvoiceLine.getPrice());
		stmt.setDouble(index++, notChargedInvoiceLine.getAmount());
		if (notChargedInvoiceLine.getProductListPerCustomerID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getProductListPerCustomerID());
		else
			stmt.setNull(index++, 2);
		stmt.setLong(index++, sysUserID);
		// The row gets the current time, not the object's timestamp, and the object's timestamp
		// field is left unchanged.
		stmt.setTimestamp(index++, java.sql.Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index, notChargedInvoiceLine.getID());
		}

		int rows = stmt.executeUpdate();
		// A zero-row update means no row has that ID, and it becomes the same 1403 error that
		// loadInfo raises.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		// Returns the generated ID on create and 0 on store.
		return id;
	}

	@Override
	public long create(PreparedStatement stmt, NotChargedInvoiceLine notchargedinvoiceline, long sysUserID) throws SQLException {
		return createOrStore(stmt, notchargedinvoiceline, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, NotChargedInvoiceLine notchargedinvoiceline, long sysUserID) throws SQLException {
		createOrStore(stmt, notchargedinvoiceline, sysUserID, false);
	}

	/**
	 * Prepares CREATE once and reads the system user once. Each line gets its own new ID and
	 * parameter set, is queued with addBatch, and all rows are sent in one executeBatch.
	 */
	public void insertAllNotChargedInvoiceLineInBatch(List<NotChargedInvoiceLine> notChargedInvoiceLineList) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE);
			long sysUserID = getSysUserID();
			for (NotChargedInvoiceLine ncl : notChargedInvoiceLineList) {
				createStatement(stmt, ncl, sysUserID);
				stmt.addBatch();
			}
			// With an empty list, the batch is executed with nothing queued.
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Same binding as the create path of createOrStore, without executing, so the batch can queue
	 * each row. Parameters run from 1 to 15, ending with the timestamp.
	 */
	private void createStatement(PreparedStatement stmt, NotChargedInvoiceLine notChargedInvoiceLine, long sysUserID) throws SQLException {
		try {
			notChargedInvoiceLine.setID(getTableNextID("NOTCHARGEDINVOICELINE"));
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		int index = 1;

		stmt.setLong(index++, notChargedInvoiceLine.getID());
		stmt.setLong(index++, notChargedInvoiceLine.getInvoiceHeaderID());
		stmt.setLong(index++, notChargedInvoiceLine.getInvoiceLineTypeID());
		stmt.setLong(index++, notChargedInvoiceLine.getInvoiceLineSubType());
		stmt.setInt(index++, notChargedInvoiceLine.getNoChargeReasonType());
		if (notChargedInvoiceLine.getProductLinkID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getProductLinkID());
		else
			stmt.setNull(index++, 2);
		if (notChargedInvoiceLine.getSizeDefinitionLinkID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getSizeDefinitionLinkID());
		else
			stmt.setNull(index++, 2);
		if (notChargedInvoiceLine.getFinishingMethodID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getFinishingMethodID());
		else
			stmt.setNull(index++, 2);
		if (notChargedInvoiceLine.getWearerEmploymentLinkID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getWearerEmploymentLinkID());
		else
			stmt.setNull(index++, 2);
		stmt.setDouble(index++, notChargedInvoiceLine.getBilledQty());
		stmt.setDouble(index++, notChargedInvoiceLine.getPrice());
		stmt.setDouble(index++, notChargedInvoiceLine.getAmount());
		if (notChargedInvoiceLine.getProductListPerCustomerID() > 0)
			stmt.setLong(index++, notChargedInvoiceLine.getProductListPerCustomerID());
		else
			stmt.setNull(index++, 2);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, java.sql.Timestamp.valueOf(LocalDateTime.now()));
	}

	public void removeForInvoiceHeaders(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		// Returns before touching the database when isEmpty reports no headers.
		if (ABSCollectionsUtils.isEmpty(invoiceHeaders)) {
			return;
		}
		List<Long> invoiceHeaderIds = invoiceHeaders.stream().map(PersistentObject::getID).collect(Collectors.toList());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The header IDs are placed into the SQL text by prepareConditionsForSqlInSplitted,
			// with the chunk size set to the full list length. No parameters are bound.
			String sqlStatement = "delete from NOTCHARGEDINVOICELINE where " + prepareConditionsForSqlInSplitted("INVOICEHEADER_ID", invoiceHeaderIds, invoiceHeaderIds.size());
			stmt = con.prepareStatement(sqlStatement);
			stmt.execute();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * "where 0 = 0" is always true, which lets getCollection append criteria with " AND ".
	 */
	private static String getSQLSelectAll() {

		return " select NOTCHARGEDINVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, NOCHARGEREASONTYPE, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, WEAREREMPLOYMENT_LINK_ID, BILLEDQTY, PRICE, AMOUNT, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " + " from NOTCHARGEDINVOICELINE " + " where 0 = 0 ";
	}

	/**
	 * The column order must match the reads in loadInfo, which bind the ID as parameter 1.
	 */
	private static String getSQLSelectOneRecord() {

		return " select NOTCHARGEDINVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, NOCHARGEREASONTYPE, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, WEAREREMPLOYMENT_LINK_ID, BILLEDQTY, PRICE, AMOUNT, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP " + " from NOTCHARGEDINVOICELINE " + " where NOTCHARGEDINVOICELINE_ID = ? ";
	}

	private static String getSQLInsert() {
		// The 15 placeholders match the 15 listed columns and the 15 parameters bound by
		// createOrStore and createStatement.
		return " insert into NOTCHARGEDINVOICELINE " + " (NOTCHARGEDINVOICELINE_ID, INVOICEHEADER_ID, INVOICELINETYPE_ID, INVOICELINESUBTYPE, NOCHARGEREASONTYPE, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, FINISHINGMETHOD_ID, WEAREREMPLOYMENT_LINK_ID, BILLEDQTY, PRICE, AMOUNT, PRODUCTLISTPERCUSTOMER_ID, SYSTEMUSER_ID, TIMESTAMP ) " + " values ( " + getParams(15) + " )";
	}

	private static String getSQLUpdate() {
		// Fourteen SET columns come first and the ID is the 15th parameter, matching the update
		// path of createOrStore.
		return " update NOTCHARGEDINVOICELINE " + " set  INVOICEHEADER_ID = ?, INVOICELINETYPE_ID = ?, INVOICELINESUBTYPE = ?, NOCHARGEREASONTYPE = ?, PRODUCT_LINK_ID = ?, SIZEDEFINITION_LINK_ID = ?, FINISHINGMETHOD_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, BILLEDQTY = ?, PRICE = ?, AMOUNT = ?, PRODUCTLISTPERCUSTOMER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + " where NOTCHARGEDINVOICELINE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// "for update" locks the row while reading the user and timestamp that every create or
		// store writes.
		return " select SYSTEMUSER_ID, TIMESTAMP " + " from NOTCHARGEDINVOICELINE where NOTCHARGEDINVOICELINE_ID = ? for update ";
	}
}
