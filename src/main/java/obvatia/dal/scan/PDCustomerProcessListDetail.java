/*
 * Maps CUSTOMERPROCESSLISTDETAIL rows, each linking one customer process list to one batch job
 * content, to CustomerProcessListDetail objects. The statements, create, store and loadInfo rely
 * on bind and read, which follow FIELDS in order. Every list read goes through query, which binds
 * the criteria values before any extra params. The second getCollection adds a batch job filter as
 * such an extra param.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.CustomerProcessList;
import obvatia.bl.scan.CustomerProcessListDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for CUSTOMERPROCESSLISTDETAIL: the batch job contents on a customer process list. */
@Repository
public class PDCustomerProcessListDetail extends PersistenceDelegate<CustomerProcessListDetail> {

	/**
	 * Both link columns come first, then user and timestamp; the statements, bind and read depend
	 * on this order, and the id is kept apart.
	 */
	static final String FIELDS = "CUSTOMERPROCESSLIST_ID, BATCHJOBCONTENT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDCustomerProcessListDetail() {
		// Five placeholders: the id and the four FIELDS columns.
		CREATE = "insert into CUSTOMERPROCESSLISTDETAIL (CUSTOMERPROCESSLISTDETAIL_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CUSTOMERPROCESSLISTDETAIL set CUSTOMERPROCESSLIST_ID = ?, BATCHJOBCONTENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERPROCESSLISTDETAIL_ID = ?";
		LOAD = "select CUSTOMERPROCESSLISTDETAIL_ID, " + FIELDS + " from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?";
		REMOVE = "delete from CUSTOMERPROCESSLISTDETAIL where CUSTOMERPROCESSLISTDETAIL_ID = ?";
	}

	/**
	 * The id comes from getTableNextID and is set on the object only after executeUpdate returns.
	 */
	@Override
	public long create(PreparedStatement stmt, CustomerProcessListDetail po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERPROCESSLISTDETAIL");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerProcessListDetail po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// Zero updated rows means no row has the object's id; this is reported as an SQLException
		// with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Links are bound through DbUtils.idOf with setObject; user and timestamp come from sysUserID
	 * and the current time, not from the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, CustomerProcessListDetail po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomerProcessList()));
		stmt.setObject(idx++, DbUtils.idOf(po.getBatchJobContent()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, CustomerProcessListDetail po) throws SQLException {
		// wasNull must follow each getLong, since a NULL link column reads as 0; a NULL becomes a
		// null link, and any other value becomes an object holding only that id.
		long customerProcessListID = rs.getLong(idx++);
		po.setCustomerProcessList(rs.wasNull() ? null : new CustomerProcessList(customerProcessListID));
		long batchJobContentID = rs.getLong(idx++);
		po.setBatchJobContent(rs.wasNull() ? null : new BatchJobContent(batchJobContentID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerProcessListDetail po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing id fails with the same 1403 SQLException as store.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CustomerProcessListDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null where means no criteria and selects the whole table, ordered by id.
		String where = getSQLWhere(sc);
		return query("select CUSTOMERPROCESSLISTDETAIL_ID, " + FIELDS + " from CUSTOMERPROCESSLISTDETAIL" + (where == null ? "" : " where " + where) + " order by CUSTOMERPROCESSLISTDETAIL_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<CustomerProcessListDetail> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CustomerProcessListDetail> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// With criteria, their values take placeholders 1 to getNoConditions and params
			// follow; without criteria, params start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerProcessListDetail po = new CustomerProcessListDetail(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list read so far is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The details of the criteria whose batch job content belongs to the batch job. */
	public List<CustomerProcessListDetail> getCollection(SelectionCriteria sc, long batchJobID) throws ServerArchipelException {
		// The batch job id is the single extra param, so it lands after the criteria values: with
		// two conditions it is bound at 3. Without criteria, the where holds only the subquery on
		// BATCHJOBCONTENT.
		String where = getSQLWhere(sc);
		// The criteria's values are bound first, so their clause comes first.
		return query("select CUSTOMERPROCESSLISTDETAIL_ID, " + FIELDS + " from CUSTOMERPROCESSLISTDETAIL where " + (where == null ? "" : where + " and ")
				+ "BATCHJOBCONTENT_ID in (select BATCHJOBCONTENT_ID from BATCHJOBCONTENT where BATCHJOB_ID = ?) order by CUSTOMERPROCESSLISTDETAIL_ID", sc, batchJobID);
	}
}
