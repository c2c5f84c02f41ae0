/*
 * Persists the detail rows of an employee function authorisation definition, each linking an
 * optional currency to its parent definition, with audit columns. create takes a key from
 * getTableNextID and sets it on the object before binding, while store and loadInfo use the
 * object's existing ID. The private read maps LOAD's column order. It serves both single loads and
 * the criteria query that getCollection runs through query.
 */
package obvatia.dal.plant;

import obvatia.bl.customer.Currency;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.plant.EmployeeFunctionAuthDefDet;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for EMPLOYEEFUNCTIONAUTHDEFDET. */
@Repository
public class PDEmployeeFunctionAuthDefDet extends PersistenceDelegate<EmployeeFunctionAuthDefDet> {

	public PDEmployeeFunctionAuthDefDet() {
		CREATE = "insert into EMPLOYEEFUNCTIONAUTHDEFDET (EMPLOYEEFUNCTIONAUTHDEFDET_ID, CURRENCY_ID, EMPLOYEEFUNCTIONAUTHDEF_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update EMPLOYEEFUNCTIONAUTHDEFDET set CURRENCY_ID = ?, EMPLOYEEFUNCTIONAUTHDEF_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ?";
		LOAD = "select EMPLOYEEFUNCTIONAUTHDEFDET_ID, CURRENCY_ID, EMPLOYEEFUNCTIONAUTHDEF_ID, SYSTEMUSER_ID, TIMESTAMP from EMPLOYEEFUNCTIONAUTHDEFDET where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ?";
		REMOVE = "delete from EMPLOYEEFUNCTIONAUTHDEFDET where EMPLOYEEFUNCTIONAUTHDEFDET_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, EmployeeFunctionAuthDefDet po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "EMPLOYEEFUNCTIONAUTHDEFDET");
		po.setID(id);
		// A missing currency is bound as null instead of dereferencing it, and the parent
		// definition ID is bound as given. The order matches CREATE.
		DbUtils.bind(stmt, id,
			po.getCurrency() != null ? (Object) po.getCurrency().getID() : null,
			po.getEmployeeFunctionAuthDefID(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmployeeFunctionAuthDefDet po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCurrency() != null ? (Object) po.getCurrency().getID() : null,
			po.getEmployeeFunctionAuthDefID(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID is unknown, and it is reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmployeeFunctionAuthDefDet po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises the same SQLException as in store, so loading an absent ID
			// surfaces as an error.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, EmployeeFunctionAuthDefDet po) throws SQLException {
		// getLong returns 0 for SQL NULL, so getObject is checked first to tell "no currency"
		// apart from currency 0.
		po.setCurrency(rs.getObject(2) != null ? new Currency(rs.getLong(2)) : null);
		// The parent ID is read with getLong, so a NULL would arrive as 0.
		po.setEmployeeFunctionAuthDefID(rs.getLong(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<EmployeeFunctionAuthDefDet> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null sc, or one that gives no clause, selects every detail row ordered by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select EMPLOYEEFUNCTIONAUTHDEFDET_ID, CURRENCY_ID, EMPLOYEEFUNCTIONAUTHDEF_ID, SYSTEMUSER_ID, TIMESTAMP from EMPLOYEEFUNCTIONAUTHDEFDET" + (where != null ? " where " + where : "") + " order by EMPLOYEEFUNCTIONAUTHDEFDET_ID", sc);
	}

	/** The rows of a select of all columns of EMPLOYEEFUNCTIONAUTHDEFDET (in the order of LOAD), the criteria bound when given. */
	private List<EmployeeFunctionAuthDefDet> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<EmployeeFunctionAuthDefDet> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// With no params, criteria variables bind from index 1. The clause is computed again
			// and must match the one placed in the SQL.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				EmployeeFunctionAuthDefDet po = new EmployeeFunctionAuthDefDet(rs.getLong(1));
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



}
