/*
 * Maps AggSupplierPriceTerms objects to rows of AGGSUPPLIERPRICETERMS and back. The constructor
 * sets the four SQL texts that the PersistenceDelegate base uses with create, store and loadInfo,
 * and each of those binds its values in the exact column order of its text. Rows from loadInfo and
 * from the criteria query both pass through read, which relies on the LOAD column order with the
 * ID in column 1. Two count queries report whether terms exist for a level and parent, or for a
 * delivery day.
 */
package obvatia.dal.product;

import obvatia.bl.product.SupplierModel;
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
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for AGGSUPPLIERPRICETERMS. */
@Repository
public class PDAggSupplierPriceTerms extends PersistenceDelegate<AggSupplierPriceTerms> {

	public PDAggSupplierPriceTerms() {
		// getParams(8) yields one placeholder per listed column, so adding a column means changing
		// this count, the binds in create and store, and the indices in read together.
		CREATE = "insert into AGGSUPPLIERPRICETERMS (AGGSUPPLIERPRICETERMS_ID, TERMSLEVEL, PARENT_ID, DELIVERYDAY_ID, ACTIVE, SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update AGGSUPPLIERPRICETERMS set TERMSLEVEL = ?, PARENT_ID = ?, DELIVERYDAY_ID = ?, ACTIVE = ?, SUPPLIERMODEL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRICETERMS_ID = ?";
		LOAD = "select AGGSUPPLIERPRICETERMS_ID, TERMSLEVEL, PARENT_ID, DELIVERYDAY_ID, ACTIVE, SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRICETERMS where AGGSUPPLIERPRICETERMS_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRICETERMS where AGGSUPPLIERPRICETERMS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierPriceTerms po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRICETERMS");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getTermsLevel(),
			po.getParentID(),
			po.getDeliveryDayID(),
			po.isActive() ? "Y" : "N",
			po.getSupplierModel() != null ? (Object) po.getSupplierModel().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierPriceTerms po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getTermsLevel(),
			po.getParentID(),
			po.getDeliveryDayID(),
			po.isActive() ? "Y" : "N",
			po.getSupplierModel() != null ? (Object) po.getSupplierModel().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// When no row was updated the ID does not exist, and this is reported as an SQLException
		// with vendor code 1403, the same one loadInfo raises when no row is found.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierPriceTerms po) throws Exception {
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
	 * Fills every field but the ID from columns 2 to 8, so the caller supplies the ID: loadInfo
	 * keeps the one already on the object, and query passes column 1 to the constructor.
	 */
	private static void read(ResultSet rs, AggSupplierPriceTerms po) throws SQLException {
		po.setTermsLevel(rs.getInt(2));
		po.setParentID(rs.getLong(3));
		po.setDeliveryDayID(rs.getLong(4));
		po.setActive("Y".equals(rs.getString(5)));
		// The column is checked with getObject first because getLong yields 0 for SQL NULL; a null
		// column therefore gives a null supplier model rather than one with ID 0.
		po.setSupplierModel(rs.getObject(6) != null ? new SupplierModel(rs.getLong(6)) : null);
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "SUPPLIERMODEL": return "SUPPLIERMODEL_ID";
			default: return null;
		}
	}

	@Override
	public List<AggSupplierPriceTerms> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select AGGSUPPLIERPRICETERMS_ID, TERMSLEVEL, PARENT_ID, DELIVERYDAY_ID, ACTIVE, SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRICETERMS" + (where != null ? " where " + where : "") + " order by AGGSUPPLIERPRICETERMS_ID", sc);
	}

	/** The rows of a select of all columns of AGGSUPPLIERPRICETERMS (in the order of LOAD), the criteria bound when given. */
	private List<AggSupplierPriceTerms> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AggSupplierPriceTerms> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Extra params take the first placeholders, so the criteria variables start at
			// params.length + 1; with no extra params, as from getCollection, they start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AggSupplierPriceTerms po = new AggSupplierPriceTerms(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// Any failure, binding included, goes to ExceptionHandlerServer.handle, and the
			// finally block closes the result set and statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}





	public boolean existActivePriceTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		// Only rows with ACTIVE = 'Y' count, so inactive terms at the same level and parent give
		// false.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERPRICETERMS where TERMSLEVEL = ? and PARENT_ID = ? and ACTIVE = 'Y'", level, parentID) > 0;
	}

	public boolean existsSupplierPriceTermsForDelDay(long id) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERPRICETERMS where DELIVERYDAY_ID = ?", id) > 0;
	}
}
