/*
 * Reads and writes UNIQUEORPACKSTERILE rows, which record the sterilization of a unique item as an
 * OR pack (run, cart, employee, time and stay) under the unique item's own ID. The constructor
 * fills the SQL strings the base class hands to create, store and loadInfo. bindColumns and
 * readColumns both follow SELECT's column order after the ID, which keeps inserts, updates and
 * reads aligned. Other queries list a run's items, copy each pack's stay from its unique item, and
 * check whether an item has a row.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.bl.plant.Employee;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link UniqueORPackSterile} objects (table UNIQUEORPACKSTERILE).
 */
@Repository
public class PDUniqueORPackSterile extends PersistenceDelegate<UniqueORPackSterile> {

	/**
	 * Column order matters here. readColumns reads positions 2 to 8 and select takes the ID from
	 * position 1, so a change here must be matched there and in bindColumns.
	 */
	private static final String SELECT = "select UNIQUEITEM_ID, STERILIZATIONRUN_ID, CART_ID, STERILIZATIONEMPLOYEE_ID, STERILIZATIONTIMESTAMP, STAY_ID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKSTERILE";

	public PDUniqueORPackSterile() {
		TABLENAME = "UNIQUEORPACKSTERILE";
		TABLENAME_ID = "UNIQUEITEM_ID";
		LOAD = SELECT + " where UNIQUEITEM_ID = ?";
		CREATE = "insert into UNIQUEORPACKSTERILE (UNIQUEITEM_ID, STERILIZATIONRUN_ID, CART_ID, STERILIZATIONEMPLOYEE_ID, STERILIZATIONTIMESTAMP, STAY_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		// The ID comes last here, so store binds the seven columns from index 1 and the ID at
		// index 8. CREATE puts the ID first, so its columns start at 2.
		STORE = "update UNIQUEORPACKSTERILE set STERILIZATIONRUN_ID = ?, CART_ID = ?, STERILIZATIONEMPLOYEE_ID = ?, STERILIZATIONTIMESTAMP = ?, STAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEORPACKSTERILE where UNIQUEITEM_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, UniqueORPackSterile obj, long sysUserID, int idx) throws SQLException {
		// Binding with Types.NUMERIC lets setObject write SQL NULL whenever idOf yields null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getSterilizationRun()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCart()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSterilizationEmployee()), Types.NUMERIC);
		stmt.setTimestamp(idx++, obj.getSterilizationTimestamp());
		stmt.setObject(idx++, DbUtils.idOf(obj.getStay()), Types.NUMERIC);
		// The audit columns always come from the caller's user ID and the clock at the time of
		// each write, never from the object's own fields.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Starting at 2 (create) it returns 9; starting at 1 (store) it returns 8, the index of
		// the ID in the where clause.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, UniqueORPackSterile obj) throws SQLException {
		// Column 1 is the ID, which the caller already holds: loadInfo binds it from the object
		// and select passes it to the constructor.
		int idx = 2;
		long sterilizationRunID = rs.getLong(idx++);
		// getLong gives 0 for SQL NULL, so wasNull is what tells an empty reference from ID 0. On
		// NULL the property is left as it was rather than cleared.
		if (!rs.wasNull()) {
			obj.setSterilizationRun(new SterilizationRun(sterilizationRunID));
		}
		long cartID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCart(new Cart(cartID));
		}
		long sterilizationEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSterilizationEmployee(new Employee(sterilizationEmployeeID));
		}
		obj.setSterilizationTimestamp(rs.getTimestamp(idx++));
		long stayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStay(new Stay(stayID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackSterile obj, long sysUserID) throws Exception {
		// a sterile pack row has the ID of its unique item
		long id = obj.getID();
		// No ID is generated here, so the caller must set the unique item's ID on the object
		// before create; that same ID is returned.
		stmt.setLong(1, id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackSterile obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this ID. This is raised as an SQLException with
		// vendor code 1403, as the other delegates here do.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackSterile obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as NoDataFoundException naming the ID, whereas store
				// signals it with an SQLException.
				throw new NoDataFoundException("UNIQUEORPACKSTERILE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UniqueORPackSterile> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// The criteria are passed on only when they produced a where clause, so empty criteria
		// bind nothing. Ordering by ID keeps the list stable.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by UNIQUEITEM_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<UniqueORPackSterile> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// The connection belongs to the current transaction and is not closed here; finally closes
		// only the result set and statement.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueORPackSterile> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters are numbered from 1 whatever the criteria bound, so a caller supplies
			// either criteria or parameters; getCollection passes only criteria.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueORPackSterile obj = new UniqueORPackSterile(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The unique items sterilized in the run. */
	public ArrayList<UniqueItem> getUniqueORPackSterileForSterilizationRun(long sterilizationRunID) throws ServerArchipelException {
		ArrayList<UniqueItem> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEORPACKSTERILE where STERILIZATIONRUN_ID = ? order by UNIQUEITEM_ID", sterilizationRunID)) {
			// Each item carries only its ID, and a run without rows gives an empty list.
			result.add(new UniqueItemNonPool(id));
		}
		return result;
	}

	/** Completes the run's packs: their stay becomes the stay of the run's unique items. */
	public void updateStatusPacks(long sterilizationRunID) throws ServerArchipelException {
		// The correlated subquery takes each pack's STAY_ID from its UNIQUEITEM row; a pack with
		// no matching unique item gets NULL.
		DbUtils.update("update UNIQUEORPACKSTERILE UOPS set STAY_ID = (select UI.STAY_ID from UNIQUEITEM UI where UI.UNIQUEITEM_ID = UOPS.UNIQUEITEM_ID)"
				+ " where UOPS.STERILIZATIONRUN_ID = ?", sterilizationRunID);
	}

	/** Whether the unique item was sterilized as a pack. */
	public boolean existUniqueORPackSterileForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKSTERILE where UNIQUEITEM_ID = ?", uniqueItemID) > 0;
	}
}
