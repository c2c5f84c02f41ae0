/*
 * Maps exchange cart schedules, which link an exchange cart and a customer to a delivery scheme on
 * a day, to and from rows of EXCHANGECARTSCHEDULE, and answers which schemes and days are in use.
 * The base class runs the constructor's statements through create, store and loadInfo. bindColumns
 * and readColumns share the column order of SELECT; the schedule lists run through select, while
 * the scheme lookups query through DbUtils directly.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartSchedule;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ExchangeCartSchedule} objects (table EXCHANGECARTSCHEDULE).
 */
@Repository
public class PDExchangeCartSchedule extends PersistenceDelegate<ExchangeCartSchedule> {

	/**
	 * readColumns reads from index 2 in this order and select takes the ID from index 1, so all
	 * four places change together.
	 */
	private static final String SELECT = "select EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP from EXCHANGECARTSCHEDULE";

	public PDExchangeCartSchedule() {
		TABLENAME = "EXCHANGECARTSCHEDULE";
		TABLENAME_ID = "EXCHANGECARTSCHEDULE_ID";
		LOAD = SELECT + " where EXCHANGECARTSCHEDULE_ID = ?";
		// getParams(7) gives the ID marker and the six columns bound from index 2.
		CREATE = "insert into EXCHANGECARTSCHEDULE (EXCHANGECARTSCHEDULE_ID, EXCHANGECART_ID, CUSTOMER_ID, DELIVERYSCHEME_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update EXCHANGECARTSCHEDULE set EXCHANGECART_ID = ?, CUSTOMER_ID = ?, DELIVERYSCHEME_ID = ?, DAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTSCHEDULE_ID = ?";
		REMOVE = "delete from EXCHANGECARTSCHEDULE where EXCHANGECARTSCHEDULE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID, int idx) throws SQLException {
		// Types.NUMERIC lets each of the four reference IDs go in as SQL NULL when absent.
		stmt.setObject(idx++, DbUtils.idOf(obj.getExchangeCart()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryScheme()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDay()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The row gets the current time, not the object's timestamp.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ExchangeCartSchedule obj) throws SQLException {
		// Index 1 is the ID, already in the object.
		int idx = 2;
		long exchangeCartID = rs.getLong(idx++);
		// wasNull tells a NULL reference from ID 0; on NULL the reference is not set.
		if (!rs.wasNull()) {
			obj.setExchangeCart(new ExchangeCart(exchangeCartID));
		}
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long deliverySchemeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryScheme(new DeliveryScheme(deliverySchemeID));
		}
		long dayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDay(new Day(dayID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTSCHEDULE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartSchedule obj, long sysUserID) throws Exception {
		// Six columns bound from index 1 return idx 7, the ID marker in STORE.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID is not in the table, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartSchedule obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NoDataFoundException.
			if (!rs.next()) {
				throw new NoDataFoundException("EXCHANGECARTSCHEDULE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ExchangeCartSchedule> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// No condition makes getSQLWhere give null, and the criteria are then not bound.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by EXCHANGECARTSCHEDULE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<ExchangeCartSchedule> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// Parameters bind from index 1, so callers give criteria or parameters, not both.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExchangeCartSchedule> result = new ArrayList<>();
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
				ExchangeCartSchedule obj = new ExchangeCartSchedule(rs.getLong(1));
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

	/** The delivery schemes of the customer's exchange cart schedules on the day. */
	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException {
		List<DeliveryScheme> result = new ArrayList<>();
		// distinct leaves one entry per scheme even when the customer has it for several carts on
		// the day; the DeliveryScheme objects carry only their IDs.
		for (Long id : DbUtils.queryLongs("select distinct DELIVERYSCHEME_ID from EXCHANGECARTSCHEDULE where DAY_ID = ? and CUSTOMER_ID = ?", dayID, customerID)) {
			result.add(new DeliveryScheme(id));
		}
		return result;
	}

	/** The schedules of the exchange cart for the customer. */
	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
		// Ordered by DAY_ID rather than by ID, so the schedules come back in day order.
		return select(SELECT + " where EXCHANGECART_ID = ? and CUSTOMER_ID = ? order by DAY_ID", null, exchangeCartID, customerID);
	}

	/** Whether the customer's exchange cart schedules use the delivery scheme. */
	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeID, long customerID) throws ServerArchipelException {
		// One schedule of the customer with the scheme is enough for true.
		return DbUtils.queryLong(0, "select count(*) from EXCHANGECARTSCHEDULE where DELIVERYSCHEME_ID = ? and CUSTOMER_ID = ?", deliverySchemeID, customerID) > 0;
	}
}
