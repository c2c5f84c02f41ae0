/*
 * Maps each UniqueItemFabricCharge to one row of UNIQUEITEMFABRICCHARGE, using the SQL strings the
 * constructor fills into the inherited CREATE, STORE, LOAD and REMOVE. create and store write the
 * five FIELDS columns through bind. loadInfo, query and the two finders read them back through
 * read, so both helpers must follow the column order of FIELDS. Every lookup of several rows goes
 * through query, which binds any selection criteria before its own parameters. Statements run on
 * the connection held by Transaction.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemFabricCharge;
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

/** Persistence for UNIQUEITEMFABRICCHARGE: which fabric charge (FABRICCHARGE_ID) a unique item (UNIQUEITEM_ID, ragged or not) was made of. */
@Repository
public class PDUniqueItemFabricCharge extends PersistenceDelegate<UniqueItemFabricCharge> {

	/**
	 * The column order here is the order in which bind writes and read reads, so a new column must
	 * be added to all three in the same place.
	 */
	static final String FIELDS = "UNIQUEITEM_ID, FABRICCHARGE_ID, RAGGED, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemFabricCharge() {
		// Six placeholders: the generated primary key first, then the five FIELDS columns.
		CREATE = "insert into UNIQUEITEMFABRICCHARGE (UNIQUEITEMFABRICCHARGE_ID, " + FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update UNIQUEITEMFABRICCHARGE set UNIQUEITEM_ID = ?, FABRICCHARGE_ID = ?, RAGGED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMFABRICCHARGE_ID = ?";
		LOAD = "select UNIQUEITEMFABRICCHARGE_ID, " + FIELDS + " from UNIQUEITEMFABRICCHARGE where UNIQUEITEMFABRICCHARGE_ID = ?";
		REMOVE = "delete from UNIQUEITEMFABRICCHARGE where UNIQUEITEMFABRICCHARGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFabricCharge po, long sysUserID) throws Exception {
		// The new key comes from getTableNextID before the insert, so the object learns its ID
		// without reading anything back from the database.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMFABRICCHARGE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The ID is set only after executeUpdate returns, so a failed insert leaves the object
		// without the new ID.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFabricCharge po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// No row updated means the ID no longer exists, so this is reported as an SQLException
		// carrying vendor code 1403 rather than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the FIELDS values from idx on and returns the next free index, so that create can
	 * start at 2 and store can put the ID at 6. SYSTEMUSER_ID and TIMESTAMP come from the caller
	 * and the clock, not from the object.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemFabricCharge po, long sysUserID) throws SQLException {
		stmt.setLong(idx++, po.getUniqueItemID());
		stmt.setLong(idx++, po.getFabricChargeID());
		stmt.setString(idx++, po.isRagged() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItemFabricCharge po) throws SQLException {
		po.setUniqueItemID(rs.getLong(idx++));
		po.setFabricChargeID(rs.getLong(idx++));
		// Only "Y" reads as ragged; "N", any other text and null all read as false.
		po.setRagged("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFabricCharge po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which the object already holds, so reading starts at 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UniqueItemFabricCharge> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select UNIQUEITEMFABRICCHARGE_ID, " + FIELDS + " from UNIQUEITEMFABRICCHARGE" + (where == null ? "" : " where " + where) + " order by UNIQUEITEMFABRICCHARGE_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueItemFabricCharge> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueItemFabricCharge> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take the first placeholders. For example, with two conditions they
			// fill 1 and 2, and the extra params start at 3. Without criteria, the params start at
			// 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemFabricCharge po = new UniqueItemFabricCharge(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure goes to the handler, and if the handler returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Whether a unique item was made of the fabric charge. */
	public boolean isFabricChargeUsedOnUniqueItem(long fabricChargeID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFABRICCHARGE where FABRICCHARGE_ID = ?", fabricChargeID) > 0;
	}

	/** The fabric charges of the item (of the ragged item when rag is true). */
	public List<UniqueItemFabricCharge> getUniqueItemFabricCharge(long uniqueItemID, boolean rag) throws ServerArchipelException {
		// No criteria are passed, so uniqueItemID binds to placeholder 1 and the Y/N flag to
		// placeholder 2.
		return query("select UNIQUEITEMFABRICCHARGE_ID, " + FIELDS + " from UNIQUEITEMFABRICCHARGE where UNIQUEITEM_ID = ? and RAGGED = ? order by UNIQUEITEMFABRICCHARGE_ID",
				null, uniqueItemID, rag ? "Y" : "N");
	}
}
