/*
 * Persists EMBLEMHISTORY rows, of which this mapping reads and writes only the id, the last user
 * and the timestamp, and marks rows as invoiced by writing an invoice header id. create, store and
 * loadInfo use the bind and read helpers in FIELDS order. query is the shared reader behind
 * getCollection and getLinesToInvoice. Both invoicing methods set INVOICEHEADER_ID directly
 * through DbUtils.update, one statement per line.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.EmblemHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for EMBLEMHISTORY: the emblems attached to garments, as the invoicing charges them. */
@Repository
public class PDEmblemHistory extends PersistenceDelegate<EmblemHistory> {

	/**
	 * Only the audit columns are mapped; the columns the queries filter on (CUSTOMER_ID,
	 * INVOICEHEADER_ID, BUSINESSUNIT_ID, WORKORDERLINE_ID) are neither read nor written by these
	 * helpers.
	 */
	static final String FIELDS = "SYSTEMUSER_ID, TIMESTAMP";

	public PDEmblemHistory() {
		// Three placeholders: the id, the user and the timestamp.
		CREATE = "insert into EMBLEMHISTORY (EMBLEMHISTORY_ID, " + FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update EMBLEMHISTORY set SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMBLEMHISTORY_ID = ?";
		LOAD = "select EMBLEMHISTORY_ID, " + FIELDS + " from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
		REMOVE = "delete from EMBLEMHISTORY where EMBLEMHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemHistory po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id is set on the object only after the insert has run without error.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemHistory po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, EmblemHistory po, long sysUserID) throws SQLException {

		// Only the user and current time are written, so store changes nothing else on the row and
		// refreshes TIMESTAMP, which getLinesToInvoice compares.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, EmblemHistory po) throws SQLException {

		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemHistory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id already held by the object, so reading starts at the second
			// column.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<EmblemHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select EMBLEMHISTORY_ID, " + FIELDS + " from EMBLEMHISTORY" + (where == null ? "" : " where " + where) + " order by EMBLEMHISTORY_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<EmblemHistory> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<EmblemHistory> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria values are bound first, and the params follow after
			// sc.getNoConditions() positions.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				EmblemHistory po = new EmblemHistory(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// The rows read before an error are returned if the handler does not throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The customer's emblem histories not invoiced yet, made by the invoice date, of the business unit (or not bound to one). */
	public List<EmblemHistory> getLinesToInvoice(obvatia.bl.plant.BusinessUnit businessUnit, obvatia.bl.customer.Customer customer, obvatia.bl.garment.WearerEmployment wearerEmployment,
			java.util.Date invoiceDate, java.util.Date fromDate, boolean fromProcess) throws ServerArchipelException {
		// The cutoff is the invoice date plus 86,400,000 ms: with an invoice date at midnight on a
		// given day, every row stamped before midnight of the next day is included.
		return query("select EMBLEMHISTORY_ID, " + FIELDS + " from EMBLEMHISTORY where CUSTOMER_ID = ? and INVOICEHEADER_ID is null and TIMESTAMP < ?"
				+ " and (BUSINESSUNIT_ID is null or BUSINESSUNIT_ID = ?) order by EMBLEMHISTORY_ID", null, customer.getID(),
				new Timestamp(invoiceDate.getTime() + 24L * 3600 * 1000), businessUnit == null ? null : businessUnit.getID());
	}

	/** The emblem histories are on the invoice. */
	public void setLinesToInvoiced(ArrayList<EmblemHistory> lines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (lines != null) {
			for (EmblemHistory line : lines) {
				// One update per line; a null list does nothing.
				DbUtils.update("update EMBLEMHISTORY set INVOICEHEADER_ID = ? where EMBLEMHISTORY_ID = ?", invoiceHeader.getID(), line.getID());
			}
		}
	}

	/** The emblems of the sales order lines (garment sales histories), booked for their work order's lines of the product, are on the invoice. */
	public void setLinesToInvoicedForSalesOrder(List<obvatia.bl.garment.GarmentSalesHistory> lines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (lines != null) {
			for (obvatia.bl.garment.GarmentSalesHistory line : lines) {
				// Only rows still without an invoice are assigned, so a row already on an invoice
				// keeps it, and every such emblem row on the work order's lines for that product
				// is taken.
				DbUtils.update("update EMBLEMHISTORY set INVOICEHEADER_ID = ? where INVOICEHEADER_ID is null and WORKORDERLINE_ID in (select WORKORDERLINE_ID from WORKORDERLINE"
						+ " where WORKORDER_ID = ? and PRODUCT_LINK_ID = ?)", invoiceHeader.getID(), line.getWorkOrderID(), line.getProductID());
			}
		}
	}
}
