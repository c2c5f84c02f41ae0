/*
 * Stores per-workstation printer choices for forms in FORMPRINTCONFIGURATION and answers lookups
 * on them. create draws a new id from getTableNextID and then binds the shared column values
 * through bind; store reuses bind and then binds the id for its where clause. Object queries all
 * go through select, which binds its positional params first and the criteria's values after them,
 * and read turns each row into an object. list instead builds flat lines of workstation code, form
 * code and printer name for the DTO, and checkDialogForLocalPrintServer only counts rows.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dal.DbUtils;
import obvatia.dto.printserver.DTOListFormPrintConfiguration;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for FORMPRINTCONFIGURATION rows: the printer (PRINTERNAME) a workstation prints a form (FORMCODE, a dialog's code) on. */
@Repository
public class PDFormPrintConfiguration extends PersistenceDelegate<FormPrintConfiguration> {

	/**
	 * Gives the column order that read and select rely on: position 1 is the id, and positions 2
	 * to 6 follow this list.
	 */
	protected static final String COLUMNS = "T.FORMPRINTCONFIGURATION_ID, T.WORKSTATION_ID, T.FORMCODE, T.PRINTERNAME, T.SYSTEMUSER_ID, T.TIMESTAMP";

	public PDFormPrintConfiguration() {
		CREATE = "insert into FORMPRINTCONFIGURATION (FORMPRINTCONFIGURATION_ID, WORKSTATION_ID, FORMCODE, PRINTERNAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update FORMPRINTCONFIGURATION set WORKSTATION_ID = ?, FORMCODE = ?, PRINTERNAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FORMPRINTCONFIGURATION_ID = ?";
		LOAD = "select " + COLUMNS + " from FORMPRINTCONFIGURATION T where T.FORMPRINTCONFIGURATION_ID = ?";
		REMOVE = "delete from FORMPRINTCONFIGURATION where FORMPRINTCONFIGURATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, FormPrintConfiguration po, long sysUserID) throws Exception {
		// The id is fetched before the insert and set on the object only once executeUpdate has
		// returned, so a failed insert leaves the object's id as it was.
		long id = getTableNextID(Transaction.getConnection(), "FORMPRINTCONFIGURATION");
		stmt.setLong(1, id);
		// bind fills placeholders 2 to 6, after the id at 1.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, FormPrintConfiguration po, long sysUserID) throws Exception {
		// Example: bind fills placeholders 1 to 5 and returns 6, where the id goes, matching the
		// where clause of STORE.
		int index = bind(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, int index, FormPrintConfiguration po, long sysUserID) throws SQLException {
		// setObject, rather than setLong, takes whatever DbUtils.idOf returns for the workstation.
		stmt.setObject(index++, DbUtils.idOf(po.getWorkstation()));
		stmt.setString(index++, po.getFormCode());
		stmt.setString(index++, po.getPrinterName());
		// The writing user and the current time are set on every insert and update, whatever the
		// object holds.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
		// Returns the next free placeholder index, which the caller uses for its id.
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FormPrintConfiguration po) throws Exception {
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

	/** Reads the columns of COLUMNS after the ID into the object. */
	protected void read(ResultSet rs, FormPrintConfiguration po) throws SQLException {
		// getLong returns 0 for SQL NULL, so both a NULL and a 0 WORKSTATION_ID give no
		// workstation.
		po.setWorkstation(rs.getLong(2) == 0 ? null : new Workstation(rs.getLong(2)));
		po.setFormCode(rs.getString(3));
		po.setPrinterName(rs.getString(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<FormPrintConfiguration> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria the where clause is left out and every row is read, ordered by id.
		String where = sc == null ? null : getSQLWhere(sc);
		return select("select " + COLUMNS + " from FORMPRINTCONFIGURATION T" + (where == null ? "" : " where " + where) + " order by T.FORMPRINTCONFIGURATION_ID", sc);
	}

	/** The objects of the query (its columns: COLUMNS), binding the criteria's values after the params. */
	protected List<FormPrintConfiguration> select(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<FormPrintConfiguration> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Params take placeholders 1 to n; with no params nothing is bound here.
			DbUtils.bind(stmt, params);
			// Criteria values follow the params, starting at n + 1. getSQLWhere is asked again
			// here, so it must give the same answer as when the SQL was built, or the bound values
			// and the placeholders go out of step.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The id comes from column 1; read fills the rest.
				FormPrintConfiguration po = new FormPrintConfiguration(rs.getLong(1));
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; the result set and statement are closed either
			// way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these four properties can be used in criteria; any other, such as a timestamp, maps
		// to null.
		switch (property) {
		case "id": return "T.FORMPRINTCONFIGURATION_ID";
		case "workstation": return "T.WORKSTATION_ID";
		case "formCode": return "T.FORMCODE";
		case "printerName": return "T.PRINTERNAME";
		default: return null;
		}
	}

	/** The forms of the workstation. */
	public List<FormPrintConfiguration> loadAll(long workstationID) throws ServerArchipelException {
		// One bind param and no criteria: the workstation id fills placeholder 1, and the result
		// is sorted by form code.
		return select("select " + COLUMNS + " from FORMPRINTCONFIGURATION T where T.WORKSTATION_ID = ? order by T.FORMCODE", null, workstationID);
	}

	/** The configuration of the form (dialog code) on the workstation, or null. */
	public FormPrintConfiguration getFormPrintConfigurationForWorkStation(long wsID, String dialogCode) throws ServerArchipelException {
		// The query has no order by, so when several rows match, the database decides which one
		// comes first and is returned.
		List<FormPrintConfiguration> list = select("select " + COLUMNS + " from FORMPRINTCONFIGURATION T where T.WORKSTATION_ID = ? and T.FORMCODE = ?", null,
				wsID, dialogCode);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Whether the workstation prints the form (dialog code) through its local print server. */
	public boolean checkDialogForLocalPrintServer(long workstationID, String dialogCode) throws ServerArchipelException {
		// The inner join drops rows with no matching workstation, and the LOCALPRINTSERVER_ID
		// check gives false for a workstation without a local print server even when the form is
		// configured.
		return DbUtils.queryLong(0, "select count(*) from FORMPRINTCONFIGURATION T join WORKSTATION W on W.WORKSTATION_ID = T.WORKSTATION_ID "
				+ "where T.WORKSTATION_ID = ? and T.FORMCODE = ? and W.LOCALPRINTSERVER_ID is not null", workstationID, dialogCode) > 0;
	}

	/** The forms of all workstations linked to the local print server. */
	public DTOListFormPrintConfiguration getListFormPrintConfiguration(String localPrintServerCode) throws ServerArchipelException {
		// This join to LOCALPRINTSERVER goes after the fixed workstation join in list and before
		// its order by.
		return list("join LOCALPRINTSERVER L on L.LOCALPRINTSERVER_ID = W.LOCALPRINTSERVER_ID where L.CODE = ?", localPrintServerCode);
	}

	/** The forms of the workstation. */
	public DTOListFormPrintConfiguration getListFormPrintConfigurationForWorkStation(long wsID) throws ServerArchipelException {
		// The condition supplies the one placeholder, which takes the workstation id.
		return list("where W.WORKSTATION_ID = ?", wsID);
	}

	/**
	 * condition is pasted into the SQL between the workstation join and the order by and must hold
	 * exactly one placeholder for param; lines come sorted by workstation code, then form code.
	 */
	private DTOListFormPrintConfiguration list(String condition, Object param) throws ServerArchipelException {
		DTOListFormPrintConfiguration dto = new DTOListFormPrintConfiguration();
		for (Object[] row : DbUtils.queryRows("select W.CODE, T.FORMCODE, T.PRINTERNAME from FORMPRINTCONFIGURATION T "
				+ "join WORKSTATION W on W.WORKSTATION_ID = T.WORKSTATION_ID " + condition + " order by W.CODE, T.FORMCODE", param)) {
			dto.getFormPrintConfigurations().add(new DTOListFormPrintConfiguration.FormPrintConfigurationLine((String) row[0], (String) row[1], (String) row[2]));
		}
		return dto;
	}
}
