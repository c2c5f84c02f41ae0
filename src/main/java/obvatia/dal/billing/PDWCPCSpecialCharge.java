/*
 * Stores the special charge links of a weighing category per customer as child rows under the
 * PDPOChild base class. The base class receives the insert, update and delete SQL and passes in
 * the parent's ID on create and store. Reads go through getRows, which turns generic row arrays
 * into objects. A special charge is kept only as a reference holding its ID.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persists the special charges of a weighing category of a customer (WCPCSPECIALCHARGE), children of
 * WEIGHINGCATEGPERCUSTOMER.
 */
@Repository
public class PDWCPCSpecialCharge extends PDPOChild<WCPCSpecialCharge> {

	/**
	 * The column order here is the order that getRows reads by array index, 0 to 5.
	 */
	private static final String SELECT = "select WCPCSPECIALCHARGE_ID, WEIGHINGCATEGPERCUSTOMER_ID, SPECIALCHARGE_ID, DBFLAG, SYSTEMUSER_ID, TIMESTAMP from WCPCSPECIALCHARGE ";

	public PDWCPCSpecialCharge() {
		// There are six insert markers: ID, parent ID, special charge, flag, user, timestamp. The
		// update binds the parent at 1, the fields at 2 to 5, and the ID at 6.
		super("insert into WCPCSPECIALCHARGE (WCPCSPECIALCHARGE_ID, WEIGHINGCATEGPERCUSTOMER_ID, SPECIALCHARGE_ID, DBFLAG, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update WCPCSPECIALCHARGE set WEIGHINGCATEGPERCUSTOMER_ID = ?, SPECIALCHARGE_ID = ?, DBFLAG = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WCPCSPECIALCHARGE_ID = ?",
				"delete from WCPCSPECIALCHARGE where WCPCSPECIALCHARGE_ID = ?");
		// Deletes every child of one parent by the parent's ID.
		REMOVE_ALL = "delete from WCPCSPECIALCHARGE where WEIGHINGCATEGPERCUSTOMER_ID = ?";
		LOAD = SELECT + "where WCPCSPECIALCHARGE_ID = ?";
		TABLENAME = "WCPCSPECIALCHARGE";
		TABLENAME_ID = "WCPCSPECIALCHARGE_ID";
	}

	/** The parent is not kept on the child: it is the weighing category that the rows are stored for. */
	@Override
	protected long getParentID(PersistentObject po) {
		try {
			// The parent ID is looked up from the stored row. If there is no row, -1 is the
			// fallback.
			return DbUtils.queryLong(-1, "select WEIGHINGCATEGPERCUSTOMER_ID from WCPCSPECIALCHARGE where WCPCSPECIALCHARGE_ID = ?", po.getID());
		} catch (ServerArchipelException e) {
			// A lookup failure is not propagated. The caller gets -1, just as for a missing row.
			return -1;
		}
	}

	private int bind(PreparedStatement stmt, WCPCSpecialCharge po, long sysUserID, int index) throws SQLException {
		// A child without a special charge is stored with a null column rather than an ID.
		if (po.getSpecialCharge() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, po.getSpecialCharge().getID());
		}
		stmt.setString(index++, String.valueOf(po.getDbFlag()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, WCPCSpecialCharge po, long sysUserID) throws Exception {
		// Create always draws a new ID from the table, even if the object already has one.
		long id = getTableNextID(Transaction.getConnection(), "WCPCSPECIALCHARGE");
		stmt.setLong(1, id);
		// The parent ID comes from the caller, not from the object.
		stmt.setLong(2, parentID);
		bind(stmt, po, sysUserID, 3);
		stmt.execute();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, WCPCSpecialCharge po, long sysUserID) throws Exception {
		// The update's markers start with the parent ID, so a store can move the row to another
		// parent.
		stmt.setLong(1, parentID);
		int index = bind(stmt, po, sysUserID, 2);
		// bind returns the next free marker, here 6, which takes the ID for the where clause. Zero
		// updated rows throws code 1403.
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void load(WCPCSpecialCharge po) throws ServerArchipelException {
		// A missing row is reported through the exception handler, and the object is left
		// unchanged.
		List<WCPCSpecialCharge> rows = getRows(LOAD, po.getID());
		if (rows.isEmpty()) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
			return;
		}
		// Only the fields are copied onto the object, so the caller's instance and ID are kept.
		po.setSpecialCharge(rows.get(0).getSpecialCharge());
		po.setDbFlag(rows.get(0).getDbFlag());
		po.setSystemUserID(rows.get(0).getSystemUserID());
		po.setTimestamp(rows.get(0).getTimestamp());
	}

	@Override
	public List<WCPCSpecialCharge> loadAll(long parentID) throws ServerArchipelException {
		// Children come back in ID order.
		return getRows(SELECT + "where WEIGHINGCATEGPERCUSTOMER_ID = ? order by WCPCSPECIALCHARGE_ID", parentID);
	}

	private List<WCPCSpecialCharge> getRows(String sql, Object... values) throws ServerArchipelException {
		List<WCPCSpecialCharge> al = new ArrayList<>();
		// Row arrays follow SELECT's order. Index 1, the parent, is not read into the object.
		for (Object[] row : DbUtils.queryRows(sql, values)) {
			WCPCSpecialCharge po = new WCPCSpecialCharge(DbUtils.asLong(row[0]));
			po.setSpecialCharge(row[2] == null ? null : new SpecialCharge(DbUtils.asLong(row[2])));
			String flag = (String) row[3];
			// A null or empty flag becomes 'X'. This differs from the space character that
			// PDTurnoverGroup uses for the same case.
			po.setDbFlag(flag == null || flag.isEmpty() ? 'X' : flag.charAt(0));
			po.setSystemUserID(DbUtils.asLong(row[4]));
			po.setTimestamp((Timestamp) row[5]);
			al.add(po);
		}
		return al;
	}
}
