/*
 * Persists MODIFICATION rows through PersistenceDelegate, mapping the Y/N text columns to booleans
 * in both directions, and adds lookups that join the modification-group tables. create and store
 * pass their values in column order to DbUtils.bind. loadInfo and the private query both fill
 * objects with read, which expects the nine columns in LOAD order. Two lookups build their SQL by
 * rewriting the LOAD string, so its exact ending must stay as it is.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.product.Modification;
import obvatia.bl.garment.Flag;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for MODIFICATION. */
@Repository
public class PDModification extends PersistenceDelegate<Modification> {

	public PDModification() {
		// The id comes first and then eight columns; create passes its values to DbUtils.bind in
		// this same order.
		CREATE = "insert into MODIFICATION (MODIFICATION_ID, CODE, LEGACYMODIFICATIONCODE, DATEINACTIVE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, USEINWEBAPPLICATION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		// The id is the last parameter, so store passes getID() last.
		STORE = "update MODIFICATION set CODE = ?, LEGACYMODIFICATIONCODE = ?, DATEINACTIVE = ?, EXECUTEDBY = ?, STOCKWITHSTANDARDSIZE = ?, USEINWEBAPPLICATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATION_ID = ?";
		LOAD = "select MODIFICATION_ID, CODE, LEGACYMODIFICATIONCODE, DATEINACTIVE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, USEINWEBAPPLICATION, SYSTEMUSER_ID, TIMESTAMP from MODIFICATION where MODIFICATION_ID = ?";
		REMOVE = "delete from MODIFICATION where MODIFICATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Modification po, long sysUserID) throws Exception {
		// The id is set on the object before the insert, so the object carries it even if
		// executeUpdate fails.
		long id = getTableNextID(Transaction.getConnection(), "MODIFICATION");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getLegacyModificationCode(),
			po.getDateInactive(),
			po.getExecutedBy(),
			po.isStockWithStandardSize() ? "Y" : "N",
			po.isUseInWebApplication() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Modification po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			po.getLegacyModificationCode(),
			po.getDateInactive(),
			po.getExecutedBy(),
			po.isStockWithStandardSize() ? "Y" : "N",
			po.isUseInWebApplication() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No row updated means the id does not exist, reported with the same code 1403 that
		// loadInfo uses.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Modification po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			// Only the result set is closed here; the statement was passed in and stays open.
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, Modification po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setLegacyModificationCode(rs.getString(3));
		po.setDateInactive(rs.getDate(4));
		po.setExecutedBy(rs.getInt(5));
		po.setStockWithStandardSize("Y".equals(rs.getString(6)));
		po.setUseInWebApplication("Y".equals(rs.getString(7)));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public List<Modification> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, no where clause is added and every row comes back ordered by id.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select MODIFICATION_ID, CODE, LEGACYMODIFICATIONCODE, DATEINACTIVE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, USEINWEBAPPLICATION, SYSTEMUSER_ID, TIMESTAMP from MODIFICATION" + (where != null ? " where " + where : "") + " order by MODIFICATION_ID", sc);
	}

	/** The rows of a select of all columns of MODIFICATION (in the order of LOAD), the criteria bound when given. */
	private List<Modification> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Modification> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// The params take the first placeholders and the criteria values follow from
			// params.length + 1, so the SQL must place them in that order; in getCollection params
			// is empty, so the criteria start at 1.
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Modification po = new Modification(rs.getLong(1));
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


	public boolean existsModificationCodeInModificationGroup(long pmgID, long mID) throws ServerArchipelException {
		// True when the pair appears at least once in MODIFICATIONSPERGROUP.
		return DbUtils.queryLong(0, "select count(*) from MODIFICATIONSPERGROUP where MODIFICATIONGROUP_ID = ? and MODIFICATION_ID = ?", pmgID, mID) > 0;
	}

	public List<Modification> getModificationFlag(List<Modification> modifications) throws ServerArchipelException {
		// The modifications with their unconfirmed flag, which the scan sets on an item that gets them.
		List<Modification> result = new ArrayList<>();
		for (Modification m : modifications) {
			// One query per modification, and only the first flag id is used; modifications
			// without a flag are left out, and those kept are the same objects with the flag now
			// set.
			List<Long> flags = DbUtils.queryLongs("select UNCONFIRMEDFLAG_ID from MODIFICATION where MODIFICATION_ID = ? and UNCONFIRMEDFLAG_ID is not null", m.getID());
			if (!flags.isEmpty()) {
				m.setUnconfirmedFlag(new Flag(flags.get(0)));
				result.add(m);
			}
		}
		return result;
	}

	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException {
		// The flag can be turned off only while no product has the modification in its modification groups;
		// turning it on is always allowed.
		if (stockWithStandardSize) {
			return true;
		}
		// Counts memberships in groups that any product uses; only a count of zero allows the flag
		// to be turned off.
		return DbUtils.queryLong(0, "select count(*) from MODIFICATIONSPERGROUP MPG join PRODUCTMODIFICATIONGROUP PMG on PMG.MODIFICATIONGROUP_ID = MPG.MODIFICATIONGROUP_ID "
				+ "where MPG.MODIFICATION_ID = ?", modificationID) == 0;
	}

	public List<Modification> getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException {
		// The modifications of the product's modification group with the given sequence number; with onlyWEB only those used in
		// the web application. uniqueItemId is not needed for the selection.
		String sql = LOAD.replace("from MODIFICATION where MODIFICATION_ID = ?", "from MODIFICATION where MODIFICATION_ID in (select MPG.MODIFICATION_ID "
				+ "from MODIFICATIONSPERGROUP MPG join PRODUCTMODIFICATIONGROUP PMG on PMG.MODIFICATIONGROUP_ID = MPG.MODIFICATIONGROUP_ID "
				+ "where PMG.PRODUCT_ID = ? and PMG.SEQUENCENUMBER = ?)" + (onlyWEB ? " and USEINWEBAPPLICATION = 'Y'" : "") + " and (DATEINACTIVE is null or DATEINACTIVE > current_date) order by CODE");
		return query(sql, null, productID, productModificationSeqNr);
	}

	public List<Modification> getModificationsByRepairType(long repairTypeID) throws ServerArchipelException {
		// Keeps the LOAD column list and swaps the id condition for REPAIRTYPE_ID, ordered by
		// code.
		return query(LOAD.replace("where MODIFICATION_ID = ?", "where REPAIRTYPE_ID = ? order by CODE"), null, repairTypeID);
	}

	public boolean isModificationActive(long id) throws ServerArchipelException {
		// Active means no inactive date or a date after today; a date equal to today counts as
		// inactive.
		return DbUtils.queryLong(0, "select count(*) from MODIFICATION where MODIFICATION_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > current_date)", id) > 0;
	}
}
