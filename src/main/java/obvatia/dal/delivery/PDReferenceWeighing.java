/*
 * Stores and reads reference weighings in REFERENCEWEIGHING, each tying a customer and a weighing
 * category to a weighing date and a remark. The constructor fills the inherited statement strings.
 * create, store and loadInfo bind their prepared statements by position through bindColumns and
 * readColumns in SELECT's column order, and every write is stamped with the system user and the
 * current time. A separate count query tells whether a later weighing exists for the same customer
 * and category.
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
import obvatia.bl.delivery.ReferenceWeighing;
import obvatia.bl.product.WeighingCategory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link ReferenceWeighing} objects (table REFERENCEWEIGHING).
 */
@Repository
public class PDReferenceWeighing extends PersistenceDelegate<ReferenceWeighing> {

	/**
	 * Column 1 is the ID; readColumns reads the other six from index 2 in this order.
	 */
	private static final String SELECT = "select REFERENCEWEIGHING_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, WEIGHINGDATE, REMARK, SYSTEMUSER_ID, TIMESTAMP from REFERENCEWEIGHING";

	public PDReferenceWeighing() {
		TABLENAME = "REFERENCEWEIGHING";
		TABLENAME_ID = "REFERENCEWEIGHING_ID";
		LOAD = SELECT + " where REFERENCEWEIGHING_ID = ?";
		CREATE = "insert into REFERENCEWEIGHING (REFERENCEWEIGHING_ID, CUSTOMER_ID, WEIGHINGCATEGORY_ID, WEIGHINGDATE, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		// The ID is the last placeholder, at index 7, which bindColumns returns when it starts at
		// 1.
		STORE = "update REFERENCEWEIGHING set CUSTOMER_ID = ?, WEIGHINGCATEGORY_ID = ?, WEIGHINGDATE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REFERENCEWEIGHING_ID = ?";
		REMOVE = "delete from REFERENCEWEIGHING where REFERENCEWEIGHING_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, ReferenceWeighing obj, long sysUserID, int idx) throws SQLException {
		// The explicit Types.NUMERIC lets the ID from DbUtils.idOf be bound even when it is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getWeighingCategory()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getWeighingDate());
		stmt.setString(idx++, obj.getRemark());
		stmt.setLong(idx++, sysUserID);
		// Always the current time, not the object's timestamp.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, ReferenceWeighing obj) throws SQLException {
		int idx = 2;
		// getLong gives 0 for NULL, so wasNull decides whether the customer and category
		// references are set.
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long weighingCategoryID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWeighingCategory(new WeighingCategory(weighingCategoryID));
		}
		// Date and remark are taken as they come, so NULL columns give null.
		obj.setWeighingDate(rs.getDate(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, ReferenceWeighing obj, long sysUserID) throws Exception {
		// A fresh ID from getTableNextID is set on the object before binding, so the object and
		// the row share it.
		long id = getTableNextID(Transaction.getConnection(), "REFERENCEWEIGHING");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReferenceWeighing obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update of no row means the ID does not exist. It surfaces as an SQLException with
		// error code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReferenceWeighing obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// If the ID is missing, NoDataFoundException is thrown; only the result set is closed
			// here.
			if (!rs.next()) {
				throw new NoDataFoundException("REFERENCEWEIGHING " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ReferenceWeighing> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are bound only when they produced a where clause; rows are ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by REFERENCEWEIGHING_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<ReferenceWeighing> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<ReferenceWeighing> result = new ArrayList<>();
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
				ReferenceWeighing obj = new ReferenceWeighing(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer. If it returns without throwing, the rows read
			// so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Whether another reference weighing of the customer and weighing category has a later date. */
	public boolean existAnotherReferenceWeighingWithHigherDate(long customerID, long weighingCategoryID, Date weighingDate, long referenceWeighingID)
			throws ServerArchipelException {
		// Customer and category must both match, and only a strictly later date counts, so another
		// weighing on the same date gives false. The given ID is excluded so that a weighing is
		// never compared with itself.
		return DbUtils.queryLong(0, "select count(*) from REFERENCEWEIGHING where CUSTOMER_ID = ? and WEIGHINGCATEGORY_ID = ? and WEIGHINGDATE > ?"
				+ " and REFERENCEWEIGHING_ID <> ?", customerID, weighingCategoryID, weighingDate, referenceWeighingID) > 0;
	}
}
