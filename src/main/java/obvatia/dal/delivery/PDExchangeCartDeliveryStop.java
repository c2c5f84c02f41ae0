/*
 * Maps exchange cart delivery stops, which tie an exchange cart to a stop on a delivery date with
 * a withdrawn flag, to and from rows of EXCHANGECARTDELIVERYSTOP. The base class runs the
 * statements set in the constructor through create, store and loadInfo. bindColumns and
 * readColumns hold the column order of SELECT, and getCollection reads through select.
 */
package obvatia.dal.delivery;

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
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartDeliveryStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ExchangeCartDeliveryStop} objects (table EXCHANGECARTDELIVERYSTOP).
 */
@Repository
public class PDExchangeCartDeliveryStop extends PersistenceDelegate<ExchangeCartDeliveryStop> {

	/**
	 * readColumns reads from index 2 in this order and select takes the ID from index 1.
	 */
	private static final String SELECT = "select EXCHANGECARTDELIVERYSTOP_ID, EXCHANGECART_ID, STOP_ID, DELIVERYDATE, WITHDRAWN, SYSTEMUSER_ID, TIMESTAMP from EXCHANGECARTDELIVERYSTOP";

	public PDExchangeCartDeliveryStop() {
		TABLENAME = "EXCHANGECARTDELIVERYSTOP";
		TABLENAME_ID = "EXCHANGECARTDELIVERYSTOP_ID";
		LOAD = SELECT + " where EXCHANGECARTDELIVERYSTOP_ID = ?";
		// getParams(7) gives the ID marker and the six columns bound from index 2.
		CREATE = "insert into EXCHANGECARTDELIVERYSTOP (EXCHANGECARTDELIVERYSTOP_ID, EXCHANGECART_ID, STOP_ID, DELIVERYDATE, WITHDRAWN, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update EXCHANGECARTDELIVERYSTOP set EXCHANGECART_ID = ?, STOP_ID = ?, DELIVERYDATE = ?, WITHDRAWN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTDELIVERYSTOP_ID = ?";
		REMOVE = "delete from EXCHANGECARTDELIVERYSTOP where EXCHANGECARTDELIVERYSTOP_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID, int idx) throws SQLException {
		// Types.NUMERIC lets a null reference ID become SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getExchangeCart()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getStop()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getDeliveryDate());
		// Withdrawn is stored as Y or N; any other stored value reads back as false.
		stmt.setString(idx++, obj.isWithdrawn() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// Always the current time, not the object's timestamp.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ExchangeCartDeliveryStop obj) throws SQLException {
		// Index 1 is the ID, already in the object.
		int idx = 2;
		long exchangeCartID = rs.getLong(idx++);
		// wasNull tells a NULL reference from ID 0; on NULL the reference is not set.
		if (!rs.wasNull()) {
			obj.setExchangeCart(new ExchangeCart(exchangeCartID));
		}
		long stopID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStop(new Stop(stopID));
		}
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setWithdrawn("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTDELIVERYSTOP");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartDeliveryStop obj, long sysUserID) throws Exception {
		// Six columns bound from index 1 return idx 7, the ID marker in STORE.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID is not in the table, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartDeliveryStop obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NoDataFoundException.
			if (!rs.next()) {
				throw new NoDataFoundException("EXCHANGECARTDELIVERYSTOP " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ExchangeCartDeliveryStop> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// No condition makes getSQLWhere give null, and the criteria are then not bound.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by EXCHANGECARTDELIVERYSTOP_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<ExchangeCartDeliveryStop> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// Parameters bind from index 1, so callers give criteria or parameters, not both.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExchangeCartDeliveryStop> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ExchangeCartDeliveryStop obj = new ExchangeCartDeliveryStop(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; the finally closes the result set and
			// statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
