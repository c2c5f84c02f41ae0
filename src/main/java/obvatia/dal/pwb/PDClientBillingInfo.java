/*
 * Maps each ClientBillingInfo to its one CLIENTBILLINGINFO row, which is keyed by CLIENT_ID and
 * not by a generated ID. The constructor fills the CREATE, STORE, LOAD and REMOVE statements that
 * the PersistenceDelegate base prepares and passes to create, store and loadInfo. Each of those
 * methods binds values in the exact column order of its SQL. read turns one result row into the
 * object and is shared by loadInfo and the private query, which getCollection uses to list rows
 * filtered by SelectionCriteria.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientInvoiceCategory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for CLIENTBILLINGINFO. */
@Repository
public class PDClientBillingInfo extends PersistenceDelegate<ClientBillingInfo> {

	/**
	 * The column orders here must match the bind calls below. CREATE takes 7 values with CLIENT_ID
	 * first, while STORE takes the key last for its where clause.
	 */
	public PDClientBillingInfo() {
		CREATE = "insert into CLIENTBILLINGINFO (CLIENT_ID, CLIENTINVOICECATEGORY_ID, SENDINVOICEBY, LABELSFREEOFCHARGE, DEBTORNR, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CLIENTBILLINGINFO set CLIENTINVOICECATEGORY_ID = ?, SENDINVOICEBY = ?, LABELSFREEOFCHARGE = ?, DEBTORNR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ?";
		LOAD = "select CLIENT_ID, CLIENTINVOICECATEGORY_ID, SENDINVOICEBY, LABELSFREEOFCHARGE, DEBTORNR, SYSTEMUSER_ID, TIMESTAMP from CLIENTBILLINGINFO where CLIENT_ID = ?";
		REMOVE = "delete from CLIENTBILLINGINFO where CLIENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ClientBillingInfo po, long sysUserID) throws Exception {
		// The billing info of a client is keyed by the client.
		long id = po.getClient() != null ? po.getClient().getID() : po.getID();
		// When no client is set, the object's own ID is used as the key, so the caller must have
		// set it. Either way the key is written back to the object before the insert.
		po.setID(id);
		// A missing invoice category is bound as NULL. SYSTEMUSER_ID and TIMESTAMP always come
		// from the acting user and the current server time, never from the object.
		DbUtils.bind(stmt, id,
			po.getInvoiceCategory() != null ? (Object) po.getInvoiceCategory().getID() : null,
			po.getSendInvoiceBy(),
			po.getLabelsFreeOfCharge(),
			po.getDebtorNr(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ClientBillingInfo po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getInvoiceCategory() != null ? (Object) po.getInvoiceCategory().getID() : null,
			po.getSendInvoiceBy(),
			po.getLabelsFreeOfCharge(),
			po.getDebtorNr(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means there is no row for this client. This raises the same SQLException
		// with code 1403 that loadInfo throws for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ClientBillingInfo po) throws Exception {
		// The statement is the prepared LOAD, whose only parameter is CLIENT_ID. Only the result
		// set is closed here; the caller owns the statement.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads columns in LOAD's order, and column 1 becomes the Client. A NULL
	 * CLIENTINVOICECATEGORY_ID is detected with getObject because getLong returns 0 for SQL NULL.
	 */
	private static void read(ResultSet rs, ClientBillingInfo po) throws SQLException {
		po.setClient(new Client(rs.getLong(1)));
		po.setInvoiceCategory(rs.getObject(2) != null ? new ClientInvoiceCategory(rs.getLong(2)) : null);
		po.setSendInvoiceBy(rs.getInt(3));
		po.setLabelsFreeOfCharge(rs.getInt(4));
		po.setDebtorNr(rs.getLong(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<ClientBillingInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that yield no where clause, every row is returned ordered
		// by CLIENT_ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CLIENT_ID, CLIENTINVOICECATEGORY_ID, SENDINVOICEBY, LABELSFREEOFCHARGE, DEBTORNR, SYSTEMUSER_ID, TIMESTAMP from CLIENTBILLINGINFO" + (where != null ? " where " + where : "") + " order by CLIENT_ID", sc);
	}

	/** The rows of a select of all columns of CLIENTBILLINGINFO (in the order of LOAD), the criteria bound when given. */
	private List<ClientBillingInfo> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ClientBillingInfo> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params are bound first, so criteria variables start at the index after
			// them. getCollection passes none, so binding starts at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientBillingInfo po = new ClientBillingInfo(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


}
