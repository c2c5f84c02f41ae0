/*
 * Maps exchange cart cycles, each holding a product with its size definition, finishing method and
 * quantity for an exchange cart, to and from rows of EXCHANGECARTCYCLE. The base class runs the
 * statements set in the constructor and calls create, store and loadInfo to fill their markers.
 * bindColumns and readColumns share the column order of SELECT, and every list query goes through
 * select.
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
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ExchangeCartCycle} objects (table EXCHANGECARTCYCLE).
 */
@Repository
public class PDExchangeCartCycle extends PersistenceDelegate<ExchangeCartCycle> {

	/**
	 * readColumns reads from index 2 in this order and select takes the ID from index 1, so
	 * columns change here, in CREATE, in STORE and in both helpers at once.
	 */
	private static final String SELECT = "select EXCHANGECARTCYCLE_ID, EXCHANGECART_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from EXCHANGECARTCYCLE";

	public PDExchangeCartCycle() {
		TABLENAME = "EXCHANGECARTCYCLE";
		TABLENAME_ID = "EXCHANGECARTCYCLE_ID";
		LOAD = SELECT + " where EXCHANGECARTCYCLE_ID = ?";
		// getParams(8) gives the ID marker plus the seven columns that bindColumns fills from
		// index 2.
		CREATE = "insert into EXCHANGECARTCYCLE (EXCHANGECARTCYCLE_ID, EXCHANGECART_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update EXCHANGECARTCYCLE set EXCHANGECART_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EXCHANGECARTCYCLE_ID = ?";
		REMOVE = "delete from EXCHANGECARTCYCLE where EXCHANGECARTCYCLE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID, int idx) throws SQLException {
		// Types.NUMERIC lets a null reference ID go in as SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getExchangeCart()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinition()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		// Quantity is always written as a number, and readColumns reads a NULL quantity back as 0.
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, sysUserID);
		// The row always gets the current time; the object's timestamp is not updated.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ExchangeCartCycle obj) throws SQLException {
		// Column 1 is the ID, already in the object.
		int idx = 2;
		long exchangeCartID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull tells a missing reference from ID 0; on NULL the
		// reference is left untouched.
		if (!rs.wasNull()) {
			obj.setExchangeCart(new ExchangeCart(exchangeCartID));
		}
		long productID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		obj.setQuantity(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "EXCHANGECARTCYCLE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ExchangeCartCycle obj, long sysUserID) throws Exception {
		// Seven columns bound from index 1 return idx 8, the marker of EXCHANGECARTCYCLE_ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the ID is not in the table, reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ExchangeCartCycle obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NoDataFoundException.
			if (!rs.next()) {
				throw new NoDataFoundException("EXCHANGECARTCYCLE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// The statement is the caller's; only the result set is closed.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ExchangeCartCycle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no condition getSQLWhere gives null and the criteria are not bound.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by EXCHANGECARTCYCLE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<ExchangeCartCycle> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// Parameters bind from index 1, so callers give criteria or parameters, not both.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ExchangeCartCycle> result = new ArrayList<>();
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
				ExchangeCartCycle obj = new ExchangeCartCycle(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; the result set and statement are
			// closed in finally.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The products that the exchange carts of the container carry. */
	public List<ExchangeCartCycle> getProductsLinkedToExchangeCart(long containerID) throws ServerArchipelException {
		// The subquery matches every exchange cart of the container, so the cycles of several
		// carts on one container come back together, ordered by cycle ID.
		return select(SELECT + " where EXCHANGECART_ID in (select EC.EXCHANGECART_ID from EXCHANGECART EC where EC.CONTAINER_ID = ?) order by EXCHANGECARTCYCLE_ID",
				null, containerID);
	}
}
