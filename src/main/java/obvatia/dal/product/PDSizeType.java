/*
 * Persists SizeType rows in SIZETYPE together with the list of size definitions linked to each
 * type in SIZETYPESIZEDEFINITION. create and store write the main row first and then apply each
 * linked entry's DB flag, and loadInfo reads the row and then reloads the whole list. Lists of
 * types come from the private query, which fills objects through read in LOAD's column order,
 * while loadAllSizeDefinitions can also be called alone to filter the entries for emblems or for a
 * product group.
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
import obvatia.bl.product.SizeType;
import obvatia.bl.product.SizeTypeSizeDefinition;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for SIZETYPE. */
@Repository
public class PDSizeType extends PersistenceDelegate<SizeType> {

	public PDSizeType() {
		// getParams(5) gives one placeholder per listed column; create binds in the same order.
		CREATE = "insert into SIZETYPE (SIZETYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SIZETYPE set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZETYPE_ID = ?";
		LOAD = "select SIZETYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from SIZETYPE where SIZETYPE_ID = ?";
		REMOVE = "delete from SIZETYPE where SIZETYPE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SizeType po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SIZETYPE");
		// The ID is set on the object before anything is written because storeSizeDefinitions
		// writes the link rows with po.getID().
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getDescription(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// Link rows follow the type row so they can use its ID; when no entry is flagged, nothing
		// more is written.
		storeSizeDefinitions(po);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SizeType po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			po.getDescription(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// When no row was updated the type is not in the table, and the exception leaves the
		// linked size definitions untouched.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		storeSizeDefinitions(po);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeType po) throws Exception {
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
		// Loaded after the result set is closed; false and -1 mean no emblem filter and no product
		// group filter, so every entry of the type is loaded.
		po.setSizeDefinitions(loadAllSizeDefinitions(po.getID(), false, -1));
	}

	/** Inserts, updates or deletes the size definitions of the type as their DB flag ('I', 'U', 'D') says. */
	private void storeSizeDefinitions(SizeType po) throws ServerArchipelException {
		// Each entry is written by its own statement, and entries with any other flag are left as
		// they are; updates and deletes address the row by the pair of type ID and size definition
		// ID.
		for (SizeTypeSizeDefinition sd : po.getSizeDefinitions(false)) {
			if (sd.getDbFlag() == 'I') {
				DbUtils.update("insert into SIZETYPESIZEDEFINITION (SIZETYPE_ID, SIZEDEFINITION_ID, SEQUENCENUMBER, FOREMBLEMS) values (?, ?, ?, ?)",
						po.getID(), sd.getSizeDefinitionID(), sd.getSequenceNumber(), sd.isForEmblems() ? "Y" : "N");
			} else if (sd.getDbFlag() == 'U') {
				DbUtils.update("update SIZETYPESIZEDEFINITION set SEQUENCENUMBER = ?, FOREMBLEMS = ? where SIZETYPE_ID = ? and SIZEDEFINITION_ID = ?",
						sd.getSequenceNumber(), sd.isForEmblems() ? "Y" : "N", po.getID(), sd.getSizeDefinitionID());
			} else if (sd.getDbFlag() == 'D') {
				DbUtils.update("delete from SIZETYPESIZEDEFINITION where SIZETYPE_ID = ? and SIZEDEFINITION_ID = ?", po.getID(), sd.getSizeDefinitionID());
			}
		}
	}

	/**
	 * Column 1 is the ID, already given to the SizeType constructor by the caller.
	 */
	private static void read(ResultSet rs, SizeType po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setDescription(rs.getString(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<SizeType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// Without criteria there is no where clause; rows always come in ID order.
		return query("select SIZETYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from SIZETYPE" + (where != null ? " where " + where : "") + " order by SIZETYPE_ID", sc);
	}

	/** The rows of a select of all columns of SIZETYPE (in the order of LOAD), the criteria bound when given. */
	private List<SizeType> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SizeType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Fixed parameters bind from index 1 and criteria values follow them; getCollection
			// passes none, so its criteria start at index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SizeType po = new SizeType(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	public List<SizeTypeSizeDefinition> loadAllSizeDefinitions(long sizeTypeID, boolean onlyForEmblems, long productGroupID) throws ServerArchipelException {
		// With a product group (> 0) only the sizes that products of the group have.
		List<SizeTypeSizeDefinition> result = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		// params collects values in the order their placeholders appear in the growing SQL: the
		// type ID always, then the product group ID only when that condition is added.
		params.add(sizeTypeID);
		StringBuilder sql = new StringBuilder("select STSD.SIZEDEFINITION_ID, SD.CODE, STSD.SEQUENCENUMBER, STSD.FOREMBLEMS from SIZETYPESIZEDEFINITION STSD "
				+ "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = STSD.SIZEDEFINITION_ID where STSD.SIZETYPE_ID = ?");
		if (onlyForEmblems) {
			sql.append(" and STSD.FOREMBLEMS = 'Y'");
		}
		// Any value of 0 or below, such as the -1 passed by loadInfo, skips the product group
		// filter.
		if (productGroupID > 0) {
			sql.append(" and exists (select 1 from PRODUCTSIZE PS join PRODUCT P on P.PRODUCT_ID = PS.PRODUCT_ID where PS.SIZEDEFINITION_ID = STSD.SIZEDEFINITION_ID and P.PRODUCTGROUP_ID = ?)");
			params.add(productGroupID);
		}
		sql.append(" order by STSD.SEQUENCENUMBER, SD.CODE");
		// For type 5 with onlyForEmblems set and group 12, the SQL carries both extra conditions
		// and the bound values are 5, then 12.
		for (Object[] row : DbUtils.queryRows(sql.toString(), params.toArray())) {
			SizeTypeSizeDefinition sd = new SizeTypeSizeDefinition();
			sd.setSizeDefinitionID(((Number) row[0]).longValue());
			sd.setCode((String) row[1]);
			// A NULL sequence number becomes 0, and any FOREMBLEMS value other than "Y" reads as
			// false.
			sd.setSequenceNumber(row[2] == null ? 0 : ((Number) row[2]).intValue());
			sd.setForEmblems("Y".equals(row[3]));
			result.add(sd);
		}
		return result;
	}
}
