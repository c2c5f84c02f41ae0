/*
 * Maps AggSupplierOrderingTerms to AGGSUPPLIERORDERINGTERMS rows. The constructor sets the
 * statement texts, and create, store and loadInfo bind or read the columns in that order, with
 * read shared by loadInfo and the criteria query. ACTIVE is stored as Y or N, and the supplier
 * model as its ID or null. Two count queries tell whether active terms exist for a level and
 * parent, or whether any terms exist for a delivery day.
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
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for AGGSUPPLIERORDERINGTERMS. */
@Repository
public class PDAggSupplierOrderingTerms extends PersistenceDelegate<AggSupplierOrderingTerms> {

	public PDAggSupplierOrderingTerms() {
		CREATE = "insert into AGGSUPPLIERORDERINGTERMS (AGGSUPPLIERORDERINGTERMS_ID, TERMSLEVEL, PARENT_ID, DELIVERYDAY_ID, ACTIVE, SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update AGGSUPPLIERORDERINGTERMS set TERMSLEVEL = ?, PARENT_ID = ?, DELIVERYDAY_ID = ?, ACTIVE = ?, SUPPLIERMODEL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERORDERINGTERMS_ID = ?";
		LOAD = "select AGGSUPPLIERORDERINGTERMS_ID, TERMSLEVEL, PARENT_ID, DELIVERYDAY_ID, ACTIVE, SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERORDERINGTERMS_ID = ?";
		REMOVE = "delete from AGGSUPPLIERORDERINGTERMS where AGGSUPPLIERORDERINGTERMS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierOrderingTerms po, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert runs, and the timestamp is always the
		// current time.
		long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERORDERINGTERMS");
		po.setID(id);
		// Values follow CREATE's column order; a missing supplier model is bound as null.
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
	public void store(PreparedStatement stmt, AggSupplierOrderingTerms po, long sysUserID) throws Exception {
		// Same values as create without the ID, which is bound last for the where clause.
		DbUtils.bind(stmt,
			po.getTermsLevel(),
			po.getParentID(),
			po.getDeliveryDayID(),
			po.isActive() ? "Y" : "N",
			po.getSupplierModel() != null ? (Object) po.getSupplierModel().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID is not in the table, reported with vendor code 1403 like a
		// missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierOrderingTerms po) throws Exception {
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

	private static void read(ResultSet rs, AggSupplierOrderingTerms po) throws SQLException {
		// JDBC getInt and getLong return 0 for SQL null, so a null level, parent or delivery day
		// reads as 0.
		po.setTermsLevel(rs.getInt(2));
		po.setParentID(rs.getLong(3));
		po.setDeliveryDayID(rs.getLong(4));
		// Anything but Y, including null, reads as inactive.
		po.setActive("Y".equals(rs.getString(5)));
		// getObject tells a null column from 0; a present ID becomes a SupplierModel made from
		// that ID alone.
		po.setSupplierModel(rs.getObject(6) != null ? new SupplierModel(rs.getLong(6)) : null);
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the SUPPLIERMODEL criteria property has a column here; every other property gets
		// null.
		switch (property) {
			case "SUPPLIERMODEL": return "SUPPLIERMODEL_ID";
			default: return null;
		}
	}

	@Override
	public List<AggSupplierOrderingTerms> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select AGGSUPPLIERORDERINGTERMS_ID, TERMSLEVEL, PARENT_ID, DELIVERYDAY_ID, ACTIVE, SUPPLIERMODEL_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERORDERINGTERMS" + (where != null ? " where " + where : "") + " order by AGGSUPPLIERORDERINGTERMS_ID", sc);
	}

	/** The rows of a select of all columns of AGGSUPPLIERORDERINGTERMS (in the order of LOAD), the criteria bound when given. */
	private List<AggSupplierOrderingTerms> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AggSupplierOrderingTerms> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria variables are bound after any positional params, starting at
				// params.length + 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AggSupplierOrderingTerms po = new AggSupplierOrderingTerms(rs.getLong(1));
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





	public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
		// True when at least one active row has this level and parent.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERORDERINGTERMS where TERMSLEVEL = ? and PARENT_ID = ? and ACTIVE = 'Y'", level, parentID) > 0;
	}

	public boolean existsSupplierOrderingTermsForDelDay(long id) throws ServerArchipelException {
		// Counts every terms row for the delivery day, active or not.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERORDERINGTERMS where DELIVERYDAY_ID = ?", id) > 0;
	}
}
