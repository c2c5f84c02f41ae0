/*
 * Maps LASTEMBLEMPRICEUSED rows to AbstractLastPriceUsed objects and back, using SQL strings the
 * constructor sets on inherited fields. The private read and bind helpers share one column order,
 * which keeps loadInfo, getLinesToInvoice, create and store in step: read takes result columns 2
 * to 9, and bind fills the eight value parameters that are not the id. On reading, a NULL price
 * list id becomes -1 and a NULL invoice header becomes a null reference. On writing, an id of zero
 * or less and a null header both become SQL NULL.
 */
package obvatia.dal.price;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.price.AbstractLastPriceUsed;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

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
 * Data access for LASTEMBLEMPRICEUSED rows: the emblem price last used for a customer link, kept until an
 * invoice takes it in.
 */
@Repository
public class PDLastEmblemPriceUsed extends PDAbstractLastPriceUsed<AbstractLastPriceUsed> {

	/**
	 * The column order shared by CREATE, LOAD and the invoicing select; read and bind work by
	 * position, so a column added here needs the same change in both helpers and in STORE.
	 */
	private static final String FIELDS = "LASTEMBLEMPRICEUSED_ID, CUSTOMER_LINK_ID, PRICE, GENERALPRICELIST_ID, PRICELISTTYPE, INVOICEHEADER_ID, CREATIONINVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDLastEmblemPriceUsed() {
		TABLENAME = "LASTEMBLEMPRICEUSED";
		TABLENAME_ID = "LASTEMBLEMPRICEUSED_ID";
		// Nine placeholders, one per column of FIELDS: create binds the id at 1 and bind fills 2
		// to 9.
		CREATE = "insert into LASTEMBLEMPRICEUSED (" + FIELDS + ") values (" + getParams(9) + ")";
		// Here the id is the ninth and last placeholder, which is why store binds it at the index
		// that bind returns.
		STORE = "update LASTEMBLEMPRICEUSED set CUSTOMER_LINK_ID = ?, PRICE = ?, GENERALPRICELIST_ID = ?, PRICELISTTYPE = ?, INVOICEHEADER_ID = ?, CREATIONINVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LASTEMBLEMPRICEUSED_ID = ?";
		LOAD = "select " + FIELDS + " from LASTEMBLEMPRICEUSED where LASTEMBLEMPRICEUSED_ID = ?";
		REMOVE = "delete from LASTEMBLEMPRICEUSED where LASTEMBLEMPRICEUSED_ID = ?";
		// Reads the last user and timestamp while taking a row lock that holds until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LASTEMBLEMPRICEUSED where LASTEMBLEMPRICEUSED_ID = ? for update";
	}

	/** The prices of the customer link that no invoice has taken in yet. */
	public List<AbstractLastPriceUsed> getLinesToInvoice(long customerId) throws ServerArchipelException {
		List<AbstractLastPriceUsed> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only rows with no invoice header qualify, so a row drops out of this list once an
			// invoice id is stored on it.
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from LASTEMBLEMPRICEUSED where CUSTOMER_LINK_ID = ? and INVOICEHEADER_ID is null");
			stmt.setLong(1, customerId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbstractLastPriceUsed obj = new AbstractLastPriceUsed(rs.getLong(1));
				read(rs, obj);
				obj.setDbFlag('X');
				al.add(obj);
			}
		} catch (SQLException e) {
			// The rows collected before the error are returned only if the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbstractLastPriceUsed obj) throws Exception {
		// The statement is the LOAD select, so its only parameter is the id; no row means the id
		// does not exist.
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		}
	}

	private static void read(ResultSet rs, AbstractLastPriceUsed obj) throws SQLException {
		obj.setCustomerLinkId(rs.getLong(2));
		obj.setPrice(rs.getDouble(3));
		// getLong gives 0 for NULL, so wasNull must be asked right after it; NULL becomes -1, and
		// bind writes any value of zero or less back as NULL.
		long gpl = rs.getLong(4);
		obj.setGeneralPriceListId(rs.wasNull() ? -1 : gpl);
		obj.setPriceListType(rs.getInt(5));
		long invoiceHeaderId = rs.getLong(6);
		// A NULL header stays null on the object, the state that getLinesToInvoice selects on.
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderId));
		// Read with getLong, so a NULL in this column or in the user column comes back as 0.
		obj.setCreationInvoiceHeaderId(rs.getLong(7));
		obj.setSystemUserID(rs.getLong(8));
		obj.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public long create(PreparedStatement stmt, AbstractLastPriceUsed obj, long sysUserID) throws Exception {
		// The new id comes from getTableNextID for TABLENAME and is set on the object before
		// binding, so the object carries it even if the insert fails.
		obj.setID(getTableNextID(TABLENAME));
		stmt.setLong(1, obj.getID());
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, AbstractLastPriceUsed obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 8 and returns 9, the where-clause id.
		int idx = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(idx, obj.getID());
		// No row updated means the id is gone; this is reported with the same code 1403 that
		// loadInfo uses.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eight non-id columns in FIELDS order starting at idx and returns the next free
	 * index: starting at 2 (create) it returns 10, starting at 1 (store) it returns 9.
	 */
	private static int bind(PreparedStatement stmt, int idx, AbstractLastPriceUsed obj, long sysUserID) throws SQLException {
		stmt.setLong(idx++, obj.getCustomerLinkId());
		stmt.setDouble(idx++, obj.getPrice());
		// Any id of zero or less, including the -1 that read uses for NULL, is written as NULL.
		if (obj.getGeneralPriceListId() <= 0) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getGeneralPriceListId());
		}
		stmt.setInt(idx++, obj.getPriceListType());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, obj.getCreationInvoiceHeaderId());
		// The caller's user and the current local time are written, not the values held on the
		// object.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}
}
