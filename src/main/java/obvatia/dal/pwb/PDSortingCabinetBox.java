/*
 * Maps the boxes of a sorting cabinet, each identified by workstation and box number and holding
 * one unique residential item by ID or none, to and from SORTINGCABINETBOX. create, store and
 * loadInfo bind or read the six columns in the order the constructor's SQL lists them. read and
 * the query helper share that order. updateSortingCabinetBoxForUniqueResidentialItemID empties any
 * box holding a given item.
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
import obvatia.util.SelectionCriteria;
import obvatia.bl.pwb.SortingCabinetBox;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for SORTINGCABINETBOX. */
@Repository
public class PDSortingCabinetBox extends PersistenceDelegate<SortingCabinetBox> {

	public PDSortingCabinetBox() {
		// The six placeholders match the six columns. The ID takes the first, and SYSTEMUSER_ID
		// and TIMESTAMP always come from the caller's user and the current time.
		CREATE = "insert into SORTINGCABINETBOX (SORTINGCABINETBOX_ID, WORKSTATION_ID, BOXNUMBER, UNIQUERESIDENTIALITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update SORTINGCABINETBOX set WORKSTATION_ID = ?, BOXNUMBER = ?, UNIQUERESIDENTIALITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTINGCABINETBOX_ID = ?";
		LOAD = "select SORTINGCABINETBOX_ID, WORKSTATION_ID, BOXNUMBER, UNIQUERESIDENTIALITEM_ID, SYSTEMUSER_ID, TIMESTAMP from SORTINGCABINETBOX where SORTINGCABINETBOX_ID = ?";
		REMOVE = "delete from SORTINGCABINETBOX where SORTINGCABINETBOX_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SortingCabinetBox po, long sysUserID) throws Exception {
		// The ID is fetched on the transaction's connection and set on po before the insert, so
		// the caller sees it afterwards.
		long id = getTableNextID(Transaction.getConnection(), "SORTINGCABINETBOX");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getWorkstationID(),
			po.getBoxNumber(),
			po.getUniqueResidentialItemID(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortingCabinetBox po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getWorkstationID(),
			po.getBoxNumber(),
			po.getUniqueResidentialItemID(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// A zero update count means the box row is gone, and it becomes an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortingCabinetBox po) throws Exception {
		// po must already carry its ID, the only value bound.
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

	private static void read(ResultSet rs, SortingCabinetBox po) throws SQLException {
		po.setWorkstationID(rs.getLong(2));
		po.setBoxNumber(rs.getInt(3));
		// getLong turns a NULL item ID, as left after a box is emptied, into 0.
		po.setUniqueResidentialItemID(rs.getLong(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<SortingCabinetBox> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select SORTINGCABINETBOX_ID, WORKSTATION_ID, BOXNUMBER, UNIQUERESIDENTIALITEM_ID, SYSTEMUSER_ID, TIMESTAMP from SORTINGCABINETBOX" + (where != null ? " where " + where : "") + " order by SORTINGCABINETBOX_ID", sc);
	}

	/** The rows of a select of all columns of SORTINGCABINETBOX (in the order of LOAD), the criteria bound when given. */
	private List<SortingCabinetBox> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SortingCabinetBox> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria variables follow any explicit params. getCollection passes none, so
				// they start at 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortingCabinetBox po = new SortingCabinetBox(rs.getLong(1));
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



	/**
	 * Clears every box row that holds the item. An item in no box changes nothing and raises no
	 * error, unlike store.
	 */
	public void updateSortingCabinetBoxForUniqueResidentialItemID(long uriID) throws ServerArchipelException {
		// The item leaves its box in the sorting cabinet.
		DbUtils.update("update SORTINGCABINETBOX set UNIQUERESIDENTIALITEM_ID = null where UNIQUERESIDENTIALITEM_ID = ?", uriID);
	}
}
