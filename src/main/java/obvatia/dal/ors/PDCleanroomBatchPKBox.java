/*
 * Maps CLEANROOMBATCHPKBOX rows to CleanroomBatchPKBox objects and back; each row is a numbered
 * box of one distribution point in one cleanroom batch. The constructor supplies the SQL the base
 * class prepares. create and store bind through bindColumns, and loadInfo and select read through
 * readColumns, all in the column order of SELECT. getNextBoxLabelNumber numbers new boxes, and
 * getProductsForBoxLabel lists the quantity rows joined to a box.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ors.CleanroomBatchPKBox;
import obvatia.bl.ors.CleanroomBatchPKBoxQty;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanroomBatchPKBox} objects (table CLEANROOMBATCHPKBOX).
 */
@Repository
public class PDCleanroomBatchPKBox extends PersistenceDelegate<CleanroomBatchPKBox> {

	/**
	 * The ID comes first, then the five data columns in the order bindColumns binds and
	 * readColumns reads them.
	 */
	private static final String SELECT = "select CLEANROOMBATCHPKBOX_ID, DISTRIBUTIONPOINT_ID, CLEANROOMBATCH_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHPKBOX";

	public PDCleanroomBatchPKBox() {
		TABLENAME = "CLEANROOMBATCHPKBOX";
		TABLENAME_ID = "CLEANROOMBATCHPKBOX_ID";
		LOAD = SELECT + " where CLEANROOMBATCHPKBOX_ID = ?";
		CREATE = "insert into CLEANROOMBATCHPKBOX (CLEANROOMBATCHPKBOX_ID, DISTRIBUTIONPOINT_ID, CLEANROOMBATCH_ID, BOXNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CLEANROOMBATCHPKBOX set DISTRIBUTIONPOINT_ID = ?, CLEANROOMBATCH_ID = ?, BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHPKBOX_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHPKBOX where CLEANROOMBATCHPKBOX_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanroomBatchPKBox obj, long sysUserID, int idx) throws SQLException {
		// The references here are plain long IDs bound with setLong, so the distribution point and
		// batch columns always get a value, never NULL.
		stmt.setLong(idx++, obj.getDistributionPointID());
		stmt.setLong(idx++, obj.getCleanroomBatchID());
		stmt.setInt(idx++, obj.getBoxNumber());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanroomBatchPKBox obj) throws SQLException {
		int idx = 2;
		// The IDs are read as plain longs without a wasNull check, so a NULL column would come
		// back as 0.
		obj.setDistributionPointID(rs.getLong(idx++));
		obj.setCleanroomBatchID(rs.getLong(idx++));
		obj.setBoxNumber(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	/**
	 * The new ID is taken from getTableNextID and put on the object before the insert; the data
	 * columns then follow at indexes 2 to 6.
	 */
	@Override
	public long create(PreparedStatement stmt, CleanroomBatchPKBox obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHPKBOX");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchPKBox obj, long sysUserID) throws Exception {
		// bindColumns fills indexes 1 to 5 and returns 6, the placeholder of the where ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A row that no longer exists is reported as an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchPKBox obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANROOMBATCHPKBOX " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<CleanroomBatchPKBox> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// With no where clause from the criteria, all boxes are read and nothing is bound; results
		// are ordered by ID.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANROOMBATCHPKBOX_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanroomBatchPKBox> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchPKBox> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters start at index 1, so they suit statements without criteria.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CleanroomBatchPKBox obj = new CleanroomBatchPKBox(rs.getLong(1));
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

	/** The next box label number of the distribution point (its highest plus 1). */
	public int getNextBoxLabelNumber(long distributionPointID) throws ServerArchipelException {
		// The maximum is taken over all batches of the distribution point, not per batch. A point
		// with no boxes gives a NULL max; if queryLong falls back to its default 0, the first
		// number is 1, and a highest box of 4 gives 5.
		return (int) DbUtils.queryLong(0, "select max(BOXNUMBER) from CLEANROOMBATCHPKBOX where DISTRIBUTIONPOINT_ID = ?", distributionPointID) + 1;
	}

	/** The quantities on the box label of the distribution point, cleanroom batch and number. */
	public List<CleanroomBatchPKBoxQty> getProductsForBoxLabel(long distributionPointID, long cleanroomBatchID, int boxNumber, boolean showUsedProducts)
			throws ServerArchipelException {
		List<CleanroomBatchPKBoxQty> result = new ArrayList<>();
		// Each quantity row comes back holding only its ID and a box reference that carries just
		// the box ID; other fields are left for the caller to load. The rows are ordered by
		// quantity ID.
		for (Object[] row : DbUtils.queryRows("select Q.CLEANROOMBATCHPKBOXQTY_ID, B.CLEANROOMBATCHPKBOX_ID from CLEANROOMBATCHPKBOXQTY Q, CLEANROOMBATCHPKBOX B"
				+ " where B.CLEANROOMBATCHPKBOX_ID = Q.CLEANROOMBATCHPKBOX_ID and B.DISTRIBUTIONPOINT_ID = ? and B.CLEANROOMBATCH_ID = ? and B.BOXNUMBER = ?"
				+ " order by Q.CLEANROOMBATCHPKBOXQTY_ID", distributionPointID, cleanroomBatchID, boxNumber)) {
			CleanroomBatchPKBoxQty qty = new CleanroomBatchPKBoxQty(DbUtils.asLong(row[0]));
			qty.setCleanroomBatchPKBox(new CleanroomBatchPKBox(DbUtils.asLong(row[1])));
			result.add(qty);
		}
		return result;
	}
}
