/*
 * Maps ClientInvoiceHeader rows, each holding a CLIENT_ID and an INVOICEHEADER_ID, between
 * CLIENTINVOICEHEADER and objects through JDBC. The load, list and write paths are built the same
 * way: the constructor's SQL, readDataIntoObject from column 2, and createOrStore binding in
 * CREATE or STORE order. The invoice-side methods take the PDInvoiceHeader bean from Main.getBean
 * and hand invoice loading and numbering to it. getCollectionByMissingPrice walks the headers that
 * match the criteria and returns the linked invoices, either all of them or only those with
 * unpriced lines.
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
import obvatia.bl.billing.ClientInvoiceHeader;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.pwb.Client;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists ClientInvoiceHeader objects in CLIENTINVOICEHEADER.
 */
@Repository
public class PDClientInvoiceHeader extends PersistenceDelegate<ClientInvoiceHeader> {

	public PDClientInvoiceHeader() {
		TABLENAME = "CLIENTINVOICEHEADER";
		TABLENAME_ID = "CLIENTINVOICEHEADER_ID";
		TABLE_FIELDS = "CLIENTINVOICEHEADER_ID, CLIENT_ID, INVOICEHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		// getParams(5) gives one marker for each of the five TABLE_FIELDS columns, which
		// createOrStore fills in that order.
		CREATE = "insert into CLIENTINVOICEHEADER (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CLIENTINVOICEHEADER set CLIENT_ID = ?, INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTINVOICEHEADER_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from CLIENTINVOICEHEADER where CLIENTINVOICEHEADER_ID = ?";
		REMOVE = "delete from CLIENTINVOICEHEADER where CLIENTINVOICEHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CLIENTINVOICEHEADER where CLIENTINVOICEHEADER_ID = ? for update";
	}

	@Override
	public List<ClientInvoiceHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<ClientInvoiceHeader> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<ClientInvoiceHeader> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by ID keeps the results stable for callers that walk the list.
			String sql = "select " + TABLE_FIELDS + " from CLIENTINVOICEHEADER" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLIENTINVOICEHEADER_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientInvoiceHeader obj = new ClientInvoiceHeader(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// The result set and statement are closed in finally either way; if handle returns,
			// the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, ClientInvoiceHeader obj, int idx) throws SQLException {
		long clientID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull tells a missing client or invoice apart from
		// ID 0; a missing one is read as null.
		obj.setClient(rs.wasNull() ? null : new Client(clientID));
		long invoiceHeaderID = rs.getLong(idx++);
		obj.setInvoiceHeader(rs.wasNull() ? null : new InvoiceHeader(invoiceHeaderID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ClientInvoiceHeader obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientInvoiceHeader obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises SQLException and leaves the object's fields as they
				// were.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Inserts bind ID, CLIENT_ID, INVOICEHEADER_ID, SYSTEMUSER_ID and TIMESTAMP at 1 to 5. Updates
	 * bind the four non-ID columns at 1 to 4 and the ID at 5.
	 */
	private long createOrStore(PreparedStatement stmt, ClientInvoiceHeader obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "CLIENTINVOICEHEADER"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// A null reference is written as a NUMERIC null, which readDataIntoObject turns back into
		// null.
		if (obj.getClient() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getClient().getID());
		}
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceHeader().getID());
		}
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that changes no row throws, so updating an ID that isn't in the table fails
		// instead of passing silently.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, ClientInvoiceHeader obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ClientInvoiceHeader obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "CLIENTINVOICEHEADER_ID";
			case "client": return "CLIENT_ID";
			case "invoiceHeader": return "INVOICEHEADER_ID";
			// Only ID, client and invoiceHeader can be filtered on; any other property gives null.
			default: return null;
		}
	}

	/** The invoices of the client invoice headers of the criteria that have lines without a price, ordered by the column. */
	public List<InvoiceHeader> getCollectionByMissingPrice(SelectionCriteria sc, String orderByColumn, boolean onlyMissingPrice) throws ServerArchipelException {
		List<InvoiceHeader> result = new ArrayList<>();
		PDInvoiceHeader pdInvoiceHeader = obvatia.bl.Main.getBean(PDInvoiceHeader.class);
		for (ClientInvoiceHeader cih : getCollection(sc)) {
			// The invoice ID is read again from the table by the header's ID, one query per
			// header, and a value of 0 or less skips that header.
			long ihID = DbUtils.queryLong(0, "select INVOICEHEADER_ID from CLIENTINVOICEHEADER where CLIENTINVOICEHEADER_ID = ?", cih.getID());
			// With onlyMissingPrice false every linked invoice is kept. With it true, an invoice
			// whose lines are priced 10 and 0 is kept, and one priced 10 and 5 is skipped.
			if (ihID > 0 && (!onlyMissingPrice || DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and (PRICE is null or PRICE = 0)", ihID) > 0)) {
				InvoiceHeader ih = new InvoiceHeader(ihID);
				// Each kept invoice is fully loaded by PDInvoiceHeader, and the list follows the
				// headers' ID order.
				pdInvoiceHeader.load(ih);
				result.add(ih);
			}
		}
		return result;
	}

	/** Gives the client invoice its number, as invoices get theirs. */
	public void getInvoiceNumber(InvoiceHeader invoiceHeader, obvatia.bl.plant.BusinessUnit businessUnit) throws ServerArchipelException {
		obvatia.bl.Main.getBean(PDInvoiceHeader.class).getInvoiceNumber(invoiceHeader, businessUnit);
	}

	/** The client invoices of the criteria for the invoice grids (see PDInvoiceHeader.dynamicGetCollection). */
	public List<InvoiceHeader> dynamicGetCollection(SelectionCriteria sc, boolean b1, String s1, boolean b2, int routeControlFilter, boolean b3, String s2, boolean missingPrice)
			throws ServerArchipelException {
		// Only sc and missingPrice take part; the result is exactly what
		// getCollectionByMissingPrice returns for them with no order column.
		return getCollectionByMissingPrice(sc, null, missingPrice);
	}
}
