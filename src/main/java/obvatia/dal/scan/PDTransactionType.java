/*
 * Loads and saves transaction types in table TRANSACTIONTYPE, each made of an id, a description
 * and audit columns. FIELDS fixes one column order that the insert, update and select text all
 * follow. The private bind writes that order and the package-level read reads it back, so both
 * must change together with FIELDS. getCollection builds a filtered, id-ordered select and passes
 * it to query. query binds the criteria values and any extra parameters and turns each row into an
 * object.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.TransactionType;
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

/** Persistence for TRANSACTIONTYPE: the kinds of scan transaction; REWASH, ISSUE and STOCKINVENTORY mark the types that the scan queries look for. */
@Repository
public class PDTransactionType extends PersistenceDelegate<TransactionType> {

	/**
	 * Package-private so other delegates in this package can put these columns into their own
	 * selects and read them with read.
	 */
	static final String FIELDS = "DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

	public PDTransactionType() {
		// Four placeholders: the id first, then the three FIELDS columns.
		CREATE = "insert into TRANSACTIONTYPE (TRANSACTIONTYPE_ID, " + FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update TRANSACTIONTYPE set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRANSACTIONTYPE_ID = ?";
		LOAD = "select TRANSACTIONTYPE_ID, " + FIELDS + " from TRANSACTIONTYPE where TRANSACTIONTYPE_ID = ?";
		REMOVE = "delete from TRANSACTIONTYPE where TRANSACTIONTYPE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, TransactionType po, long sysUserID) throws Exception {
		// The new id comes from the transaction's connection, so it is drawn inside the same
		// transaction as the insert.
		long id = getTableNextID(Transaction.getConnection(), "TRANSACTIONTYPE");
		stmt.setLong(1, id);
		// Parameter 1 holds the id, so the FIELDS values start at 2.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id is set on the object only after the insert ran without an exception.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TransactionType po, long sysUserID) throws Exception {
		// Binding from 1 fills parameters 1 to 3 and returns 4, which is the WHERE id placeholder.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// A zero update count means no row has this id, and it is reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Returns the next free parameter index, for example 2 in and 5 out. The timestamp is always
	 * the current server time, never a value from the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, TransactionType po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getDescription());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, TransactionType po) throws SQLException {
		po.setDescription(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TransactionType po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starts at column 2 because LOAD puts the id in column 1.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<TransactionType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null WHERE selects every transaction type.
		String where = getSQLWhere(sc);
		return query("select TRANSACTIONTYPE_ID, " + FIELDS + " from TRANSACTIONTYPE" + (where == null ? "" : " where " + where) + " order by TRANSACTIONTYPE_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<TransactionType> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<TransactionType> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// The criteria values are bound only when a WHERE clause exists, which is the same
			// test that decides whether getCollection adds one. Criteria placeholders come first
			// in the SQL. With 2 conditions, params go to indexes 3, 4 and so on.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TransactionType po = new TransactionType(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
