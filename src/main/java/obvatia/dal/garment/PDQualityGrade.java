/*
 * Maps quality grades to QUALITYGRADE. LOAD and the private select helper both read the full
 * COLUMNS list, so read fills a grade from either at the same indexes. getCollection builds its
 * WHERE from the criteria through the inherited getSQLWhere, while getDBColumnByProperty names the
 * columns a property maps to. The lookups all order by PRIORITY and take the first row, where the
 * lowest number is the best grade.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The quality grades of garments (table QUALITYGRADE). A lower PRIORITY is a higher priority,
 * i.e. a better grade.
 */
@Repository
public class PDQualityGrade extends PersistenceDelegate<QualityGrade> {

	/**
	 * Shared by CREATE, LOAD, select and getCollection, so result column 1 is always the ID and
	 * columns 2 to 7 are what read takes. The insert binds in the same order.
	 */
	private static final String COLUMNS = "QUALITYGRADE_ID, CODE, NEWGARMENT, DEFECTITEM, PRIORITY, SYSTEMUSER_ID, TIMESTAMP";

	public PDQualityGrade() {
		super();
		CREATE = "insert into QUALITYGRADE (" + COLUMNS + ") values (" + getParams(7) + ")";
		// STORE lists its columns separately, with the ID last at placeholder 7. store binds in
		// exactly this order.
		STORE = "update QUALITYGRADE set CODE = ?, NEWGARMENT = ?, DEFECTITEM = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where QUALITYGRADE_ID = ?";
		LOAD = "select " + COLUMNS + " from QUALITYGRADE where QUALITYGRADE_ID = ?";
		REMOVE = "delete from QUALITYGRADE where QUALITYGRADE_ID = ?";
	}

	/**
	 * Reads columns 2 to 7 only. The ID is set by the caller: through the constructor in select
	 * and getCollection, or already on the object in loadInfo. The two flags are true only for
	 * 'Y'.
	 */
	private static void read(final ResultSet rs, final QualityGrade qg) throws SQLException {
		qg.setCode(rs.getString(2));
		qg.setNewGarment("Y".equals(rs.getString(3)));
		qg.setDefectItem("Y".equals(rs.getString(4)));
		qg.setPriority(rs.getInt(5));
		qg.setSystemUserID(rs.getLong(6));
		qg.setTimestamp(rs.getTimestamp(7));
	}

	/**
	 * The where text is appended after the table name, so it may be a WHERE clause, just an ORDER
	 * BY, or empty. params bind 1-based in the order given and must match the ? marks in where,
	 * both in number and in order. An SQLException goes to ExceptionHandlerServer.
	 */
	private List<QualityGrade> select(final String where, final Object... params) throws ServerArchipelException {
		final List<QualityGrade> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from QUALITYGRADE " + where);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final QualityGrade qg = new QualityGrade(rs.getLong(1));
				read(rs, qg);
				al.add(qg);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(final PreparedStatement stmt, final QualityGrade qg) throws Exception {
		stmt.setLong(1, qg.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, qg);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(final PreparedStatement stmt, final QualityGrade qg, final long sysUserID) throws Exception {
		// The ID comes from getTableNextID and is bound first. The user and the current local time
		// fill placeholders 6 and 7, and the ID is returned.
		final long id = getTableNextID("QUALITYGRADE");
		int idx = 1;
		stmt.setLong(idx++, id);
		stmt.setString(idx++, qg.getCode());
		stmt.setString(idx++, qg.isNewGarment() ? "Y" : "N");
		stmt.setString(idx++, qg.isDefectItem() ? "Y" : "N");
		stmt.setInt(idx++, qg.getPriority());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(final PreparedStatement stmt, final QualityGrade qg, final long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, qg.getCode());
		stmt.setString(idx++, qg.isNewGarment() ? "Y" : "N");
		stmt.setString(idx++, qg.isDefectItem() ? "Y" : "N");
		stmt.setInt(idx++, qg.getPriority());
		stmt.setLong(idx++, sysUserID);
		// The time is taken anew on each store, so TIMESTAMP and SYSTEMUSER_ID record the last
		// change and who made it.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(idx, qg.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public List<QualityGrade> getCollection(final SelectionCriteria sc) throws ServerArchipelException {
		final List<QualityGrade> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		if (sc != null) {
			// a load flag of the customer screen's combos, not a column (a grade has no descriptions)
			sc.getAndRemoveCondition("doNotLoadDescriptions");
		}
		try {
			String sql = "select " + COLUMNS + " from QUALITYGRADE";
			final String sqlWhere = getSQLWhere(sc);
			// A null from getSQLWhere means no criteria, so every grade is returned. Variables are
			// bound only when a WHERE was added, and the result is in PRIORITY order.
			if (sqlWhere != null) {
				sql += " where " + sqlWhere;
			}
			stmt = Transaction.getConnection().prepareStatement(sql + " order by PRIORITY");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				final QualityGrade qg = new QualityGrade(rs.getLong(1));
				read(rs, qg);
				al.add(qg);
			}
		} catch (final SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public String getDBColumnByProperty(final String property) {
		// Maps criteria property names to their columns. Any property not listed throws
		// IllegalArgumentException.
		if ("code".equals(property)) {
			return "CODE";
		} else if ("newGarment".equals(property)) {
			return "NEWGARMENT";
		} else if ("priority".equals(property)) {
			return "PRIORITY";
		} else if ("defectItem".equals(property)) {
			return "DEFECTITEM";
		}
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	/** The best grade for new or used garments that are (not) defect, or null when there is none. */
	public QualityGrade getQualityGradeForHighPriority(final boolean newGarment, final boolean defectItem)
			throws ServerArchipelException {
		// NEWGARMENT is compared directly, so grades with a NULL there never match, while a NULL
		// DEFECTITEM counts as 'N'. The first row in PRIORITY order is the best grade; an empty
		// result gives null.
		final List<QualityGrade> grades = select("where NEWGARMENT = ? and nvl(DEFECTITEM, 'N') = ? order by PRIORITY",
				newGarment ? "Y" : "N", defectItem ? "Y" : "N");
		return grades.isEmpty() ? null : grades.get(0);
	}

	/** As getQualityGradeForHighPriority(newGarment, defectItem), with onlyDefaultGrade among the default grades (DEFAULTGRADE 'Y') only. */
	public QualityGrade getQualityGradeForHighPriority(final boolean newGarment, final boolean defectItem, final boolean onlyDefaultGrade)
			throws ServerArchipelException {
		// Without the flag this is exactly the two-argument lookup.
		if (!onlyDefaultGrade) {
			return getQualityGradeForHighPriority(newGarment, defectItem);
		}
		final List<QualityGrade> grades = select("where NEWGARMENT = ? and nvl(DEFECTITEM, 'N') = ? and DEFAULTGRADE = 'Y' order by PRIORITY",
				newGarment ? "Y" : "N", defectItem ? "Y" : "N");
		return grades.isEmpty() ? null : grades.get(0);
	}

	/** The ID of the best grade of all, -1 when there is none. */
	public long getQualityGradeIDWithHighestPriority() throws ServerArchipelException {
		// With no WHERE, all grades are ordered and the lowest priority number wins.
		final List<QualityGrade> grades = select("order by PRIORITY");
		return grades.isEmpty() ? -1 : grades.get(0).getID();
	}

	/** The grades better than the given priority, best first. */
	public ArrayList<QualityGrade> getQualityGradesWithHigherPriority(final int priority) throws ServerArchipelException {
		// The comparison is strict, so priority 3 gives the grades with 1 and 2 but not other
		// grades with 3.
		return new ArrayList<>(select("where PRIORITY < ? order by PRIORITY", priority));
	}

	/** The grades that may serve for the given grade: of its kind (new or used) and not better than it, best first. */
	public List<QualityGrade> getAllApplicableQualityGrades(final long qualityGradeID) throws ServerArchipelException {
		// The ID is bound twice, once per subquery. For a used grade of priority 3 this returns
		// the used grades of priority 3, 4 and so on, itself included. An unknown ID makes both
		// subqueries NULL, the comparisons never hold, and the list is empty.
		return select("where NEWGARMENT = (select G.NEWGARMENT from QUALITYGRADE G where G.QUALITYGRADE_ID = ?)"
				+ " and PRIORITY >= (select G.PRIORITY from QUALITYGRADE G where G.QUALITYGRADE_ID = ?) order by PRIORITY",
				qualityGradeID, qualityGradeID);
	}

	/** The grade marked as the default one (DEFAULTGRADE), or -1 when none is. */
	public long getDefaultQualityGradeID() throws ServerArchipelException {
		// When several grades are marked, min picks the lowest ID.
		return DbUtils.queryLong(-1, "select min(QUALITYGRADE_ID) from QUALITYGRADE where DEFAULTGRADE = 'Y'");
	}
}
