/*
 * Maps SizeBillingGroup objects to SIZEBILLINGGROUP rows and answers the lookups that tie groups
 * to product groups and size definitions. The constructor fills the inherited CREATE, STORE, LOAD
 * and REMOVE statements, which are handed to create, store and loadInfo with their parameters
 * still unbound. All list reads go through the private query, which builds each object with read,
 * so every select it runs must list its columns in LOAD's order. Most finders build their SQL by
 * swapping LOAD's where clause for another one.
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
import obvatia.bl.product.SizeBillingGroup;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for SIZEBILLINGGROUP. */
@Repository
public class PDSizeBillingGroup extends PersistenceDelegate<SizeBillingGroup> {

	public PDSizeBillingGroup() {
		// getParams(4) gives one placeholder per listed column, and create binds its values in
		// this same column order.
		CREATE = "insert into SIZEBILLINGGROUP (SIZEBILLINGGROUP_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update SIZEBILLINGGROUP set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEBILLINGGROUP_ID = ?";
		LOAD = "select SIZEBILLINGGROUP_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = ?";
		REMOVE = "delete from SIZEBILLINGGROUP where SIZEBILLINGGROUP_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, SizeBillingGroup po, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert runs, so the object carries it from
		// this point on.
		long id = getTableNextID(Transaction.getConnection(), "SIZEBILLINGGROUP");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SizeBillingGroup po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that touched no row means the ID is not in the table, and this is raised as an
		// exception rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SizeBillingGroup po) throws Exception {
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
	 * Column 1, the ID, is skipped because callers have already built the object with it; indexes
	 * 2 to 4 follow LOAD's column order.
	 */
	private static void read(ResultSet rs, SizeBillingGroup po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setSystemUserID(rs.getLong(3));
		po.setTimestamp(rs.getTimestamp(4));
	}

	@Override
	public List<SizeBillingGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// Without criteria there is no where clause at all; rows always come in ID order.
		return query("select SIZEBILLINGGROUP_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from SIZEBILLINGGROUP" + (where != null ? " where " + where : "") + " order by SIZEBILLINGGROUP_ID", sc);
	}

	/** The rows of a select of all columns of SIZEBILLINGGROUP (in the order of LOAD), the criteria bound when given. */
	private List<SizeBillingGroup> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<SizeBillingGroup> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Fixed parameters are bound from index 1, so criteria values start after them; with
			// one product group ID, the first criteria value goes to index 2. getSQLWhere must
			// give the same answer here as when the SQL was built, or the placeholder count will
			// not match.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SizeBillingGroup po = new SizeBillingGroup(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// If handle returns instead of throwing, the method goes on to return the rows read
			// before the failure.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException {
		// The replace only works while LOAD contains exactly "where SIZEBILLINGGROUP_ID = ?". Only
		// the first row is returned, or null when no group qualifies.
		List<SizeBillingGroup> list = query(LOAD.replace("where SIZEBILLINGGROUP_ID = ?", "where STANDARD = 'Y'"), null);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * No criteria are passed, so productGroupID is the only bound value, at index 1; the groups
	 * come in code order.
	 */
	public List<SizeBillingGroup> getAllSizeBillingGroupAvailable(long productGroupID) throws ServerArchipelException {
		// The groups not yet used by the product group.
		return query(LOAD.replace("where SIZEBILLINGGROUP_ID = ?", "where SIZEBILLINGGROUP_ID not in (select SIZEBILLINGGROUP_ID from PRODUCTGROUPSIZEBILLINGGROUP "
				+ "where PRODUCTGROUP_ID = ?) order by CODE"), null, productGroupID);
	}

	public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupID) throws ServerArchipelException {
		return query(LOAD.replace("where SIZEBILLINGGROUP_ID = ?", "where SIZEBILLINGGROUP_ID in (select SIZEBILLINGGROUP_ID from PRODUCTGROUPSIZEBILLINGGROUP "
				+ "where PRODUCTGROUP_ID = ?) order by CODE"), null, productGroupID);
	}

	public boolean isSizeBillingGroupAlreadyInUse(long oldStandardSBGID) throws ServerArchipelException {
		// A count above zero means some size definition still points at the group, whatever its
		// product group.
		return DbUtils.queryLong(0, "select count(*) from SIZEDEFINITION where SIZEBILLINGGROUP_ID = ?", oldStandardSBGID) > 0;
	}

	public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupID, long productGroupID) throws ServerArchipelException {
		// Narrower than the check above: only size definitions that products of the given product
		// group reach through PRODUCTSIZE are counted.
		return DbUtils.queryLong(0, "select count(*) from SIZEDEFINITION SD join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID "
				+ "join PRODUCT P on P.PRODUCT_ID = PS.PRODUCT_ID where SD.SIZEBILLINGGROUP_ID = ? and P.PRODUCTGROUP_ID = ?", sizeBillingGroupID, productGroupID) > 0;
	}

	/**
	 * productGroupID binds the first placeholder and sizeCode the second; a group appears once
	 * even when several products use the size, as the in-subselect does not repeat rows.
	 */
	public List<SizeBillingGroup> getSizeBillingGroupForProductSize(long productGroupID, String sizeCode) throws ServerArchipelException {
		// The group of the size with the code, as the product group's products use it.
		return query(LOAD.replace("where SIZEBILLINGGROUP_ID = ?", "where SIZEBILLINGGROUP_ID in (select SD.SIZEBILLINGGROUP_ID from SIZEDEFINITION SD "
				+ "join PRODUCTSIZE PS on PS.SIZEDEFINITION_ID = SD.SIZEDEFINITION_ID join PRODUCT P on P.PRODUCT_ID = PS.PRODUCT_ID "
				+ "where P.PRODUCTGROUP_ID = ? and SD.CODE = ?)"), null, productGroupID, sizeCode);
	}
}
