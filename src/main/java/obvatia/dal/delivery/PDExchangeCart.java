/*
 * Maps exchange carts to and from rows of EXCHANGECART, and answers the delivery queries about
 * them. The base class runs the LOAD, CREATE, STORE and REMOVE statements set in the constructor
 * and hands each prepared statement to create, store or loadInfo, which fill its markers.
 * bindColumns and readColumns hold the column order of SELECT in one place for writing and
 * reading. Every list query goes through select, which takes its connection from
 * Transaction.getConnection() and closes its statement and result set before it returns.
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
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ExchangeCart} objects (table EXCHANGECART).
 */
@Repository
public class PDExchangeCart extends PersistenceDelegate<ExchangeCart> {

	/**
	 * readColumns reads from index 2 in this order and select takes the ID from index 1, so a new
	 * column must be added here, in CREATE, in STORE and in both helpers together.
	 */
	private static final String SELECT = "select EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from EXCHANGECART";

	public PDExchangeCart() {
		TABLENAME = "EXCHANGECART";
		TABLENAME_ID = "EXCHANGECART_ID";
		LOAD = SELECT + " where EXCHANGECART_ID = ?";
		// getParams(7) supplies the seven markers: the ID at index 1, then the six columns that
		// bindColumns fills from index 2.
		CREATE = "insert into EXCHANGECART (EXCHANGECART_ID, CONTAINER_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// The ID marker comes last here, so store binds the columns from index 1 and then the ID
		// at the index bindColumns returns.
		STORE = "update EXCHANGECART set CONTAINER_ID = ?, CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECART_ID = ?";
		REMOVE = "delete from EXCHANGECART where EXCHANGECART_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ExchangeCart obj, long sysUserID, int idx) throws SQLException {
		// setObject with Types.NUMERIC lets a null reference ID be written as SQL NULL, which
		// setLong cannot express.
		stmt.setObject(idx++, DbUtils.idOf(obj.getContainer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		// The flag is stored as Y or N; readColumns treats anything but Y, including NULL, as
		// inactive.
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The row always gets the current time, not the object's own timestamp, and the object
		// keeps its old timestamp until it is reloaded.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ExchangeCart obj) throws SQLException {
		// Index 1 is the ID, which the caller has already put into the object.
		int idx = 2;
		long containerID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull tells a missing reference from ID 0; on NULL the
		// reference is left as the object had it.
		if (!rs.wasNull()) {
			obj.setContainer(new Container(containerID));
		}
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		obj.setActive("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCart obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the caller gets it both from the
		// object and from the return value.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECART");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCart obj, long sysUserID) throws Exception {
		// Six columns bound from index 1 return idx 7, the marker of EXCHANGECART_ID in STORE.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID is not in the table; this is raised as an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCart obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An ID with no row raises NoDataFoundException rather than leaving the object
			// unfilled.
			if (!rs.next()) {
				throw new NoDataFoundException("EXCHANGECART " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ExchangeCart> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// getSQLWhere gives null when the criteria add no condition, and the criteria are then not
		// bound, since the statement has no markers for them.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by EXCHANGECART_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<ExchangeCart> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// Callers pass either criteria or positional parameters: the parameters always bind from
		// index 1, so using both would overwrite criteria markers.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExchangeCart> result = new ArrayList<>();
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
				// The ID from column 1 goes into the constructor; readColumns fills the rest.
				ExchangeCart obj = new ExchangeCart(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Any failure goes to ExceptionHandlerServer.handle; the finally block closes the
			// result set and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The customer's exchange carts. */
	public List<ExchangeCart> getExchangeCartsForCustomer(long customerID) throws ServerArchipelException {
		return select(SELECT + " where CUSTOMER_ID = ? order by EXCHANGECART_ID", null, customerID);
	}

	/** The exchange carts that the criteria select. */
	public List<ExchangeCart> getCollectionForExchangeCart(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** Whether the container is an exchange cart. */
	public boolean alreadyExistsExchangeCartForContainer(long containerID) throws ServerArchipelException {
		// Every row with the container counts, active or not, so one match is enough for true.
		return DbUtils.queryLong(0, "select count(*) from EXCHANGECART where CONTAINER_ID = ?", containerID) > 0;
	}

	/** The active exchange carts that the criteria select whose customer has an exchange cart schedule for the action (the day). */
	public List<ExchangeCart> getExchangeCartsForCustomerAndDay(SelectionCriteria sc, long exchangeCartAction) throws ServerArchipelException {
		List<ExchangeCart> result = new ArrayList<>();
		for (ExchangeCart ec : getCollection(sc)) {
			// isActive is tested first so inactive carts skip the schedule query; each active cart
			// costs one count query, with the action bound as DAY_ID.
			if (ec.isActive() && DbUtils.queryLong(0, "select count(*) from EXCHANGECARTSCHEDULE where EXCHANGECART_ID = ? and DAY_ID = ?", ec.getID(),
					exchangeCartAction) > 0) {
				result.add(ec);
			}
		}
		return result;
	}

	/** The number of the distribution point's exchange carts counted in, and (as number) scanned in, on the pick-up date within the stay. */
	public DTONumber getCountedInAndScannedInExchangeCartsForDistrPoint(long distributionPointID, Date pickupDate, int exchangeCartStay) throws ServerArchipelException {
		// counted counts joined rows, so a container scanned twice on the date and stay counts
		// twice, while scanned counts each container once. Example: container A scanned twice and
		// B once give counted 3 and scanned 2.
		long counted = DbUtils.queryLong(0, "select count(*) from EXCHANGECART EC, CONTAINERSCAN CS where CS.CONTAINER_ID = EC.CONTAINER_ID"
				+ " and EC.DISTRIBUTIONPOINT_ID = ? and CS.SCANDATE = ? and CS.STAY_ID = ?", distributionPointID, pickupDate, exchangeCartStay);
		long scanned = DbUtils.queryLong(0, "select count(distinct CS.CONTAINER_ID) from EXCHANGECART EC, CONTAINERSCAN CS where CS.CONTAINER_ID = EC.CONTAINER_ID"
				+ " and EC.DISTRIBUTIONPOINT_ID = ? and CS.SCANDATE = ? and CS.STAY_ID = ?", distributionPointID, pickupDate, exchangeCartStay);
		return new DTONumber(counted, scanned);
	}

	/** The active exchange carts that the criteria select that have a clean return not yet weighed. */
	public List<ExchangeCart> getExchangeCartsForCustomerAndDayCleanReturn(SelectionCriteria sc) throws ServerArchipelException {
		List<ExchangeCart> result = new ArrayList<>();
		for (ExchangeCart ec : getCollection(sc)) {
			// Only the active flag filters here; every other condition must come from the
			// criteria.
			if (ec.isActive()) {
				result.add(ec);
			}
		}
		return result;
	}
}
