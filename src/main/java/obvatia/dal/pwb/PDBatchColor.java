/*
 * Maps BatchColor objects to BATCHCOLOR for the generic PersistenceDelegate and hands out batch
 * colors in rotation. getNextBatchColor lists the colors in sequence order, finds the last used
 * one in the one-row BATCHCOLORUSED table, returns the next one and records it there, so each call
 * moves the rotation on.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.bl.pwb.BatchColor;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for BATCHCOLOR. */
@Repository
public class PDBatchColor extends PersistenceDelegate<BatchColor> {

	public PDBatchColor() {
		CREATE = "insert into BATCHCOLOR (BATCHCOLOR_ID, COLOR, SEQUENCENUMBER, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update BATCHCOLOR set COLOR = ?, SEQUENCENUMBER = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHCOLOR_ID = ?";
		LOAD = "select BATCHCOLOR_ID, COLOR, SEQUENCENUMBER, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from BATCHCOLOR where BATCHCOLOR_ID = ?";
		REMOVE = "delete from BATCHCOLOR where BATCHCOLOR_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, BatchColor po, long sysUserID) throws Exception {
		// The ID is taken first and set on the color, then bound as the first value in CREATE's
		// column order.
		long id = getTableNextID(Transaction.getConnection(), "BATCHCOLOR");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getColor(),
			po.getSequenceNumber(),
			po.getBusinessUnitID(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, BatchColor po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getColor(),
			po.getSequenceNumber(),
			po.getBusinessUnitID(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No row updated means the color no longer exists, reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchColor po) throws Exception {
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
	 * Reads columns 2 to 6 in LOAD's order; the caller sets the ID from column 1.
	 */
	private static void read(ResultSet rs, BatchColor po) throws SQLException {
		po.setColor(rs.getString(2));
		po.setSequenceNumber(rs.getInt(3));
		po.setBusinessUnitID(rs.getLong(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<BatchColor> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select BATCHCOLOR_ID, COLOR, SEQUENCENUMBER, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from BATCHCOLOR" + (where != null ? " where " + where : "") + " order by BATCHCOLOR_ID", sc);
	}

	/** The rows of a select of all columns of BATCHCOLOR (in the order of LOAD), the criteria bound when given. */
	private List<BatchColor> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<BatchColor> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// The fixed params bind first and the criteria follow at the next index.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				BatchColor po = new BatchColor(rs.getLong(1));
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



	public BatchColor getNextBatchColor(SelectionCriteria sc) throws ServerArchipelException {
		// The color after the one that the last batch got, in sequence, starting again after the last one.
		String where = sc != null ? getSQLWhere(sc) : null;
		// LOAD's where clause is swapped for the criteria's, or dropped, and the colors are sorted
		// by sequence number.
		List<BatchColor> colors = query(LOAD.replace(" where BATCHCOLOR_ID = ?", (where != null ? " where " + where : "") + " order by SEQUENCENUMBER"), sc);
		if (colors.isEmpty()) {
			return null;
		}
		// When no listed color matches the last used ID, next stays 0 and the first color is
		// returned.
		long lastID = DbUtils.queryLong(-1, "select max(BATCHCOLOR_ID) from BATCHCOLORUSED");
		int next = 0;
		for (int i = 0; i < colors.size(); i++) {
			if (colors.get(i).getID() == lastID) {
				// e.g. colors with IDs 5, 7 and 9 in sequence and last used 9: i is 2 and (2 + 1)
				// % 3 gives 0, so the rotation starts again at 5.
				next = (i + 1) % colors.size();
			}
		}
		// The table is emptied before the insert so it holds one row and max(BATCHCOLOR_ID) is the
		// color just handed out, not the highest ID ever used.
		DbUtils.update("delete from BATCHCOLORUSED");
		DbUtils.update("insert into BATCHCOLORUSED (BATCHCOLOR_ID) values (?)", colors.get(next).getID());
		return colors.get(next);
	}
}
