/*
 * Stores and reads TreatmentType rows (code and cooldown time) and finds the types linked to a
 * business unit, a customer's product list entry or a product. Writes bind their values through
 * DbUtils.bind in the placeholder order of CREATE and STORE. Every read goes through query, which
 * binds explicit parameters first and selection criteria after them, then maps each row with read.
 * Several lookups reuse LOAD's column list by replacing its where clause, so LOAD's text must stay
 * exactly as written for those replacements to match.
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
import java.util.List;
import obvatia.bl.ors.Sterilizer;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for TREATMENTTYPE. */
@Repository
public class PDTreatmentType extends PersistenceDelegate<TreatmentType> {

	public PDTreatmentType() {
		// CREATE's values clause comes from getParams(5), one for each of the five listed columns;
		// STORE ends with the ID placeholder.
		CREATE = "insert into TREATMENTTYPE (TREATMENTTYPE_ID, CODE, COOLDOWNTIME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update TREATMENTTYPE set CODE = ?, COOLDOWNTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPE_ID = ?";
		LOAD = "select TREATMENTTYPE_ID, CODE, COOLDOWNTIME, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
		REMOVE = "delete from TREATMENTTYPE where TREATMENTTYPE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentType po, long sysUserID) throws Exception {
		// The key from getTableNextID is set on the object before binding, so it is both stored
		// and returned.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTTYPE");
		po.setID(id);
		// Arguments follow CREATE's column order: ID, code, cooldown time, user, and the timestamp
		// taken from the clock now.
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getCooldowntime(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentType po, long sysUserID) throws Exception {
		// The ID comes last to fill STORE's where placeholder.
		DbUtils.bind(stmt,
			po.getCode(),
			po.getCooldowntime(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentType po) throws Exception {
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

	private static void read(ResultSet rs, TreatmentType po) throws SQLException {
		// Reads columns 2 to 5 of LOAD's list by position; query consumes column 1 when
		// constructing the object.
		po.setCode(rs.getString(2));
		po.setCooldowntime(rs.getInt(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<TreatmentType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// With no criteria, or no text from getSQLWhere, there is no where clause and all types
		// come back in ID order.
		return query("select TREATMENTTYPE_ID, CODE, COOLDOWNTIME, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPE" + (where != null ? " where " + where : "") + " order by TREATMENTTYPE_ID", sc);
	}

	/** The rows of a select of all columns of TREATMENTTYPE (in the order of LOAD), the criteria bound when given. */
	private List<TreatmentType> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<TreatmentType> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Explicit params take the first placeholders and criteria start after them; for
			// example, with one param the criteria bind from 2. Criteria are bound only when
			// getSQLWhere gives text, and that text must match the where clause the caller put
			// into sql.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentType po = new TreatmentType(rs.getLong(1));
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
	 * Matches CODE exactly. The query has no order by, so if codes repeat, which row is returned
	 * is not fixed.
	 */
	public long getTreatmentTypeForCode(String codeToFind) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select TREATMENTTYPE_ID from TREATMENTTYPE where CODE = ?", codeToFind);
	}

	/**
	 * getBusinessUnit() must not be null here, or the call fails before any query runs.
	 */
	public List<TreatmentType> getTreatmentTypesForSterilizer(Sterilizer sterilizer) throws ServerArchipelException {
		// The treatment types that the sterilizer's business unit has.
		return query(LOAD.replace("where TREATMENTTYPE_ID = ?", "where TREATMENTTYPE_ID in (select TREATMENTTYPE_ID from TREATMENTTYPEPERBU where BUSINESSUNIT_ID = ?) order by CODE"),
				null, sterilizer.getBusinessUnit().getID());
	}

	public List<TreatmentType> getTreatmentTypesForUIFromPLPCLevel(String primaryID) throws ServerArchipelException {
		// The treatment types set on the product list entry of the item's customer and product.
		return query(LOAD.replace("where TREATMENTTYPE_ID = ?", "where TREATMENTTYPE_ID in (select PT.TREATMENTTYPE_ID from PLPCTREATMENTTYPE PT "
				+ "join PRODUCTLISTPERCUSTOMER PLPC on PLPC.PRODUCTLISTPERCUSTOMER_ID = PT.PRODUCTLISTPERCUSTOMER_ID "
				+ "join UNIQUEITEM UI on UI.RELATEDCUSTOMER_ID = PLPC.CUSTOMER_ID and UI.PRODUCT_ID = PLPC.PRODUCT_ID where UI.PRIMARYID = ?) order by CODE"), null, primaryID);
	}

	public List<TreatmentType> getTreatmentTypesForUIFromProductLevel(String primaryID) throws ServerArchipelException {
		return query(LOAD.replace("where TREATMENTTYPE_ID = ?", "where TREATMENTTYPE_ID in (select POP.TREATMENTTYPE_ID from PRODUCTORPACK POP "
				+ "join UNIQUEITEM UI on UI.PRODUCT_ID = POP.PRODUCT_ID where UI.PRIMARYID = ?) order by CODE"), null, primaryID);
	}

	public List<TreatmentType> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// The replaced text includes its leading space, so with no criteria the where clause
		// disappears entirely and only the column list plus ' order by CODE' remains.
		return query(LOAD.replace(" where TREATMENTTYPE_ID = ?", (where != null ? " where " + where : "") + " order by CODE"), sc);
	}

	public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException {
		// True when at least one TREATMENTTYPEPERBU row references the type.
		return DbUtils.queryLong(0, "select count(*) from TREATMENTTYPEPERBU where TREATMENTTYPE_ID = ?", treatmentTypeID) > 0;
	}
}
