/*
 * Stores and queries the links between quality test types and business units in
 * QUALITYTESTTYPEPERBU, each carrying a per-unit default flag kept as 'Y' or 'N'. The constructor
 * fills the inherited SQL fields, and create, store and loadInfo bind parameters in the column
 * order those strings fix. The before-create, before-store and before-remove hooks keep the
 * default flag consistent within a business unit by clearing the unit's other rows or promoting
 * another one. The read methods use the connection from Transaction, put descriptions from
 * QUALITYTESTTYPE_DESC in the session's current language, and pass any failure to
 * ExceptionHandlerServer, returning what they had built if the handler returns.
 */
package obvatia.dal.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.product.QualityTestTypePerBU;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDQualityTestTypePerBU extends PersistenceDelegate<QualityTestTypePerBU> {

	/**
	 * Set up for the QUALITYTESTTYPE_DESC table in postConstruct; loadAllQualityTestTypesPerBU
	 * uses it to load every description of each type it returns.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	@Autowired
	public PDQualityTestTypePerBU(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;

		// The inherited statement fields are set from the builders below, so their placeholder
		// order must stay in step with createOrStore and loadInfo: the insert takes the id first,
		// while the update takes it last.
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
		LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}

	@PostConstruct
	public void postConstruct() {
		// Runs after injection, so the helper is bound to its description table before any query
		// method uses it.
		pdDescriptionObject.initialize("QUALITYTESTTYPE_DESC");
	}

	@Override
	public List<QualityTestTypePerBU> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		List<QualityTestTypePerBU> al = null;
		String sqlWhere;
		try {
			// The base select already ends in a WHERE join condition, which is why extra criteria
			// are appended with AND and not WHERE.
			sqlStatement = getSQLSelectAll(getSession().getCurrentLanguage().getID());
			sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			sqlStatement = sqlStatement + " order by qtt.code ";

			stmt = con.prepareStatement(sqlStatement);

			// Parameters are bound only when the criteria produced a where clause, because
			// otherwise the statement has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// The fetch size only sets the list's starting capacity; the list still grows with
			// every row read.
			al = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				// Column 1 was read as the id above, so reading starts at column 2, giving the
				// order: type id, unit id, flag, user, timestamp, description.
				int index = 1;
				index++;
				QualityTestTypePerBU qualitytesttypeperbu = new QualityTestTypePerBU(id);
				qualitytesttypeperbu.setQualityTestType(new QualityTestType(rs.getLong(index++)));
				// genericLoad is called once for every row's quality test type, before the row's
				// description is attached to that type.
				genericLoad(qualitytesttypeperbu.getQualityTestType());
				qualitytesttypeperbu.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				qualitytesttypeperbu.setDefaultTest("Y".equals(rs.getString(index++)));
				qualitytesttypeperbu.setSystemUserID(rs.getLong(index++));
				qualitytesttypeperbu.setTimestamp(rs.getTimestamp(index++));
				// Column 7 is the description subquery result in the current language, attached to
				// the quality test type and not to the link record.
				qualitytesttypeperbu.getQualityTestType().addDescription(new DescriptionObject('X',
						getSession().getCurrentLanguage(), rs.getString(index++)));
				al.add(qualitytesttypeperbu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, QualityTestTypePerBU po) throws Exception {
		ResultSet rs = null;
		int index = 1;
		QualityTestTypePerBU qualitytesttypeperbu = po;
		try {
			// The statement is the single-record select, whose only placeholder is the record id.
			stmt.setLong(1, qualitytesttypeperbu.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 repeats the id that is already set, so reading starts at column 2; this
				// select has no description column.
				index = 2;
				qualitytesttypeperbu.setQualityTestType(new QualityTestType(rs.getLong(index++)));
				genericLoad(qualitytesttypeperbu.getQualityTestType());
				qualitytesttypeperbu.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
				qualitytesttypeperbu.setDefaultTest("Y".equals(rs.getString(index++)));
				qualitytesttypeperbu.setSystemUserID(rs.getLong(index++));
				qualitytesttypeperbu.setTimestamp(rs.getTimestamp(index++));
			} else {
				// A missing row raises error code 1403, the same code createOrStore raises when an
				// update changes nothing.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For create, a new id from getTableNextID is set on the object and bound as parameter 1,
	 * moving the other values to parameters 2 to 6; for store, those values take parameters 1 to 5
	 * and the id goes last as parameter 6 for the WHERE. The returned id is 0 for store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation)
			throws Exception {
		int rows;
		long id = 0;
		int index = 1;
		QualityTestTypePerBU qualitytesttypeperbu = (QualityTestTypePerBU) po;
		if (createOperation) {
			try {
				id = getTableNextID(Transaction.getConnection(), "QUALITYTESTTYPEPERBU");
			} catch (Exception ex) {
				// Any failure while getting the next id is rethrown as an SQLException with a
				// localized message and the original cause.
				throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}

			qualitytesttypeperbu.setID(id);
			stmt.setLong(1, qualitytesttypeperbu.getID());
			index++;
		}
		stmt.setLong(index++, qualitytesttypeperbu.getQualityTestType().getID());
		stmt.setLong(index++, qualitytesttypeperbu.getBusinessUnit().getID());
		stmt.setString(index++, qualitytesttypeperbu.isDefaultTest() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// The audit timestamp is always the current server time; any timestamp already on the
		// object is not written.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}

		rows = stmt.executeUpdate();

		// An update that matches no row means the record no longer exists, so the not-found code
		// is raised; an insert is not checked this way.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}

		return id;
	}

	@Override
	public long create(PreparedStatement stmt, QualityTestTypePerBU po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, QualityTestTypePerBU po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	@Override
	protected void actionsBeforeCreatePO(QualityTestTypePerBU obj) throws ServerArchipelException {
		QualityTestTypePerBU qttBU = obj;
		if (qttBU.isDefaultTest()) {
			updateQualityTests(qttBU);
		} else {
			if (countQualityTestTypes(qttBU) == 0) {
				qttBU.setDefaultTest(true);
			}
		}
	}

	@Override
	protected void actionsBeforeStorePO(QualityTestTypePerBU obj) throws ServerArchipelException {
		QualityTestTypePerBU qttBU = obj;
		// This clears the flag on every row of the unit, including the record's own row; the
		// record keeps 'Y' only because store writes DEFAULTTEST from the object.
		if (qttBU.isDefaultTest()) {
			updateQualityTests(qttBU);
		}
	}

	/**
	 * Changes the dataBase status of default quality test type using database
	 * resources
	 *
	 * @param id - an id of the removing record using to search and change default
	 *           quality test type
	 *
	 * @throws ServerArchipelException
	 */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {

		QualityTestTypePerBU qttBU = new QualityTestTypePerBU(id);
		// The record is read from the database before removal to learn its stored default flag and
		// business unit, so values held by the caller do not matter.
		loadInfo(qttBU);
		if (qttBU.isDefaultTest() && countQualityTestTypes(qttBU) > 0) {
			PreparedStatement stmt = null;
			Connection conn = null;
			long sysUserID = 0;
			String sqlStatement;
			try {
				getSysUserID();
				conn = Transaction.getConnection();
				// rownum = 1 limits the update to a single row chosen by the database in no
				// defined order; the row being removed still holds 'Y', so the defaulttest != 'Y'
				// condition keeps it from being picked.
				sqlStatement = "update qualitytesttypeperbu set defaulttest = 'Y', systemuser_id=?, timestamp=? "
						+ "     where qualitytesttypeperbu.businessunit_id = ? and rownum = 1 and defaulttest != 'Y' ";
				stmt = conn.prepareStatement(sqlStatement);
				stmt.setObject(1, getSysUserID());
				stmt.setObject(2, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(3, (qttBU.getBusinessUnit().getID()));
				stmt.executeUpdate();
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(stmt);
			}
		}
	}

	/**
	 * Undo default status of all quality test types of the business unit
	 *
	 * @param qttBU - record whose business unit is updated
	 * @throws ServerArchipelException
	 */
	protected void updateQualityTests(QualityTestTypePerBU qttBU) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection conn = null;
		long sysUserID = 0;
		long id = -1;
		String sqlStatement;
		try {
			getSysUserID();
			conn = Transaction.getConnection();
			// No condition on the current flag, so every row of the unit is stamped with the
			// current user and time, even rows already 'N'.
			sqlStatement = "update qualitytesttypeperbu set defaulttest='N', systemuser_id=?, timestamp=? "
					+ "  where qualitytesttypeperbu.businessunit_id = ? ";
			stmt = conn.prepareStatement(sqlStatement);
			stmt.setObject(1, getSysUserID());
			stmt.setObject(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, (qttBU.getBusinessUnit().getID()));
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Returns the number of quality test types assigned to the business unit of
	 * the given record
	 *
	 * @param qttBU - record whose business unit is counted
	 * @return int
	 */

	public int countQualityTestTypes(QualityTestTypePerBU qttBU) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int result = 0;
		try {
			sqlStatement = "select count(qualitytesttypeperbu_id) from qualitytesttypeperbu "
					+ "where qualitytesttypeperbu.businessunit_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, (qttBU.getBusinessUnit().getID()));
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
				// A null count is read as 0 by getInt, and wasNull makes that 0 explicit.
				if (rs.wasNull()) {
					result = 0;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// After a handled error the method returns the count reached so far, normally 0, which
			// actionsBeforeCreatePO would treat as an empty unit.
			return result;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	// SQL Statements
	private static String getSQLSelectAll(long languageID) {
		// The column order here is the one getCollection reads by index; the language id is
		// concatenated into the text rather than bound, and the trailing join condition lets
		// callers append AND clauses.
		return " select QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPEPERBU.QUALITYTESTTYPE_ID, BUSINESSUNIT_ID,"
				+ "                   QUALITYTESTTYPEPERBU.DEFAULTTEST, QUALITYTESTTYPEPERBU.SYSTEMUSER_ID, QUALITYTESTTYPEPERBU.TIMESTAMP, "
				+ "                   (select description from QUALITYTESTTYPE_DESC "
				+ "                    where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id "
				+ "                      and LANGUAGE_ID = " + languageID + " ) " + "             "
				+ " from QUALITYTESTTYPEPERBU, qualitytesttype qtt "
				+ "                 where QUALITYTESTTYPEPERBU.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id ";
	}

	private static String getSQLSelectOneRecord() {
		// Same six columns as the insert; loadInfo reads columns 2 to 6 and ignores the repeated
		// id.
		return "select QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPE_ID, BUSINESSUNIT_ID, DEFAULTTEST, SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ?";
	}

	private static String getSQLInsert() {
		// Six placeholders in the same order as the columns, with the record id first, as the
		// create path of createOrStore binds them.
		return "insert into QUALITYTESTTYPEPERBU (QUALITYTESTTYPEPERBU_ID, QUALITYTESTTYPE_ID, BUSINESSUNIT_ID, DEFAULTTEST, SYSTEMUSER_ID, TIMESTAMP ) values ( "
				+ getParams(6) + " )";
	}

	private static String getSQLUpdate() {
		// The record id is the sixth and last placeholder, after the five values createOrStore
		// binds.
		return "update QUALITYTESTTYPEPERBU set QUALITYTESTTYPE_ID = ?, BUSINESSUNIT_ID = ?, DEFAULTTEST = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where QUALITYTESTTYPEPERBU_ID = ? ";
	}

	private static String getSQLDelete() {
		return "delete from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ? ";
	}

	private static String getLockAndGetUpdateInfo() {
		// Locks the record's row for the rest of the transaction and returns the user and
		// timestamp that createOrStore writes on each change.
		return "select SYSTEMUSER_ID, TIMESTAMP from QUALITYTESTTYPEPERBU where QUALITYTESTTYPEPERBU_ID = ? for update ";
	}

	private String getSQLAllQualityTestTypes(long languageID) {
		// Only active types that have no link yet to the business unit bound as the single
		// parameter are returned; the description column is selected but
		// loadAllQualityTestTypesPerBU reads only columns 1 to 5.
		return "select qtt.qualitytesttype_id, qtt.CODE, qtt.active, qtt.legacycode, qtt.defaulttest, "
				+ "      (select DESCRIPTION          "
				+ " from QUALITYTESTTYPE_DESC             "
				+ " where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id "
				+ "                   and LANGUAGE_ID = " + languageID + " )   " + "from QUALITYTESTTYPE qtt "
				+ "where qtt.active = 'Y' and "
				+ "not exists (select (1) from qualitytesttypeperbu qttb where \n"
				+ "                                        qtt.qualitytesttype_id = qttb.qualitytesttype_id and\n"
				+ "                                           qttb.businessunit_id = ? ) ";
	}

	/**
	 * Gets all active quality test types not yet assigned to the given business
	 * unit
	 *
	 * @param buID - business unit id
	 * @return QualityTestType List
	 */
	public List<QualityTestType> loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmtLoadAll = null;
		ResultSet rs = null;
		String sqlStatement;
		int index;
		List<QualityTestType> al = null;
		try {
			String loadAll = getSQLAllQualityTestTypes(getSession().getCurrentLanguage().getID());
			sqlStatement = loadAll;
			stmtLoadAll = con.prepareStatement(sqlStatement);
			stmtLoadAll.setLong(1, buID);
			rs = stmtLoadAll.executeQuery();
			al = new ArrayList<>();
			while (rs.next()) {
				index = 1;
				long id = rs.getLong(index++);
				QualityTestType qtt = new QualityTestType(id);
				qtt.setCode(rs.getString(index++));
				qtt.setActive("Y".equals(rs.getString(index++)));
				qtt.setLegacyCode(rs.getString(index++));
				qtt.setDefaultTest("Y".equals(rs.getString(index++)));
				// Descriptions in all languages are loaded through the helper, one query per
				// returned type.
				qtt.setAllDescriptions(pdDescriptionObject.loadDescriptions(qtt.getID()));
				al.add(qtt);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmtLoadAll);
		}
		return al;
	}

	/**
	 * Gets the default quality test type of the session's current business unit,
	 * or else a default quality test type not assigned to any business unit
	 *
	 * @return QualityTestType
	 */
	public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		QualityTestType qtt = null;
		String sqlStatement;
		int index;
		boolean buHasDefaultQualityTest = false;
		try {
			// Both the language and the session's current business unit are concatenated into the
			// text, so this statement has no parameters.
			sqlStatement = "select qtt.qualitytesttype_id,"
					+ "        qtt.CODE , qtt.active, qtt.legacycode, qtt.defaulttest ,"
					+ "      (select DESCRIPTION          " + " from QUALITYTESTTYPE_DESC          "
					+ " where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = "
					+ "               qtt.qualitytesttype_id  " + "           and LANGUAGE_ID = "
					+ getSession().getCurrentLanguage().getID() + ")       "
					+ " from QUALITYTESTTYPE qtt, qualitytesttypeperbu qttb "
					+ " where qttb.defaulttest = 'Y' and qtt.qualitytesttype_id = qttb.qualitytesttype_id and  "
					+ " qttb.businessunit_id = " + getSession().getCurrentBusinessUnit().getID();
			stmt = con.prepareStatement(sqlStatement);

			rs = stmt.executeQuery();
			// If more than one row of the unit is flagged default, each row overwrites qtt, so the
			// last row read is returned.
			while (rs.next()) {
				buHasDefaultQualityTest = true;
				index = 1;
				long id = rs.getLong(index++);
				qtt = new QualityTestType(id);
				qtt.setCode(rs.getString(index++));
				qtt.setActive("Y".equals(rs.getString(index++)));
				qtt.setLegacyCode(rs.getString(index++));
				qtt.setDefaultTest("Y".equals(rs.getString(index++)));
				qtt.addDescription(
						new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
			}

			// The first query's resources are closed here because the same variables are reused
			// for the fallback; the finally block closes whichever pair is current at the end.
			DbUtils.close(rs, stmt);
			if (!buHasDefaultQualityTest) {
				// Fallback: types flagged default on the quality test type table itself and linked
				// to no business unit at all. If both queries find nothing, null is returned.
				sqlStatement = " select qtt.qualitytesttype_id,"
						+ "        qtt.CODE , qtt.active, qtt.legacycode, qtt.defaulttest, " + "       "
						+ " (select DESCRIPTION           " + "from QUALITYTESTTYPE_DESC          "
						+ " where QUALITYTESTTYPE_DESC.QUALITYTESTTYPE_ID = qtt.qualitytesttype_id "
						+ "           and LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + ")         "
						+ "from qualitytesttype qtt " + "where qtt.defaulttest = 'Y' and "
						+ " not exists (select (1) from qualitytesttypeperbu qttb where "
						+ "                                                   qtt.qualitytesttype_id = qttb.qualitytesttype_id) ";
				stmt = con.prepareStatement(sqlStatement);

				rs = stmt.executeQuery();
				while (rs.next()) {
					index = 1;
					long id = rs.getLong(index++);
					qtt = new QualityTestType(id);
					qtt.setCode(rs.getString(index++));
					qtt.setActive("Y".equals(rs.getString(index++)));
					qtt.setLegacyCode(rs.getString(index++));
					qtt.setDefaultTest("Y".equals(rs.getString(index++)));
					qtt.addDescription(
							new DescriptionObject('X', getSession().getCurrentLanguage(), rs.getString(index++)));
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return qtt;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// businessUnit_ID is the only property that maps to a column; any other property name
		// throws IllegalArgumentException.
		if (property.equals("businessUnit_ID")) {
			return "QUALITYTESTTYPEPERBU.BUSINESSUNIT_ID";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
}
