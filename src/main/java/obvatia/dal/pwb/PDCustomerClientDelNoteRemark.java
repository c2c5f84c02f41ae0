/*
 * Maps CUSTOMERCLIENTDELNOTEREMARK rows to CustomerClientDelNoteRemark objects through the
 * inherited PersistenceDelegate flow. The constructor fills the CREATE, STORE, LOAD and REMOVE
 * statements, and the overrides bind or read parameters in the exact column order of those
 * strings. loadInfo and query both use read, so a column change must touch the SQL, the binds and
 * read together. storeAll applies each remark's DB flag for one customer.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;
import obvatia.bl.pwb.CustomerClientDelNoteRemark;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for CUSTOMERCLIENTDELNOTEREMARK. */
@Repository
public class PDCustomerClientDelNoteRemark extends PersistenceDelegate<CustomerClientDelNoteRemark> {

	public PDCustomerClientDelNoteRemark() {
		CREATE = "insert into CUSTOMERCLIENTDELNOTEREMARK (CUSTOMERCLIENTDELNOTEREMARK_ID, CUSTOMER_ID, CLIENT_ID, REMARK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERCLIENTDELNOTEREMARK set CUSTOMER_ID = ?, CLIENT_ID = ?, REMARK = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERCLIENTDELNOTEREMARK_ID = ?";
		LOAD = "select CUSTOMERCLIENTDELNOTEREMARK_ID, CUSTOMER_ID, CLIENT_ID, REMARK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMERCLIENTDELNOTEREMARK_ID = ?";
		REMOVE = "delete from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMERCLIENTDELNOTEREMARK_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerClientDelNoteRemark po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID on the transaction's connection and is set on po
		// before binding, so the caller holds the ID after the insert.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERCLIENTDELNOTEREMARK");
		po.setID(id);
		// Argument order follows the CREATE column list, ending with the user and the current
		// server time as TIMESTAMP.
		DbUtils.bind(stmt, id,
			po.getCustomerID(),
			po.getClientID(),
			po.getRemark(),
			po.getStartDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerClientDelNoteRemark po, long sysUserID) throws Exception {
		// The key is bound last because STORE names CUSTOMERCLIENTDELNOTEREMARK_ID in its where
		// clause after the six set columns.
		DbUtils.bind(stmt,
			po.getCustomerID(),
			po.getClientID(),
			po.getRemark(),
			po.getStartDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID is not in the table; this is raised as an SQLException with
		// vendor code 1403 rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerClientDelNoteRemark po) throws Exception {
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

	/**
	 * Starts at column 2 because column 1, the ID, is already in po (loadInfo) or was used to
	 * construct it (query).
	 */
	private static void read(ResultSet rs, CustomerClientDelNoteRemark po) throws SQLException {
		po.setCustomerID(rs.getLong(2));
		po.setClientID(rs.getLong(3));
		po.setRemark(rs.getString(4));
		po.setStartDate(rs.getDate(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<CustomerClientDelNoteRemark> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select CUSTOMERCLIENTDELNOTEREMARK_ID, CUSTOMER_ID, CLIENT_ID, REMARK, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCLIENTDELNOTEREMARK" + (where != null ? " where " + where : "") + " order by CUSTOMERCLIENTDELNOTEREMARK_ID", sc);
	}

	/** The rows of a select of all columns of CUSTOMERCLIENTDELNOTEREMARK (in the order of LOAD), the criteria bound when given. */
	private List<CustomerClientDelNoteRemark> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CustomerClientDelNoteRemark> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Positional params fill indexes 1 to n, so the criteria variables start at n + 1;
			// with no params, as from getCollection, they start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CustomerClientDelNoteRemark po = new CustomerClientDelNoteRemark(rs.getLong(1));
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



	public void deleteCustomerClientDelNoteForOneCustomer(long custID, Date startdate) throws ServerArchipelException {
		DbUtils.update("delete from CUSTOMERCLIENTDELNOTEREMARK where CUSTOMER_ID = ? and STARTDATE = ?", custID, startdate);
	}

	public void storeAll(long id, List clientDelNoteRemarks) throws ServerArchipelException {
		// The remarks of the customer, inserted, updated or deleted as their DB flag says.
		for (Object o : clientDelNoteRemarks) {
			CustomerClientDelNoteRemark r = (CustomerClientDelNoteRemark) o;
			// Every remark, even one flagged for delete, gets customer id first; a flag other than
			// 'I', 'U' or 'D' leaves the row untouched.
			r.setCustomerID(id);
			if (r.getDbFlag() == 'I') {
				create(r);
			} else if (r.getDbFlag() == 'U') {
				store(r);
			} else if (r.getDbFlag() == 'D') {
				remove(r.getID());
			}
		}
	}
}
