/*
 * Maps OutOfServiceProduct objects to OUTOFSERVICEPRODUCT rows, whose only columns besides the key
 * are the system user and the timestamp. The constructor sets the inherited statements. create and
 * store bind the user and the current time, and loadInfo reads one row by ID. getCollection lists
 * rows through the private query, which shares read with loadInfo.
 */
package obvatia.dal.product;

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
import obvatia.bl.product.OutOfServiceProduct;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for OUTOFSERVICEPRODUCT. */
@Repository
public class PDOutOfServiceProduct extends PersistenceDelegate<OutOfServiceProduct> {

	/**
	 * The three columns appear in the same order in every statement, and the binds and read depend
	 * on that order.
	 */
	public PDOutOfServiceProduct() {
		CREATE = "insert into OUTOFSERVICEPRODUCT (OUTOFSERVICEPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update OUTOFSERVICEPRODUCT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where OUTOFSERVICEPRODUCT_ID = ?";
		LOAD = "select OUTOFSERVICEPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ?";
		REMOVE = "delete from OUTOFSERVICEPRODUCT where OUTOFSERVICEPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, OutOfServiceProduct po, long sysUserID) throws Exception {
		// The key is taken from getTableNextID and set on po first, so the object holds the ID
		// that gets inserted.
		long id = getTableNextID(Transaction.getConnection(), "OUTOFSERVICEPRODUCT");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OutOfServiceProduct po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// A zero update count means no row has this ID; it is raised as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OutOfServiceProduct po) throws Exception {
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
	 * Column 1 is skipped because the ID is already on po; a null SYSTEMUSER_ID reads as 0.
	 */
	private static void read(ResultSet rs, OutOfServiceProduct po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<OutOfServiceProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria select every row, sorted by key.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select OUTOFSERVICEPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from OUTOFSERVICEPRODUCT" + (where != null ? " where " + where : "") + " order by OUTOFSERVICEPRODUCT_ID", sc);
	}

	/** The rows of a select of all columns of OUTOFSERVICEPRODUCT (in the order of LOAD), the criteria bound when given. */
	private List<OutOfServiceProduct> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<OutOfServiceProduct> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria values are bound after any positional params, starting at params.length +
			// 1; getCollection passes none, so they begin at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				OutOfServiceProduct po = new OutOfServiceProduct(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer. If it returns, the partial list is returned,
			// and both resources are still closed.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


}
