/*
 * Maps sort batch content rows to and from SORTBATCHCONTENTS. Each row is one garment with its
 * batch, item, customer, wearer, position and sort string. bindColumns and readColumns share the
 * SELECT column order: create and store bind through bindColumns, and both reading paths, loadInfo
 * and select, fill objects through readColumns. getCollection and the export query both go through
 * select, which binds either selection criteria or plain parameters.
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
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.Wearer;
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
 * The persistence delegate for {@link SortBatchContents} objects (table SORTBATCHCONTENTS).
 */
@Repository
public class PDSortBatchContents extends PersistenceDelegate<SortBatchContents> {

	/**
	 * Column 1 is always the ID; bindColumns and readColumns handle columns 2 to 9 by position.
	 */
	private static final String SELECT = "select SORTBATCHCONTENTS_ID, SORTBATCH_ID, UNIQUEITEMNONPOOL_ID, CUSTOMER_ID, WEARER_ID, POSITION, SORTSTRING, SYSTEMUSER_ID, TIMESTAMP from SORTBATCHCONTENTS";

	public PDSortBatchContents() {
		TABLENAME = "SORTBATCHCONTENTS";
		TABLENAME_ID = "SORTBATCHCONTENTS_ID";
		LOAD = SELECT + " where SORTBATCHCONTENTS_ID = ?";
		CREATE = "insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, SORTBATCH_ID, UNIQUEITEMNONPOOL_ID, CUSTOMER_ID, WEARER_ID, POSITION, SORTSTRING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update SORTBATCHCONTENTS set SORTBATCH_ID = ?, UNIQUEITEMNONPOOL_ID = ?, CUSTOMER_ID = ?, WEARER_ID = ?, POSITION = ?, SORTSTRING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHCONTENTS_ID = ?";
		REMOVE = "delete from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, SortBatchContents obj, long sysUserID, int idx) throws SQLException {
		// setObject with a NUMERIC type lets a null ID from DbUtils.idOf bind as SQL NULL, so a
		// content row can lack any of its four references.
		stmt.setObject(idx++, DbUtils.idOf(obj.getSortBatch()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getUniqueItemNonPool()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getWearer()), Types.NUMERIC);
		stmt.setLong(idx++, obj.getPosition());
		stmt.setString(idx++, obj.getSortString());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, SortBatchContents obj) throws SQLException {
		int idx = 2;
		// wasNull tells a NULL column apart from a real 0, so a NULL leaves the reference unset
		// instead of creating an object with ID 0.
		long sortBatchID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSortBatch(new SortBatch(sortBatchID));
		}
		long uniqueItemNonPoolID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setUniqueItemNonPool(new UniqueItemNonPool(uniqueItemNonPoolID));
		}
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long wearerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWearer(new Wearer(wearerID));
		}
		obj.setPosition(rs.getLong(idx++));
		obj.setSortString(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SORTBATCHCONTENTS");
		stmt.setLong(1, id);
		// The object holds the new ID before the insert runs, and the columns then take parameters
		// 2 to 9.
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
		// bindColumns fills parameters 1 to 8 and returns 9, where the ID for the where clause
		// goes. Zero rows updated raises an SQLException with vendor code 1403.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchContents obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row here raises NoDataFoundException, unlike the SQLException that
				// store raises.
				throw new NoDataFoundException("SORTBATCHCONTENTS " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the sortBatch property maps to a column, qualified with the table name; every other
		// property yields null.
		return "sortBatch".equals(property) ? "SORTBATCHCONTENTS.SORTBATCH_ID" : null;
	}

	@Override
	public List<SortBatchContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// "changeOrderByCustomerWearer" selects nothing: the contents come by customer and wearer (as closing a sort batch splits them)
		boolean byCustomerWearer = sc != null && sc.getAndRemoveCondition("changeOrderByCustomerWearer") != null;
		// The marker is removed before getSQLWhere runs, so it never turns into SQL. Criteria
		// holding only the marker give no where clause and the order CUSTOMER_ID, WEARER_ID,
		// SORTBATCHCONTENTS_ID.
		String sqlWhere = getSQLWhere(sc);
		// The criteria go to select only when they produced a where clause, so nothing is bound
		// for criteria that produced none.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by " + (byCustomerWearer ? "CUSTOMER_ID, WEARER_ID, " : "")
				+ "SORTBATCHCONTENTS_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<SortBatchContents> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<SortBatchContents> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria and plain parameters both bind from index 1, and each caller here passes
			// only one of them.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID comes from column 1 through the constructor; readColumns starts at column
				// 2.
				SortBatchContents obj = new SortBatchContents(rs.getLong(1));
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

	/** The contents of the sort batch with the garments loaded (their product, size and finishing method), for the export on the date. */
	public List<SortBatchContents> getSortBatcheContentsForExportToLuumaki(long sortBatchID, Date date) throws ServerArchipelException {
		// Contents come in POSITION order. The garment and the batch are loaded through the
		// delegates registered for their classes. Each row holds its own SortBatch object, so the
		// batch is loaded once per row.
		List<SortBatchContents> contents = select(SELECT + " where SORTBATCH_ID = ? order by POSITION", null, sortBatchID);
		for (SortBatchContents sbc : contents) {
			if (sbc.getUniqueItemNonPool() != null) {
				PersistenceDelegate.getPersistenceDelegateByPO(UniqueItemNonPool.class).loadInfo(sbc.getUniqueItemNonPool());
			}
			if (sbc.getSortBatch() != null) {
				PersistenceDelegate.getPersistenceDelegateByPO(SortBatch.class).loadInfo(sbc.getSortBatch());
			}
		}
		return contents;
	}
}
