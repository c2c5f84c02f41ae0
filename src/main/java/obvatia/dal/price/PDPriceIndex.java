/*
 * Reads and writes price indexes (code and description) in PRICEINDEX, using the same pattern as
 * the other price delegates. The constructor fills the SQL strings the base class runs. loadInfo,
 * create and store read or bind the columns in TABLE_FIELDS order, and getCollection reads the
 * matching rows in ID order. getContractsThatUsePriceIndex also lists the contracts whose price
 * lists follow an index, joined through the index code.
 */
package obvatia.dal.price;

import obvatia.dto.price.PriceIndexHistoryInUseByDTO;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.price.PriceIndex;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists PriceIndex objects in PRICEINDEX.
 */
@Repository
public class PDPriceIndex extends PersistenceDelegate<PriceIndex> {

	/**
	 * Five columns, so five insert markers; STORE puts the ID in the fifth marker, after the four
	 * data columns, to match createOrStore.
	 */
	public PDPriceIndex() {
		TABLENAME = "PRICEINDEX";
		TABLENAME_ID = "PRICEINDEX_ID";
		TABLE_FIELDS = "PRICEINDEX_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRICEINDEX (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update PRICEINDEX set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRICEINDEX_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from PRICEINDEX where PRICEINDEX_ID = ?";
		REMOVE = "delete from PRICEINDEX where PRICEINDEX_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PRICEINDEX where PRICEINDEX_ID = ? for update";
	}

	@Override
	public List<PriceIndex> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PriceIndex> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<PriceIndex> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null clause reads every index; ordering by ID keeps the result stable.
			String sql = "select " + TABLE_FIELDS + " from PRICEINDEX" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PRICEINDEX_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Markers are bound only when there is both a clause and criteria that carry their
			// values.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID comes from column 1 and the other four columns from column 2 on.
				PriceIndex obj = new PriceIndex(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, PriceIndex obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		// Entered with 2, it returns 6, the index after TIMESTAMP.
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PriceIndex obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PriceIndex obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// An unknown ID raises an SQLException with vendor code 1403 instead of leaving
				// the object empty.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, PriceIndex obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// Only an object without a positive ID draws the next table ID; a positive ID is
			// inserted unchanged.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PRICEINDEX"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp is written to the row and set on the object after the update.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that matches no row raises vendor code 1403; an insert's row count is not
			// checked.
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PriceIndex obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PriceIndex obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only ID, code and description can be used in selection criteria; any other property
		// gives null.
		switch (property) {
			case "ID": return "PRICEINDEX_ID";
			case "code": return "CODE";
			case "description": return "DESCRIPTION";
			default: return null;
		}
	}

	/** The contracts whose price lists follow the price index (only the contract price lists still running, if asked). */
	public List<PriceIndexHistoryInUseByDTO> getContractsThatUsePriceIndex(long priceIndexID, boolean isActive) throws ServerArchipelException {
		List<PriceIndexHistoryInUseByDTO> result = new ArrayList<>();
		// Joins from the index, through the general price list's PRICEINDEXCODE matched on the
		// index code, to contract price lists and contracts. distinct drops repeated contract and
		// list pairs. With isActive false the second marker is 0, so every contract price list
		// counts. With true it is 1, and only lists without an end date or ending today or later
		// count.
		for (Object[] row : DbUtils.queryRows("select distinct C.CONTRACT_ID, C.CODE, C.DESCRIPTION, CPL.GENERALPRICELIST_ID from CONTRACTPRICELIST CPL "
				+ "join CONTRACT C on C.CONTRACT_ID = CPL.CONTRACT_ID join GENERALPRICELIST GPL on GPL.GENERALPRICELIST_ID = CPL.GENERALPRICELIST_ID "
				+ "join PRICEINDEX PI on PI.CODE = GPL.PRICEINDEXCODE where PI.PRICEINDEX_ID = ? and (? = 0 or CPL.ENDDATE is null or CPL.ENDDATE >= ?) order by C.CODE",
				priceIndexID, isActive ? 1 : 0, new java.sql.Date(System.currentTimeMillis()))) {
			PriceIndexHistoryInUseByDTO dto = new PriceIndexHistoryInUseByDTO();
			// DbUtils.asLong converts the numeric values of the row to long.
			dto.setContractID(DbUtils.asLong(row[0]));
			dto.setContractCode((String) row[1]);
			dto.setContractDescription((String) row[2]);
			dto.setGeneralPriceListID(DbUtils.asLong(row[3]));
			result.add(dto);
		}
		return result;
	}
}
