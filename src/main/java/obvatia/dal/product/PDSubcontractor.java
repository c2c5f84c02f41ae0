/*
 * Persists Subcontractor rows in SUBCONTRACTOR and answers the plant and treatment type lookups
 * around them. The constructor sets the inherited CREATE, STORE, LOAD and REMOVE statements, which
 * create, store and loadInfo then bind and run. Whole subcontractors are read through the private
 * query, which builds each object with read in LOAD's column order, while the treatment lookups
 * read raw rows through DbUtils.queryRows and build their own objects.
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
import obvatia.bl.product.Subcontractor;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.TreatmentsPerSubcontractor;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for SUBCONTRACTOR. */
@Repository
public class PDSubcontractor extends PersistenceDelegate<Subcontractor> {

	public PDSubcontractor() {
		// The bind order in create and store follows these column lists, with STORE's ID last.
		CREATE = "insert into SUBCONTRACTOR (SUBCONTRACTOR_ID, CODE, NAME, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update SUBCONTRACTOR set CODE = ?, NAME = ?, PLANT_ID = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUBCONTRACTOR_ID = ?";
		LOAD = "select SUBCONTRACTOR_ID, CODE, NAME, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from SUBCONTRACTOR where SUBCONTRACTOR_ID = ?";
		REMOVE = "delete from SUBCONTRACTOR where SUBCONTRACTOR_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Subcontractor po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "SUBCONTRACTOR");
		// The object gets its new ID before the insert runs.
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getName(),
			po.getPlantID(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Subcontractor po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			po.getName(),
			po.getPlantID(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that touched no row means the ID is not in the table, and this is raised as an
		// exception.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Subcontractor po) throws Exception {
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

	private static void read(ResultSet rs, Subcontractor po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setName(rs.getString(3));
		// getLong yields 0 when PLANT_ID is NULL, so no plant and plant 0 read the same here.
		po.setPlantID(rs.getLong(4));
		po.setActive("Y".equals(rs.getString(5)));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<Subcontractor> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select SUBCONTRACTOR_ID, CODE, NAME, PLANT_ID, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from SUBCONTRACTOR" + (where != null ? " where " + where : "") + " order by SUBCONTRACTOR_ID", sc);
	}

	/** The rows of a select of all columns of SUBCONTRACTOR (in the order of LOAD), the criteria bound when given. */
	private List<Subcontractor> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Subcontractor> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Fixed parameters take the first indexes and criteria values start right after them;
			// getCollection passes none, so its criteria start at index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Subcontractor po = new Subcontractor(rs.getLong(1));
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


	public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException {
		// Replaces LOAD's ID condition, so the plant ID of the session's current business unit
		// fills the one placeholder; only active subcontractors are listed, in code order.
		return query(LOAD.replace("where SUBCONTRACTOR_ID = ?", "where PLANT_ID = ? and ACTIVE = 'Y' order by CODE"), null,
				getSession().getCurrentBusinessUnit().getPlant().getID());
	}

	public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID) throws ServerArchipelException {
		List<TreatmentsPerSubcontractor> result = new ArrayList<>();
		// The language ID is bound first because its placeholder sits in the join, before the
		// subcontractor condition; coalesce falls back to the code when the type has no
		// description in that language.
		for (Object[] row : DbUtils.queryRows("select TPS.TREATMENTTYPE_ID, T.CODE, coalesce(TD.DESCRIPTION, T.CODE) from TREATMENTPERSUBCONTRACTOR TPS "
				+ "join TREATMENTTYPE T on T.TREATMENTTYPE_ID = TPS.TREATMENTTYPE_ID left outer join TREATMENTTYPE_DESC TD on TD.TREATMENTTYPE_ID = T.TREATMENTTYPE_ID "
				+ "and TD.LANGUAGE_ID = ? where TPS.SUBCONTRACTOR_ID = ? order by T.CODE", getSession().getCurrentLanguage().getID(), subcontractorID)) {
			result.add(new TreatmentsPerSubcontractor(subcontractorID, ((Number) row[0]).longValue(), (String) row[1], (String) row[2]));
		}
		return result;
	}

	public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID) throws ServerArchipelException {
		// The external treatment types that the subcontractor does not carry out yet.
		List<TreatmentType> result = new ArrayList<>();
		// Only external types without a link row for this subcontractor are listed, so a type
		// already assigned to it never shows up here.
		for (Object[] row : DbUtils.queryRows("select T.TREATMENTTYPE_ID, T.CODE from TREATMENTTYPE T where T.EXTERNAL = 'Y' and not exists "
				+ "(select 1 from TREATMENTPERSUBCONTRACTOR TPS where TPS.TREATMENTTYPE_ID = T.TREATMENTTYPE_ID and TPS.SUBCONTRACTOR_ID = ?) order by T.CODE", subcontractorID)) {
			TreatmentType t = new TreatmentType(((Number) row[0]).longValue());
			t.setCode((String) row[1]);
			result.add(t);
		}
		return result;
	}
}
