/*
 * Maps Fabric objects to rows of FABRIC. The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE statements, and the overridden create, store and loadInfo bind values to statements
 * prepared from them. loadInfo and the list query both use read to fill an object from a row, so
 * LOAD and the collection select must keep the same column order. Lists come from getCollection,
 * which appends the criteria's where clause and has query bind it.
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
import obvatia.bl.product.Fabric;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for FABRIC. */
@Repository
public class PDFabric extends PersistenceDelegate<Fabric> {

	public PDFabric() {
		CREATE = "insert into FABRIC (FABRIC_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update FABRIC set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FABRIC_ID = ?";
		LOAD = "select FABRIC_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from FABRIC where FABRIC_ID = ?";
		REMOVE = "delete from FABRIC where FABRIC_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Fabric po, long sysUserID) throws Exception {
		// The new ID is taken from the table and set on the object before the insert, so the
		// object carries it even before its row is written; it is bound first to match FABRIC_ID
		// in CREATE.
		long id = getTableNextID(Transaction.getConnection(), "FABRIC");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Fabric po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// When no row was updated, no FABRIC row has this ID, and an SQLException with vendor code
		// 1403 is thrown instead of returning quietly.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Fabric po) throws Exception {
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
	 * Reads columns 2 to 4 only; loadInfo's object already has the ID, and query passes column 1
	 * to the constructor.
	 */
	private static void read(ResultSet rs, Fabric po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<Fabric> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, or when they give no where clause, every row is returned, ordered by
		// FABRIC_ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select FABRIC_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from FABRIC" + (where != null ? " where " + where : "") + " order by FABRIC_ID", sc);
	}

	/** The rows of a select of all columns of FABRIC (in the order of LOAD), the criteria bound when given. */
	private List<Fabric> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Fabric> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Extra params take the first placeholders, so the criteria's variables start
				// after them; getCollection passes none, so they start at 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Fabric po = new Fabric(rs.getLong(1));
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
