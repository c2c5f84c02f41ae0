/*
 * Stores and reads the TREATMENTTYPEPERBU links between a treatment type and a business unit.
 * create and store bind values with DbUtils.bind in the placeholder order of CREATE and STORE.
 * loadInfo and query map rows through read, which builds the linked objects holding only their
 * IDs. query binds explicit parameters before selection criteria so that both can share one
 * statement.
 */
package obvatia.dal.product;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.TreatmentType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.product.TreatmentTypePerBU;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for TREATMENTTYPEPERBU. */
@Repository
public class PDTreatmentTypePerBU extends PersistenceDelegate<TreatmentTypePerBU> {

	public PDTreatmentTypePerBU() {
		CREATE = "insert into TREATMENTTYPEPERBU (TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update TREATMENTTYPEPERBU set TREATMENTTYPE_ID = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTTYPEPERBU_ID = ?";
		LOAD = "select TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
		REMOVE = "delete from TREATMENTTYPEPERBU where TREATMENTTYPEPERBU_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, TreatmentTypePerBU po, long sysUserID) throws Exception {
		// The key from getTableNextID is set on the object before binding, and it is also
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "TREATMENTTYPEPERBU");
		po.setID(id);
		// The order matches CREATE: ID, type ID, unit ID, user, current time. A missing type or
		// unit is passed as null.
		DbUtils.bind(stmt, id,
			po.getTreatmentType() != null ? (Object) po.getTreatmentType().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TreatmentTypePerBU po, long sysUserID) throws Exception {
		// Binds the same values as create without the leading ID, which goes last for STORE's
		// where placeholder. Zero updated rows raises an SQLException with vendor code 1403.
		DbUtils.bind(stmt,
			po.getTreatmentType() != null ? (Object) po.getTreatmentType().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TreatmentTypePerBU po) throws Exception {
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

	private static void read(ResultSet rs, TreatmentTypePerBU po) throws SQLException {
		// getObject is checked first because getLong returns 0 for NULL. A NULL column therefore
		// leaves the reference null instead of pointing at ID 0.
		po.setTreatmentType(rs.getObject(2) != null ? new TreatmentType(rs.getLong(2)) : null);
		po.setBusinessUnit(rs.getObject(3) != null ? new BusinessUnit(rs.getLong(3)) : null);
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<TreatmentTypePerBU> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// Returns all links ordered by ID, narrowed only when getSQLWhere gives text for the
		// criteria.
		return query("select TREATMENTTYPEPERBU_ID, TREATMENTTYPE_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTTYPEPERBU" + (where != null ? " where " + where : "") + " order by TREATMENTTYPEPERBU_ID", sc);
	}

	/** The rows of a select of all columns of TREATMENTTYPEPERBU (in the order of LOAD), the criteria bound when given. */
	private List<TreatmentTypePerBU> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<TreatmentTypePerBU> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria placeholders follow the explicit params, starting at params.length + 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				TreatmentTypePerBU po = new TreatmentTypePerBU(rs.getLong(1));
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



}
