/*
 * Maps the lines of a web portal payment session to WEBPORTALPAYMENTSESSLINE rows. Each line
 * references a session and an AR transaction and holds an amount. Standard loading and saving run
 * through the PersistenceDelegate base class, using the constructor's SQL with loadInfo, create
 * and store. loadAllForProcessPayments builds on getCollectionWhere: it fetches one session's
 * lines, then loads their session and AR transactions so they are ready for payment processing.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.Main;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.WebPortalPaymentSessLine;
import obvatia.bl.billing.WebPortalPaymentSession;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists WebPortalPaymentSessLine objects in WEBPORTALPAYMENTSESSLINE.
 */
@Repository
public class PDWebPortalPaymentSessLine extends PersistenceDelegate<WebPortalPaymentSessLine> {

	public PDWebPortalPaymentSessLine() {
		TABLENAME = "WEBPORTALPAYMENTSESSLINE";
		TABLENAME_ID = "WEBPORTALPAYMENTSESSLINE_ID";
		// The column ARTRANSATION_ID and the property arTransation are spelled this way. Queries
		// and getDBColumnByProperty must use the same spelling.
		TABLE_FIELDS = "WEBPORTALPAYMENTSESSLINE_ID, WEBPORTALPAYMENTSESSION_ID, ARTRANSATION_ID, AMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into WEBPORTALPAYMENTSESSLINE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update WEBPORTALPAYMENTSESSLINE set WEBPORTALPAYMENTSESSION_ID = ?, ARTRANSATION_ID = ?, AMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBPORTALPAYMENTSESSLINE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from WEBPORTALPAYMENTSESSLINE where WEBPORTALPAYMENTSESSLINE_ID = ?";
		REMOVE = "delete from WEBPORTALPAYMENTSESSLINE where WEBPORTALPAYMENTSESSLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEBPORTALPAYMENTSESSLINE where WEBPORTALPAYMENTSESSLINE_ID = ? for update";
	}

	@Override
	public List<WebPortalPaymentSessLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria, or a blank where clause, select every line.
		String where = sc == null ? null : getSQLWhere(sc);
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<WebPortalPaymentSessLine> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebPortalPaymentSessLine> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from WEBPORTALPAYMENTSESSLINE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by WEBPORTALPAYMENTSESSLINE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit parameters win over the criteria. loadAllForProcessPayments relies on this
			// by passing null criteria and one parameter.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID is read from column 1, and readDataIntoObject starts at column 2.
				WebPortalPaymentSessLine obj = new WebPortalPaymentSessLine(rs.getLong(1));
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

	/**
	 * Each reference column is read with getLong and then checked with wasNull. A null column
	 * therefore gives a null reference instead of an object with ID 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, WebPortalPaymentSessLine obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setWebPortalPaymentSession(rs.wasNull() ? null : new WebPortalPaymentSession(refID)); }
		{ long refID = rs.getLong(idx++); obj.setArTransation(rs.wasNull() ? null : new ARTransaction(refID)); }
		obj.setAmount(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WebPortalPaymentSessLine obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebPortalPaymentSessLine obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The row's fields replace the object's fields. A missing row has already thrown code
			// 1403.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * A null session or AR transaction is written as a null column. The markers shift as usual: on
	 * create the ID is marker 1, and on store the ID is marker 6.
	 */
	private long createOrStore(PreparedStatement stmt, WebPortalPaymentSessLine obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "WEBPORTALPAYMENTSESSLINE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getWebPortalPaymentSession() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getWebPortalPaymentSession().getID());
		}
		if (obj.getArTransation() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getArTransation().getID());
		}
		// The amount is stored as a double. Any rounding of the value happens before this point.
		stmt.setDouble(idx++, obj.getAmount());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		// A store that matches no row fails with code 1403. An insert's row count is not checked.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, WebPortalPaymentSessLine obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WebPortalPaymentSessLine obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown properties map to null. The audit columns have no property mapping.
		switch (property) {
			case "ID": return "WEBPORTALPAYMENTSESSLINE_ID";
			case "webPortalPaymentSession": return "WEBPORTALPAYMENTSESSION_ID";
			case "arTransation": return "ARTRANSATION_ID";
			case "amount": return "AMOUNT";
			default: return null;
		}
	}

	/** The lines of the session of the gateway's lookup key, with their session and AR transactions loaded. */
	public List<WebPortalPaymentSessLine> loadAllForProcessPayments(long transactionLookupKey) throws ServerArchipelException {
		// The lookup key is used directly as the session ID. The lines come back in line ID order.
		List<WebPortalPaymentSessLine> lines = getCollectionWhere("WEBPORTALPAYMENTSESSION_ID = ?", null, transactionLookupKey);
		// With no lines, nothing else is loaded. The session load is skipped, which avoids its
		// not-found error.
		if (lines.isEmpty()) {
			return lines;
		}
		// The session is loaded once and shared by every line.
		WebPortalPaymentSession session = new WebPortalPaymentSession(transactionLookupKey);
		Main.getBean(PDWebPortalPaymentSession.class).load(session);
		PDARTransaction pdARTransaction = Main.getBean(PDARTransaction.class);
		for (WebPortalPaymentSessLine line : lines) {
			line.setWebPortalPaymentSession(session);
			// Lines without an AR transaction keep a null reference and are skipped. Each one
			// present is loaded fully before its amount is copied onto it.
			if (line.getArTransation() != null) {
				pdARTransaction.load(line.getArTransation());
				// The part of the transaction's open amount that this session pays.
				line.getArTransation().setAmountOpenDifference(line.getAmount());
			}
		}
		return lines;
	}

}
