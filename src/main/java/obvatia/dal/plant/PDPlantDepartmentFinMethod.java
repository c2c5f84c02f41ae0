/*
 * Stores the links between plant departments and finishing methods in PLANTDEPARTMENTFINMETHOD.
 * create, store and loadInfo follow the column order of the constructor's statements, with create
 * and store binding through DbUtils.bind. read fills an object from a row in LOAD's column order
 * and is shared by loadInfo and query, which serves getCollection. storeAll applies a department's
 * edited list entry by entry.
 */
package obvatia.dal.plant;

import obvatia.bl.product.FinishingMethod;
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
import obvatia.bl.plant.PlantDepartmentFinMethod;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PLANTDEPARTMENTFINMETHOD. */
@Repository
public class PDPlantDepartmentFinMethod extends PersistenceDelegate<PlantDepartmentFinMethod> {

	public PDPlantDepartmentFinMethod() {
		// Five columns, so getParams is asked for five placeholders, and create binds its values
		// in this column order.
		CREATE = "insert into PLANTDEPARTMENTFINMETHOD (PLANTDEPARTMENTFINMETHOD_ID, PLANTDEPARTMENT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PLANTDEPARTMENTFINMETHOD set PLANTDEPARTMENT_ID = ?, FINISHINGMETHOD_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTDEPARTMENTFINMETHOD_ID = ?";
		LOAD = "select PLANTDEPARTMENTFINMETHOD_ID, PLANTDEPARTMENT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENTFINMETHOD_ID = ?";
		REMOVE = "delete from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENTFINMETHOD_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantDepartmentFinMethod po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PLANTDEPARTMENTFINMETHOD");
		// The new ID is set on the object as well as returned.
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getPlantDepartmentID(),
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantDepartmentFinMethod po, long sysUserID) throws Exception {
		// Same order as STORE: department, finishing method, user and time, then the row ID for
		// the where clause.
		DbUtils.bind(stmt,
			po.getPlantDepartmentID(),
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantDepartmentFinMethod po) throws Exception {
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

	private static void read(ResultSet rs, PlantDepartmentFinMethod po) throws SQLException {
		po.setPlantDepartmentID(rs.getLong(2));
		// getObject is checked first because getLong would return 0 for NULL. A NULL gives no
		// finishing method.
		po.setFinishingMethod(rs.getObject(3) != null ? new FinishingMethod(rs.getLong(3)) : null);
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<PlantDepartmentFinMethod> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object skips getSQLWhere and selects all rows.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTDEPARTMENTFINMETHOD_ID, PLANTDEPARTMENT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTDEPARTMENTFINMETHOD" + (where != null ? " where " + where : "") + " order by PLANTDEPARTMENTFINMETHOD_ID", sc);
	}

	/** The rows of a select of all columns of PLANTDEPARTMENTFINMETHOD (in the order of LOAD), the criteria bound when given. */
	private List<PlantDepartmentFinMethod> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantDepartmentFinMethod> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria variables are bound after the explicit params, starting at position
			// params.length + 1. Their placeholders must therefore come after the params'
			// placeholders in the SQL.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantDepartmentFinMethod po = new PlantDepartmentFinMethod(rs.getLong(1));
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




	public void storeAll(long plantDepartmentID, List<PlantDepartmentFinMethod> allfinMethod) throws ServerArchipelException {
		// Each finishing method of the department is inserted, updated or deleted as its DB flag says.
		for (PlantDepartmentFinMethod pdfm : allfinMethod) {
			// The department ID is set on every entry first, so new rows are linked to this
			// department.
			pdfm.setPlantDepartmentID(plantDepartmentID);
			// Flags other than 'I', 'U' and 'D' leave the entry untouched.
			if (pdfm.getDbFlag() == 'I') {
				create(pdfm);
			} else if (pdfm.getDbFlag() == 'U') {
				store(pdfm);
			} else if (pdfm.getDbFlag() == 'D') {
				// Deletion goes by department and finishing method, not by the entry's own ID.
				removePlantDepartmentFinMethod(plantDepartmentID, pdfm.getFinishingMethod().getID());
			}
		}
	}

	public void removePlantDepartmentFinMethod(long plantDepartmentID, long finMethodID) throws ServerArchipelException {
		// Removes every row for the pair, whether there is one or several.
		DbUtils.update("delete from PLANTDEPARTMENTFINMETHOD where PLANTDEPARTMENT_ID = ? and FINISHINGMETHOD_ID = ?", plantDepartmentID, finMethodID);
	}
}
