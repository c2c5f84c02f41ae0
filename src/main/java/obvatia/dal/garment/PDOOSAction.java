/*
 * Maps out-of-stock actions between OOSAction objects and OOSACTION rows, keyed by OOSACTION_ID.
 * The constructor builds the insert, update, select and delete texts that the inherited base class
 * runs. create, store and loadInfo bind or read the columns in the order of FIELDS, and create and
 * store share bindFields so both write the same columns. The collection queries fetch IDs first
 * and then load each action with its own query.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.OOSAction;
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

/** Persistence for the actions taken when a product is out of stock (OOSACTION). */
@Repository
public class PDOOSAction extends PersistenceDelegate<OOSAction> {

	/**
	 * The column order here fixes both the parameter order in bindFields and the column index in
	 * loadInfo, so a column added here must be added to both at the same position.
	 */
	private static final String FIELDS = "CODE, DESCRIPTION, ADVANCEDPURCHASING";

	public PDOOSAction() {
		CREATE = "insert into OOSACTION (OOSACTION_ID, " + FIELDS + ") values (?, ?, ?, ?)";
		// Each comma becomes " = ?,", so the list turns into "CODE = ?, DESCRIPTION = ?,
		// ADVANCEDPURCHASING = ?" before the where clause, which leaves the ID as the last
		// parameter.
		STORE = "update OOSACTION set " + FIELDS.replace(",", " = ?,") + " = ? where OOSACTION_ID = ?";
		LOAD = "select " + FIELDS + " from OOSACTION where OOSACTION_ID = ?";
		REMOVE = "delete from OOSACTION where OOSACTION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, OOSAction po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the current transaction's connection. It is set on
		// the object only after executeUpdate returns, so a failing insert leaves the object's ID
		// unchanged.
		long id = getTableNextID(Transaction.getConnection(), "OOSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OOSAction po, long sysUserID) throws Exception {
		// bindFields returns the next free index, so the three fields take 1 to 3 and the ID goes
		// into 4.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// An update that matches no row, such as one for a deleted ID, throws an SQLException with
		// vendor code 1403 instead of passing unnoticed.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, OOSAction po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getDescription());
		stmt.setString(i++, po.isAdvancedPurchasing() ? "Y" : "N");
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OOSAction po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			po.setDescription(rs.getString(2));
			// Only the exact text "Y" reads as true; "N", null or any other value reads as false.
			po.setAdvancedPurchasing("Y".equals(rs.getString(3)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<OOSAction> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are not consulted; every action is returned in ID order.
		return load(DbUtils.queryLongs("select OOSACTION_ID from OOSACTION order by OOSACTION_ID"));
	}

	private List<OOSAction> load(List<Long> ids) throws ServerArchipelException {
		List<OOSAction> result = new ArrayList<>();
		for (long id : ids) {
			OOSAction po = new OOSAction(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** All actions; those of advanced purchasing only when that module is active. */
	public List<OOSAction> getAllOOSActions(boolean withAdvancedPurchasing) throws ServerArchipelException {
		// Binding 'Y' makes the first condition true for every row, so all actions come back.
		// Binding 'N' keeps only rows whose ADVANCEDPURCHASING is 'N' or null.
		return load(DbUtils.queryLongs("select OOSACTION_ID from OOSACTION where (? = 'Y' or nvl(ADVANCEDPURCHASING, 'N') = 'N') order by OOSACTION_ID",
				withAdvancedPurchasing ? "Y" : "N"));
	}
}
