/*
 * Keeps in GLOBALMODULE the module codes that apply to a company (COMPANYSHORTNAME), one row per
 * code, each with its own id from getTableNextID. create and store share bind for the company,
 * code, user and time columns, and read fills these back by position. select runs every query with
 * either criteria or positional params. refreshGlobalModules replaces a company's whole set by
 * deleting all its rows and then creating one object per given code.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GlobalModule;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for GLOBALMODULE rows: the licence modules that hold for all plants of a company. */
@Repository
public class PDGlobalModule extends PersistenceDelegate<GlobalModule> {

	/**
	 * Gives the column order that read relies on: position 1 is the id, and positions 2 to 5
	 * follow this list.
	 */
	protected static final String COLUMNS = "T.GLOBALMODULE_ID, T.COMPANYSHORTNAME, T.MODULECODE, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDGlobalModule() {
		CREATE = "insert into GLOBALMODULE (GLOBALMODULE_ID, COMPANYSHORTNAME, MODULECODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update GLOBALMODULE set COMPANYSHORTNAME = ?, MODULECODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GLOBALMODULE_ID = ?";
		LOAD = "select " + COLUMNS + " from GLOBALMODULE T where T.GLOBALMODULE_ID = ?";
		REMOVE = "delete from GLOBALMODULE where GLOBALMODULE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GlobalModule po, long sysUserID) throws Exception {
		// The id is fetched before the insert and set on the object only after executeUpdate has
		// returned.
		long id = getTableNextID(Transaction.getConnection(), "GLOBALMODULE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GlobalModule po, long sysUserID) throws Exception {
		// Example: bind fills placeholders 1 to 4 and returns 5, the place of the id in STORE's
		// where clause.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int index, GlobalModule po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCompanyShortName());
		stmt.setString(index++, po.getModuleCode());
		// The writing user and the current time replace whatever the object holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GlobalModule po) throws Exception {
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

	/** Reads a row of COLUMNS. */
	protected static void read(ResultSet rs, GlobalModule po) throws SQLException {
		// Starts at 2 because select has already used column 1, the id, to build the object.
		int index = 2;
		po.setCompanyShortName(rs.getString(index++));
		po.setModuleCode(rs.getString(index++));
		po.setSystemUserID(rs.getLong(index++));
		po.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public List<GlobalModule> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Rows are ordered by id; with no where clause, every module row is read.
		return select("select " + COLUMNS + " from GLOBALMODULE T" + (where == null ? "" : " where " + where) + " order by T.GLOBALMODULE_ID", sc);
	}

	/** The rows of the query (COLUMNS), binding the criteria's values or the parameters. */
	protected List<GlobalModule> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<GlobalModule> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria values are bound first, and the params below always start again at
			// placeholder 1; getCollection passes criteria and no params.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GlobalModule po = new GlobalModule(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "companyShortName": return "T.COMPANYSHORTNAME";
		case "moduleCode": return "T.MODULECODE";
		// Any other property becomes its upper-cased name on T; for example, timestamp gives
		// T.TIMESTAMP.
		default: return "T." + property.toUpperCase();
		}
	}

	/** Replaces the company's global modules by the given module codes. */
	public void refreshGlobalModules(String companyShortName, List<String> moduleCodes) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The delete comes first, so the given codes are the company's only rows afterwards;
			// any old code missing from the list is gone.
			stmt = Transaction.getConnection().prepareStatement("delete from GLOBALMODULE where COMPANYSHORTNAME = ?");
			stmt.setString(1, companyShortName);
			stmt.executeUpdate();
		} catch (SQLException e) {
			// Only SQLException goes to the handler; the statement is closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// An empty list leaves the company with no global modules, a code listed twice gives two
		// rows, and a null list fails here after the delete has run.
		for (String code : moduleCodes) {
			GlobalModule module = new GlobalModule();
			module.setCompanyShortName(companyShortName);
			module.setModuleCode(code);
			// Each code becomes its own insert through the inherited create.
			create(module);
		}
	}
}
