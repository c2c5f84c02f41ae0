/*
 * Maps Activity objects to ACTIVITY rows. The constructor sets the four statement texts, and
 * create, store and loadInfo bind or read values in the column order of those texts. read fills
 * every field but the ID from columns 2-4 and serves both loadInfo and the query helper, so a
 * column change must be made in the statements, the selects and read together. Besides selection
 * by criteria, the class lists the activities of the products on given customers' product lists
 * for a business unit.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.product.Activity;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for ACTIVITY. */
@Repository
public class PDActivity extends PersistenceDelegate<Activity> {

	public PDActivity() {
		CREATE = "insert into ACTIVITY (ACTIVITY_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update ACTIVITY set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ACTIVITY_ID = ?";
		LOAD = "select ACTIVITY_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from ACTIVITY where ACTIVITY_ID = ?";
		REMOVE = "delete from ACTIVITY where ACTIVITY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Activity po, long sysUserID) throws Exception {
		// The ID is drawn before the insert and set on the object, and the timestamp is always the
		// current time, not the object's.
		long id = getTableNextID(Transaction.getConnection(), "ACTIVITY");
		po.setID(id);
		// Values are bound in CREATE's column order: ID, code, user, timestamp.
		DbUtils.bind(stmt, id,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Activity po, long sysUserID) throws Exception {
		// The ID is bound last, for STORE's where clause.
		DbUtils.bind(stmt,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID is not in the table, reported with vendor code 1403, the
		// same code loadInfo uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Activity po) throws Exception {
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

	private static void read(ResultSet rs, Activity po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<Activity> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that yield no where text, the whole table is read, ordered
		// by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select ACTIVITY_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from ACTIVITY" + (where != null ? " where " + where : "") + " order by ACTIVITY_ID", sc);
	}

	/** The rows of a select of all columns of ACTIVITY (in the order of LOAD), the criteria bound when given. */
	private List<Activity> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Activity> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria variables are bound after the positional params; with three params they
			// start at index 4.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Activity po = new Activity(rs.getLong(1));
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


	public List<Activity> getAllActivitiesForInternalProcessingBU(long businessUnitID, long minCustomerNumber, long maxCustomerNumber, int ssInternalBU) throws ServerArchipelException {
		// The activities of the products that customers in the number range have on their product lists for the business
		// unit: the renting business unit when the setting for internal business units is 1, else the customer's default one.
		String buColumn = ssInternalBU == 1 ? "PLPC.RENTBUSINESSUNIT_ID" : "C.DEFAULTBUSINESSUNIT_ID";
		// Reuses LOAD's column list by replacing its where text, so rows keep the layout read
		// expects; LOAD must keep that exact where text. The three values bind in order as
		// business unit, lowest and highest customer number, and between includes both ends.
		return query(LOAD.replace("where ACTIVITY_ID = ?", "where ACTIVITY_ID in (select PG.ACTIVITY_ID from PRODUCTLISTPERCUSTOMER PLPC "
				+ "join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID "
				+ "join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID where " + buColumn + " = ? and C.CUSTOMERNUMBER between ? and ?) order by CODE"),
				null, businessUnitID, minCustomerNumber, maxCustomerNumber);
	}
}
