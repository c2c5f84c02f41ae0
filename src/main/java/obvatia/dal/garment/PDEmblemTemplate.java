/*
 * Maps EmblemTemplate objects to EMBLEMTEMPLATE rows for the PersistenceDelegate base class. The
 * constructor fills in the CREATE, STORE, LOAD and REMOVE statements, and the overridden hooks
 * bind or read them. bindFields writes the two data columns in FIELDS order for both insert and
 * update, so FIELDS, the SQL and the binder must change together.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the emblem templates of the customers (EMBLEMTEMPLATE). */
@Repository
public class PDEmblemTemplate extends PersistenceDelegate<EmblemTemplate> {

	private static final String FIELDS = "CODE, CUSTOMER_ID";

	public PDEmblemTemplate() {
		CREATE = "insert into EMBLEMTEMPLATE (EMBLEMTEMPLATE_ID, " + FIELDS + ") values (?, ?, ?)";
		// replace turns "CODE, CUSTOMER_ID" into "CODE = ?, CUSTOMER_ID = ?", and the appended " =
		// ?" covers the last column; the ID then takes placeholder 3.
		STORE = "update EMBLEMTEMPLATE set " + FIELDS.replace(",", " = ?,") + " = ? where EMBLEMTEMPLATE_ID = ?";
		LOAD = "select " + FIELDS + " from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
		REMOVE = "delete from EMBLEMTEMPLATE where EMBLEMTEMPLATE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, EmblemTemplate po, long sysUserID) throws Exception {
		// The next ID is fetched before the insert but set on the object only after executeUpdate
		// returns, so a failed insert leaves the object's ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "EMBLEMTEMPLATE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, EmblemTemplate po, long sysUserID) throws Exception {
		// bindFields starts at 1, fills CODE and CUSTOMER_ID, and returns 3, which is the position
		// of the ID placeholder in STORE.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// Zero rows updated means there is no row with this ID; this is reported with the same
		// SQLException that loadInfo throws for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, EmblemTemplate po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, EmblemTemplate po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			// getObject is checked first because getLong returns 0 for SQL NULL; the Customer
			// built here carries only its ID.
			po.setCustomer(rs.getObject(2) == null ? null : new Customer(rs.getLong(2)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<EmblemTemplate> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns every template in ID order, loading each one with its own query, so the cost
		// grows with the size of the table.
		return load(DbUtils.queryLongs("select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE order by EMBLEMTEMPLATE_ID"));
	}

	private List<EmblemTemplate> load(List<Long> ids) throws ServerArchipelException {
		List<EmblemTemplate> result = new ArrayList<>();
		for (long id : ids) {
			EmblemTemplate po = new EmblemTemplate(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The ID of the customer's template with the code, or -1. */
	public long getEmblemTemplateForCustomer(long customerID, String emblemTemplateCode) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select EMBLEMTEMPLATE_ID from EMBLEMTEMPLATE where CUSTOMER_ID = ? and CODE = ?", customerID, emblemTemplateCode);
	}
}
