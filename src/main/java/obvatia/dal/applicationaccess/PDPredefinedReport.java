/*
 * Maps predefined report rows between PredefinedReport objects and the PREDEFINEDREPORT table. The
 * inherited statements are set in the constructor and passed in prepared to create, store and
 * loadInfo, which bind the same five data columns through bind. getCollection first finds the
 * matching IDs, then loads each report in full through the inherited load.
 */
package obvatia.dal.applicationaccess;

import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PredefinedReport;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

/** Persistence for PREDEFINEDREPORT: the report files offered in a dialog (DIALOGS), with their texts in three languages. */
@Repository
public class PDPredefinedReport extends PersistenceDelegate<PredefinedReport> {

	public PDPredefinedReport() {
		// There are six placeholders: the ID, then the five columns that bind writes.
		CREATE = "insert into PREDEFINEDREPORT (PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME, ENDESCRIPTION, GEDESCRIPTION, NLDESCRIPTION) values (" + getParams(6) + ")";
		STORE = "update PREDEFINEDREPORT set DIALOG_ID = ?, RPTFILENAME = ?, ENDESCRIPTION = ?, GEDESCRIPTION = ?, NLDESCRIPTION = ? where PREDEFINEDREPORT_ID = ?";
		LOAD = "select PREDEFINEDREPORT_ID, DIALOG_ID, RPTFILENAME, ENDESCRIPTION, GEDESCRIPTION, NLDESCRIPTION from PREDEFINEDREPORT where PREDEFINEDREPORT_ID = ?";
		REMOVE = "delete from PREDEFINEDREPORT where PREDEFINEDREPORT_ID = ?";
	}

	/**
	 * The ID goes to 1 and the data to 2 to 6. The object gets the ID only after the insert
	 * succeeds. None of these statements has a user or timestamp column, so sysUserID is not
	 * written.
	 */
	@Override
	public long create(PreparedStatement stmt, PredefinedReport po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PREDEFINEDREPORT");
		stmt.setLong(1, id);
		bind(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * The data go to 1 to 5, and the ID goes to 6, the index that bind returns. An update that
	 * matches no row raises an SQLException with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, PredefinedReport po, long sysUserID) throws Exception {
		int index = bind(stmt, 1, po);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * The dialog must be set, or getID throws a NullPointerException. Returns the index after the
	 * last bound column.
	 */
	private static int bind(PreparedStatement stmt, int index, PredefinedReport po) throws SQLException {
		stmt.setLong(index++, po.getDialogs().getID());
		stmt.setString(index++, po.getRptFileName());
		stmt.setString(index++, po.getEnDescription());
		stmt.setString(index++, po.getGeDescription());
		stmt.setString(index++, po.getNlDescription());
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PredefinedReport po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1, the ID, is already on the object. The dialog is created as a reference
			// holding only its ID.
			po.setDialogs(new Dialogs(rs.getLong(2)));
			po.setRptFileName(rs.getString(3));
			po.setEnDescription(rs.getString(4));
			po.setGeDescription(rs.getString(5));
			po.setNlDescription(rs.getString(6));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PredefinedReport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<PredefinedReport> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Reads only the IDs, in ascending order. The other columns are filled by the
			// per-report loads below.
			stmt = Transaction.getConnection().prepareStatement("select PREDEFINEDREPORT_ID from PREDEFINEDREPORT" + (where == null ? "" : " where " + where) + " order by PREDEFINEDREPORT_ID");
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(new PredefinedReport(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// These loads run after the result set and statement are closed, with one load query per
		// report, so N reports cost N + 1 queries.
		for (PredefinedReport po : list) {
			load(po);
		}
		return list;
	}
}
